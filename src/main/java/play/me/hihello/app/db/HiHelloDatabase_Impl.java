/*
 * Builds the SQLite store behind the app's local settings and share-identity tokens on top of
 * Room. createOpenHelper wires a schema delegate at version 3 that creates, drops and verifies two
 * tables and forwards create/open events to registered callbacks. The invalidation tracker watches
 * the same two tables, and clearAllTables empties them in one transaction before compacting the
 * file. Each DAO getter creates its DAO lazily once and then keeps returning it, sharing this
 * database instance.
 */
package play.me.hihello.app.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import play.me.hihello.app.db.dao.LocalSettingDao;
import play.me.hihello.app.db.dao.SettingDaoImpl;
import play.me.hihello.app.db.dao.ShareIdentityTokenDao;
import play.me.hihello.app.db.dao.ShareIdentityTokenDaoImpl;

public final class HiHelloDatabase_Impl extends HiHelloDatabase {
    /**
     * Volatile lets the unsynchronized null check in the getter see a DAO that another thread has
     * fully published; the same holds for the token DAO field below.
     */
    private volatile LocalSettingDao settingDao;

    private volatile ShareIdentityTokenDao shareIdentityTokenDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate carries schema version 3, and the two hash strings passed after it let Room
        // recognise whether the on-disk schema matches this one.
        RoomOpenHelper openHelperCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Used when Room discards the schema instead of migrating it, after which it
                // creates all tables again.
                db.execSQL("DROP TABLE IF EXISTS `Local_Setting_Table`");
                db.execSQL("DROP TABLE IF EXISTS `Share_identity_token_table`");
            }

            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The setting name is both the primary key and separately indexed, so each name
                // maps to at most one value row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `Local_Setting_Table` (`name` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`name`))");
                db.execSQL("CREATE  INDEX `index_Local_Setting_Table_name` ON `Local_Setting_Table` (`name`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `Share_identity_token_table` (`shareTokenIdKey` TEXT NOT NULL, `shareTokenIsDirtyKey` INTEGER NOT NULL, `shareTokenQRcodeKey` TEXT NOT NULL, `shareTokenAccountIdKey` TEXT NOT NULL, `shareTokenDeviceIdKey` TEXT NOT NULL, `shareTokenIdentityIdKey` TEXT NOT NULL, `shareTokenModelVersionKey` INTEGER NOT NULL, PRIMARY KEY(`shareTokenIdKey`))");
                // The master table keeps one row under a fixed id; INSERT OR REPLACE overwrites
                // it, so only the current identity hash is ever stored.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d8bff73b9e4ec11a9aa9caa03ae98a50\")");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // mCallbacks may be null when no callbacks were registered, so the loop is skipped
                // rather than dereferencing it.
                if (HiHelloDatabase_Impl.this.mCallbacks != null) {
                    int size = HiHelloDatabase_Impl.this.mCallbacks.size();
                    for (int index = 0; index < size; index++)
                        HiHelloDatabase_Impl.this.mCallbacks.get(index).onCreate(db);
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase and the invalidation tracker are set up before user callbacks run, so
                // a callback that queries or observes the database finds it ready.
                HiHelloDatabase_Impl.this.mDatabase = db;
                HiHelloDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (HiHelloDatabase_Impl.this.mCallbacks != null) {
                    int size = HiHelloDatabase_Impl.this.mCallbacks.size();
                    for (int index = 0; index < size; index++)
                        HiHelloDatabase_Impl.this.mCallbacks.get(index).onOpen(db);
                }
            }

            // Compares the schema found on disk with the one expected by the entities.
            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
                // The last Column argument is the primary-key position: name gets 1 as the sole
                // key column, and value gets 0 because it is not part of the key.
                HashMap<String, TableInfo.Column> columns = new HashMap<>(2);
                columns.put("name", new TableInfo.Column("name", "TEXT", true, 1));
                columns.put("value", new TableInfo.Column("value", "TEXT", true, 0));
                HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> settingIndices = new HashSet<>(1);
                // The index is non-unique and covers only name; it must match what createAllTables
                // builds, or validation fails.
                settingIndices.add(new TableInfo.Index("index_Local_Setting_Table_name", false, Arrays.asList(new String[]{"name"})));
                TableInfo settingTableInfo = new TableInfo("Local_Setting_Table", columns, foreignKeys, settingIndices);
                // TableInfo.read inspects the live table, and equals compares columns, foreign
                // keys and indices, so any drift after a migration throws with both layouts in the
                // message.
                TableInfo existingTableInfo = TableInfo.read(db, "Local_Setting_Table");
                if (!settingTableInfo.equals(existingTableInfo))
                    throw new IllegalStateException("Migration didn't properly handle Local_Setting_Table(play.me.hihello.app.db.entity.LocalSettingEntity).\n Expected:\n" + settingTableInfo + "\n Found:\n" + existingTableInfo);
                // The column map and foreign-key set are rebuilt rather than cleared, because
                // settingTableInfo still holds the previous ones.
                columns = new HashMap<>(7);
                columns.put("shareTokenIdKey", new TableInfo.Column("shareTokenIdKey", "TEXT", true, 1));
                columns.put("shareTokenIsDirtyKey", new TableInfo.Column("shareTokenIsDirtyKey", "INTEGER", true, 0));
                columns.put("shareTokenQRcodeKey", new TableInfo.Column("shareTokenQRcodeKey", "TEXT", true, 0));
                columns.put("shareTokenAccountIdKey", new TableInfo.Column("shareTokenAccountIdKey", "TEXT", true, 0));
                columns.put("shareTokenDeviceIdKey", new TableInfo.Column("shareTokenDeviceIdKey", "TEXT", true, 0));
                columns.put("shareTokenIdentityIdKey", new TableInfo.Column("shareTokenIdentityIdKey", "TEXT", true, 0));
                // Of the seven columns only shareTokenIdKey has key position 1; the dirty flag and
                // model version are stored as INTEGER, all others as TEXT, and every one is NOT
                // NULL.
                columns.put("shareTokenModelVersionKey", new TableInfo.Column("shareTokenModelVersionKey", "INTEGER", true, 0));
                foreignKeys = new HashSet<>(0);
                HashSet<TableInfo.Index> shareTokenIndices = new HashSet<>(0);
                TableInfo shareTokenTableInfo = new TableInfo("Share_identity_token_table", columns, foreignKeys, shareTokenIndices);
                existingTableInfo = TableInfo.read(db, "Share_identity_token_table");
                if (!shareTokenTableInfo.equals(existingTableInfo))
                    throw new IllegalStateException("Migration didn't properly handle Share_identity_token_table(play.me.hihello.app.db.entity.ShareTokenEntity).\n Expected:\n" + shareTokenTableInfo + "\n Found:\n" + existingTableInfo);
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes full-text-search sync triggers before a migration runs.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {}
        }, "d8bff73b9e4ec11a9aa9caa03ae98a50", "2b664c54cd8925c082e70111beea0a52");
        // The helper is opened under the configured database name, and the Room callback handles
        // create, upgrade and open.
        SupportSQLiteOpenHelper.Configuration openHelperConfiguration = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelperCallback).build();
        return configuration.sqliteOpenHelperFactory.create(openHelperConfiguration);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow or view tables exist, so both maps stay empty and only the two real tables are
        // observed.
        HashMap<String, String> shadowTables = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, shadowTables, viewTables, new String[]{"Local_Setting_Table", "Share_identity_token_table"});
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, since deleting and vacuuming block on disk I/O.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes commit together or not at all.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Local_Setting_Table`");
            _db.execSQL("DELETE FROM `Share_identity_token_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint flushes the write-ahead log into the main file, so VACUUM can reclaim
            // the freed space.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it runs only when this call is not
            // nested in an outer one.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public LocalSettingDao getLocalSettingDao() {
        // Fast path without locking once the DAO exists; the synchronized block re-checks so that
        // two racing threads build only one instance.
        if (this.settingDao != null)
            return this.settingDao;
        synchronized (this) {
            if (this.settingDao == null)
                this.settingDao = new SettingDaoImpl(this);
            return this.settingDao;
        }
    }

    @Override
    public ShareIdentityTokenDao getShareTokenDao() {
        if (this.shareIdentityTokenDao != null)
            return this.shareIdentityTokenDao;
        synchronized (this) {
            if (this.shareIdentityTokenDao == null)
                this.shareIdentityTokenDao = new ShareIdentityTokenDaoImpl(this);
            return this.shareIdentityTokenDao;
        }
    }
}
