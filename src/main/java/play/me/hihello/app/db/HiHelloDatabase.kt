/*
 * Defines a Room database at schema version 3 with a share-token table and a local-setting table,
 * and hands out one lazily built instance for the whole process. The first getDatabase call builds
 * it and registers migrations that carry an older file from version 1 to 2 to 3 in order; later
 * calls reuse the cached object. Callers reach the tables only through the two DAO accessors.
 */
package play.me.hihello.app.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import play.me.hihello.app.db.dao.LocalSettingDao
import play.me.hihello.app.db.dao.ShareIdentityTokenDao
import play.me.hihello.app.db.entity.LocalSettingEntity
import play.me.hihello.app.db.entity.ShareTokenEntity

@Database(entities = [ShareTokenEntity::class, LocalSettingEntity::class], version = 3)
abstract class HiHelloDatabase : RoomDatabase() {
    abstract fun getShareTokenDao(): ShareIdentityTokenDao
    abstract fun getLocalSettingDao(): LocalSettingDao

    companion object {
        /**
         * Cached singleton, set on the first getDatabase call and never cleared, so every later
         * call returns this same object.
         */
        private var instance: HiHelloDatabase? = null

        /**
         * Upgrading from version 1 only creates the share-token table. Its column names and types
         * must match what Room derives from ShareTokenEntity, or Room's schema check fails when
         * the database opens.
         */
        private val MIGRATION_1_2: androidx.room.migration.Migration = object : androidx.room.migration.Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("Create TABLE Share_identity_token_table ('shareTokenIdKey' TEXT NOT NULL, "
                        + "'shareTokenIsDirtyKey' INTEGER NOT NULL, 'shareTokenModelVersionKey' INTEGER NOT NULL, "
                        + "'shareTokenIdentityIdKey' TEXT NOT NULL, 'shareTokenAccountIdKey' TEXT NOT NULL, "
                        + "'shareTokenQRcodeKey' TEXT NOT NULL, 'shareTokenDeviceIdKey' TEXT NOT NULL, "
                        + "PRIMARY KEY('shareTokenIdKey'))")
            }
        }

        // Rebuilds the local setting table so that both columns are NOT NULL
        private val MIGRATION_2_3: androidx.room.migration.Migration = object : androidx.room.migration.Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // SQLite's ALTER TABLE cannot add NOT NULL to an existing column, so the table is
                // copied into a new one, the old one is dropped and the copy is renamed.
                database.execSQL("CREATE TABLE IF NOT EXISTS '" + "temp_setting" + "' "
                        + "('name' TEXT NOT NULL, "
                        + "'value' TEXT NOT NULL,"
                        + "PRIMARY KEY(`name`))")

                // Nulls become empty strings before the copy; otherwise the INSERT into the NOT
                // NULL column would abort. For example, a row ("x", NULL) is copied as ("x", '').
                database.execSQL("UPDATE Local_Setting_Table SET value = IfNull(value, '')")

                database.execSQL("INSERT INTO " + "temp_setting"
                        + " (name, value) SELECT name, value FROM 'Local_Setting_Table'")

                database.execSQL("DROP TABLE 'Local_Setting_Table'")
                database.execSQL("ALTER TABLE " + "temp_setting" + " RENAME TO 'Local_Setting_Table'")
                // Dropping the old table also dropped any index on it, so the name index is
                // created on the rebuilt table.
                database.execSQL("CREATE INDEX 'index_Local_Setting_Table_name' ON 'Local_Setting_Table' (name)")
            }
        }

        /**
         * Synchronized so that two threads making the first call at once still build only one
         * database. allowMainThreadQueries lets the provider's synchronous DAO calls run on
         * whatever thread calls it.
         */
        @Synchronized
        fun getDatabase(context: Context): HiHelloDatabase? {
            if (instance == null) {
                instance = Room.databaseBuilder(context.applicationContext, HiHelloDatabase::class.java, "ex").allowMainThreadQueries().addMigrations(MIGRATION_1_2).addMigrations(MIGRATION_2_3).build()
            }
            return instance
        }
    }
}
