/*
 * Declares the Room access to Local_Setting_Table. Reads return cursors over all rows or over the
 * row with one name. Inserts take one setting or many and return row ids, and deletion by name
 * returns the count of rows removed.
 */
package play.me.hihello.app.db.dao

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import play.me.hihello.app.db.entity.LocalSettingEntity

/**
 * Local settings by name. SettingDaoImpl is its hand-written Room implementation.
 */
@Dao
interface LocalSettingDao {
    @Query("SELECT * FROM Local_Setting_Table")
    fun all(): Cursor

    @Query("SELECT * FROM Local_Setting_Table WHERE name = :name")
    fun byIdCursor(name: String): Cursor

    @Insert
    fun addLocalSetting(setting: LocalSettingEntity): Long

    @Insert
    fun addLocalSettings(settings: Array<LocalSettingEntity?>): LongArray

    @Query("DELETE FROM Local_Setting_Table WHERE name = :name")
    fun deleteLocalSetting(name: String): Int
}
