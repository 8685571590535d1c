/*
 * Declares the Room access to Share_identity_token_table. Reads return cursors by token id, by
 * identity id, over the dirty rows (flag stored as 1) and over all rows. The insert replaces any
 * row with the same token id. Deletes remove rows by identity, by id, the dirty rows or every row,
 * and each returns the count removed.
 */
package play.me.hihello.app.db.dao

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import play.me.hihello.app.db.entity.ShareTokenEntity

/**
 * Share tokens by id, by identity and by dirty flag. ShareIdentityTokenDaoImpl is its hand-written
 * Room implementation.
 */
@Dao
interface ShareIdentityTokenDao {
    @Query("SELECT * FROM Share_identity_token_table WHERE shareTokenIdentityIdKey = :identityId")
    fun byIdentityIdCursor(identityId: String): Cursor

    @Query("SELECT * FROM Share_identity_token_table WHERE shareTokenIdKey = :id")
    fun byIdCursor(id: String): Cursor

    @Query("SELECT * FROM Share_identity_token_table WHERE shareTokenIsDirtyKey = 1")
    fun getIsDirtyCursor(): Cursor

    @Query("SELECT * FROM Share_identity_token_table")
    fun allCursor(): Cursor

    /**
     * REPLACE makes this an upsert keyed on shareTokenIdKey, and the returned value is the row id
     * of the written row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun replaceShareToken(token: ShareTokenEntity): Long

    @Query("DELETE FROM Share_identity_token_table WHERE shareTokenIdentityIdKey = :identityId")
    fun deleteShareTokenWithIdentityId(identityId: String): Int

    @Query("DELETE FROM Share_identity_token_table WHERE shareTokenIsDirtyKey = 1")
    fun deleteDirtyShareTokens(): Int

    @Query("DELETE FROM Share_identity_token_table")
    fun deleteAllShareTokens(): Int

    @Query("DELETE FROM Share_identity_token_table WHERE shareTokenIdKey = :id")
    fun deleteShareToken(id: String): Int
}
