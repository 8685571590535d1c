/*
 * Implements ShareIdentityTokenDao over a RoomDatabase, using one insertion adapter and four
 * shared delete statements built in the constructor and reused. The four deletes go through one
 * private delete helper, and the four reads go through one private query helper. Each helper takes
 * an optional string that is bound to the statement's single placeholder; null means the SQL has
 * no placeholder. Writes run in their own transaction, and reads return a Cursor that the caller
 * must close.
 */
package play.me.hihello.app.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import play.me.hihello.app.db.entity.ShareTokenEntity;

/**
 * Room-style implementation of ShareIdentityTokenDao, written by hand beside HiHelloDatabase_Impl.
 */
public final class ShareIdentityTokenDaoImpl implements ShareIdentityTokenDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ShareTokenEntity> __insertionAdapterOfShareTokenEntity;

    private final SharedSQLiteStatement __preparedStmtOfDeleteShareTokenWithIdentityId;

    private final SharedSQLiteStatement __preparedStmtOfDeleteDirtyShareTokens;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAllShareTokens;

    private final SharedSQLiteStatement __preparedStmtOfDeleteShareToken;

    public ShareIdentityTokenDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfShareTokenEntity = new EntityInsertionAdapter<ShareTokenEntity>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE deletes any existing row with the same shareTokenIdKey before
                // inserting, so replaceShareToken overwrites a stored token instead of failing.
                return "INSERT OR REPLACE INTO `Share_identity_token_table`(`shareTokenIdKey`,`shareTokenIsDirtyKey`,`shareTokenQRcodeKey`,`shareTokenAccountIdKey`,`shareTokenDeviceIdKey`,`shareTokenIdentityIdKey`,`shareTokenModelVersionKey`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ShareTokenEntity value) {
                // The parameter positions follow the column list in createQuery; reordering one
                // without the other writes values into the wrong columns.
                stmt.bindString(1, value.getShareTokenIdKey());
                // The Boolean is stored as 1 or 0, which is why the dirty query and the dirty
                // delete test shareTokenIsDirtyKey = 1.
                stmt.bindLong(2, value.getShareTokenIsDirtyKey() ? 1 : 0);
                stmt.bindString(3, value.getShareTokenQRcodeKey());
                stmt.bindString(4, value.getShareTokenAccountIdKey());
                stmt.bindString(5, value.getShareTokenDeviceIdKey());
                stmt.bindString(6, value.getShareTokenIdentityIdKey());
                stmt.bindLong(7, value.getShareTokenModelVersionKey());
            }
        };
        this.__preparedStmtOfDeleteShareTokenWithIdentityId = statement("DELETE FROM Share_identity_token_table WHERE shareTokenIdentityIdKey = ?");
        this.__preparedStmtOfDeleteDirtyShareTokens = statement("DELETE FROM Share_identity_token_table WHERE shareTokenIsDirtyKey = 1");
        this.__preparedStmtOfDeleteAllShareTokens = statement("DELETE FROM Share_identity_token_table");
        this.__preparedStmtOfDeleteShareToken = statement("DELETE FROM Share_identity_token_table WHERE shareTokenIdKey = ?");
    }

    /**
     * Each call builds a separate SharedSQLiteStatement, so every delete keeps its own cached
     * compiled statement.
     */
    private SharedSQLiteStatement statement(final String sql) {
        return new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return sql;
            }
        };
    }

    @Override
    public long replaceShareToken(final ShareTokenEntity token) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfShareTokenEntity.insertAndReturnId(token);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteShareTokenWithIdentityId(final String identityId) {
        return delete(__preparedStmtOfDeleteShareTokenWithIdentityId, identityId);
    }

    @Override
    public int deleteDirtyShareTokens() {
        // null tells the helper that this SQL has no placeholder, so nothing is bound.
        return delete(__preparedStmtOfDeleteDirtyShareTokens, null);
    }

    @Override
    public int deleteAllShareTokens() {
        return delete(__preparedStmtOfDeleteAllShareTokens, null);
    }

    @Override
    public int deleteShareToken(final String id) {
        return delete(__preparedStmtOfDeleteShareToken, id);
    }

    // Runs one delete statement in a transaction, binding arg (if any) to its only parameter.
    private int delete(final SharedSQLiteStatement statement, final String arg) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = statement.acquire();
        __db.beginTransaction();
        try {
            // deleteShareTokenWithIdentityId and deleteShareToken pass their non-null argument for
            // the one ?, while the dirty and all-rows deletes pass null.
            if (arg != null) _stmt.bindString(1, arg);
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            // The release happens in finally after endTransaction, so the shared statement is
            // returned whether the delete commits or throws.
            __db.endTransaction();
            statement.release(_stmt);
        }
    }

    @Override
    public Cursor byIdentityIdCursor(final String identityId) {
        return query("SELECT * FROM Share_identity_token_table WHERE shareTokenIdentityIdKey = ?", identityId);
    }

    @Override
    public Cursor byIdCursor(final String id) {
        return query("SELECT * FROM Share_identity_token_table WHERE shareTokenIdKey = ?", id);
    }

    @Override
    public Cursor getIsDirtyCursor() {
        return query("SELECT * FROM Share_identity_token_table WHERE shareTokenIsDirtyKey = 1", null);
    }

    @Override
    public Cursor allCursor() {
        return query("SELECT * FROM Share_identity_token_table", null);
    }

    private Cursor query(final String sql, final String arg) {
        // The placeholder count given to acquire must match the SQL: 1 with an argument and 0
        // without. For example, getIsDirtyCursor passes null and gets a query with no arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, arg == null ? 0 : 1);
        if (arg != null) _statement.bindString(1, arg);
        return __db.query(_statement);
    }
}
