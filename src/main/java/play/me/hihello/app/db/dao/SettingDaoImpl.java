/*
 * Implements LocalSettingDao over a RoomDatabase. The constructor builds one insertion adapter and
 * one shared delete statement that every call reuses. Each write first asserts it is not inside a
 * suspending transaction, then runs in its own transaction and marks it successful only after the
 * statement returns, so a thrown error rolls it back in endTransaction. Each read returns a raw
 * Cursor from a fresh RoomSQLiteQuery, and the caller must close it.
 */
package play.me.hihello.app.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import play.me.hihello.app.db.entity.LocalSettingEntity;

/**
 * Room-style implementation of LocalSettingDao, written by hand beside HiHelloDatabase_Impl.
 */
public final class SettingDaoImpl implements LocalSettingDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<LocalSettingEntity> __insertionAdapterOfLocalSettingEntity;

    private final SharedSQLiteStatement __preparedStmtOfDeleteLocalSetting;

    public SettingDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLocalSettingEntity = new EntityInsertionAdapter<LocalSettingEntity>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes an insert with a name that already exists fail with a constraint
                // error instead of replacing the row, since name is the primary key.
                return "INSERT OR ABORT INTO `Local_Setting_Table`(`name`,`value`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LocalSettingEntity value) {
                // The parameter positions follow the column list in createQuery: 1 is name, 2 is
                // value.
                stmt.bindString(1, value.getName());
                stmt.bindString(2, value.getValue());
            }
        };
        this.__preparedStmtOfDeleteLocalSetting = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Local_Setting_Table WHERE name = ?";
            }
        };
    }

    @Override
    public long addLocalSetting(final LocalSettingEntity setting) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfLocalSettingEntity.insertAndReturnId(setting);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long[] addLocalSettings(final LocalSettingEntity[] settings) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // All settings go in one transaction, so one failing row also rolls back the rows
            // inserted before it; the ids come back in the order of the array.
            long[] _result = __insertionAdapterOfLocalSettingEntity.insertAndReturnIdsArray(settings);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int deleteLocalSetting(final String name) {
        __db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released in finally after it ends,
        // so the shared statement is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLocalSetting.acquire();
        __db.beginTransaction();
        try {
            _stmt.bindString(1, name);
            // The count is 0 when no setting has that name and at most 1, since name is the
            // primary key.
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteLocalSetting.release(_stmt);
        }
    }

    @Override
    public Cursor all() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Local_Setting_Table", 0);
        return __db.query(_statement);
    }

    @Override
    public Cursor byIdCursor(final String name) {
        // The second argument of acquire is the placeholder count, 1 here for the single name.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Local_Setting_Table WHERE name = ?", 1);
        _statement.bindString(1, name);
        return __db.query(_statement);
    }
}
