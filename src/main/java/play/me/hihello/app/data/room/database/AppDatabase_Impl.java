/*
 * Sets up and runs the Room-backed SQLite store for this package. createOpenHelper builds a
 * RoomOpenHelper delegate for schema version 9, which creates the tables, checks on open that each
 * table matches the expected schema, and passes create, open and drop events to any registered
 * callbacks. Each of the five DAO getters creates its implementation once, on first use, and gives
 * it this database. createInvalidationTracker tells Room's change tracking which tables exist and
 * which content shadow table backs each FTS4 table. clearAllTables empties every table in one
 * transaction and then compacts the file.
 */
package play.me.hihello.app.data.room.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.FtsTableInfo;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import play.me.hihello.app.data.room.dao.CardDao;
import play.me.hihello.app.data.room.dao.CardDaoImpl;
import play.me.hihello.app.data.room.dao.ContactDao;
import play.me.hihello.app.data.room.dao.ContactDaoImpl;
import play.me.hihello.app.data.room.dao.ExchangeTokenDao;
import play.me.hihello.app.data.room.dao.ExchangeTokenDaoImpl;
import play.me.hihello.app.data.room.dao.PublicTokenDao;
import play.me.hihello.app.data.room.dao.PublicTokenDaoImpl;
import play.me.hihello.app.data.room.dao.ShareTokenDao;
import play.me.hihello.app.data.room.dao.ShareTokenDaoImpl;

/**
 * Room database implementation holding 13 tables: three ordinary keyed token tables and ten FTS4
 * virtual tables. The same 13 names appear in createInvalidationTracker(), in the create and drop
 * callbacks and in clearAllTables(); a table added to one list needs adding to all four.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Cached DAO, one field per getter. Each field starts null and is assigned at most once, inside
   * synchronized(this). volatile lets the unsynchronized first read in a getter see a reference
   * that another thread assigned under the lock.
   */
  private volatile ExchangeTokenDao _roomExchangeTokenDao;

  /**
   * Cache for getShareTokenDao; it follows the same single-assignment rule as the other DAO
   * fields.
   */
  private volatile ShareTokenDao _roomShareTokenDao;

  /**
   * Cache for getPublicTokenDao; it is set only inside that getter's locked block.
   */
  private volatile PublicTokenDao _roomPublicTokenDao;

  /**
   * Cache for getCardDao; it is set only inside that getter's locked block.
   */
  private volatile CardDao _roomCardDao;

  /**
   * Cache for getContactDao; it is set only inside that getter's locked block.
   */
  private volatile ContactDao _roomContactDao;

  /**
   * Double-checked lazy creation. The first check avoids the lock once the DAO exists. The second
   * check, made under the lock on this database, stops two threads that both saw null from each
   * building a CardDaoImpl. Example: threads A and B both read null; A takes the lock and assigns;
   * B then takes the lock, sees a non-null field and returns A's instance.
   */
  @Override
  public CardDao getCardDao() {
    if (_roomCardDao != null) {
      return _roomCardDao;
    } else {
      synchronized(this) {
        // This re-read is needed because another thread may have assigned the field between the
        // unlocked check and taking the lock.
        if(_roomCardDao == null) {
          _roomCardDao = new CardDaoImpl(this);
        }
        // The field is read again while the lock is held, so the caller always gets the single
        // stored instance.
        return _roomCardDao;
      }
    }
  }

  /**
   * Same double-checked pattern as getCardDao. Every getter locks on this same object, so creating
   * one DAO for the first time briefly blocks first-time creation of the others.
   */
  @Override
  public ContactDao getContactDao() {
    if (_roomContactDao != null) {
      return _roomContactDao;
    } else {
      synchronized(this) {
        if(_roomContactDao == null) {
          _roomContactDao = new ContactDaoImpl(this);
        }
        return _roomContactDao;
      }
    }
  }

  /**
   * Same double-checked pattern; the ExchangeTokenDaoImpl is built at most once and gets this
   * database as its constructor argument.
   */
  @Override
  public ExchangeTokenDao getExchangeTokenDao() {
    if (_roomExchangeTokenDao != null) {
      return _roomExchangeTokenDao;
    } else {
      synchronized(this) {
        if(_roomExchangeTokenDao == null) {
          _roomExchangeTokenDao = new ExchangeTokenDaoImpl(this);
        }
        return _roomExchangeTokenDao;
      }
    }
  }

  /**
   * Same double-checked pattern; repeated calls return one shared PublicTokenDaoImpl.
   */
  @Override
  public PublicTokenDao getPublicTokenDao() {
    if (_roomPublicTokenDao != null) {
      return _roomPublicTokenDao;
    } else {
      synchronized(this) {
        if(_roomPublicTokenDao == null) {
          _roomPublicTokenDao = new PublicTokenDaoImpl(this);
        }
        return _roomPublicTokenDao;
      }
    }
  }

  /**
   * Same double-checked pattern; repeated calls return one shared ShareTokenDaoImpl.
   */
  @Override
  public ShareTokenDao getShareTokenDao() {
    if (_roomShareTokenDao != null) {
      return _roomShareTokenDao;
    } else {
      synchronized(this) {
        if(_roomShareTokenDao == null) {
          _roomShareTokenDao = new ShareTokenDaoImpl(this);
        }
        return _roomShareTokenDao;
      }
    }
  }

  // Deletes the rows of every table, then checkpoints and vacuums the database.
  @Override
  public void clearAllTables() {
    // Room's check rejects calls made on the main thread. Deleting every table and running VACUUM
    // can take a long time.
    super.assertNotMainThread();
    // The writable handle is taken before the try block because the finally block also uses it for
    // the checkpoint and VACUUM.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // endTransaction() sits in finally so it runs even when one of the DELETEs throws. In that case
    // setTransactionSuccessful() is skipped, and the checkpoint and VACUUM still run.
    try {
      // All thirteen DELETEs share one transaction, so a failure partway through rolls back the
      // tables already emptied instead of leaving some tables cleared and others not.
      super.beginTransaction();
      // No table declares foreign keys (the three keyed tables have empty foreign-key sets in g),
      // so the order of these DELETEs is not forced by constraints.
      _db.execSQL("DELETE FROM `RoomExchangeToken`");
      _db.execSQL("DELETE FROM `RoomShareToken`");
      _db.execSQL("DELETE FROM `RoomPublicToken`");
      _db.execSQL("DELETE FROM `RoomCard`");
      // On the FTS4 tables a DELETE removes the rows together with their full-text index entries.
      _db.execSQL("DELETE FROM `RoomEmail`");
      _db.execSQL("DELETE FROM `RoomAddress`");
      _db.execSQL("DELETE FROM `RoomUrl`");
      _db.execSQL("DELETE FROM `RoomNote`");
      _db.execSQL("DELETE FROM `RoomDate`");
      _db.execSQL("DELETE FROM `RoomPhone`");
      _db.execSQL("DELETE FROM `RoomSource`");
      _db.execSQL("DELETE FROM `RoomContact`");
      _db.execSQL("DELETE FROM `RoomId`");
      // Commits only if all thirteen statements returned. A thrown exception skips this line, so
      // endTransaction rolls back.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A FULL checkpoint copies write-ahead-log content into the main database file. The cursor
      // is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If this call ran nested in a caller's
      // transaction, endTransaction above only closed the inner level, so the VACUUM is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // An FTS4 table keeps its rows in a shadow table named after it with a _content suffix. The
    // map tells the tracker that each of the ten FTS tables is backed by that content table, so
    // writes there count as changes to the FTS table. The capacity of 10 matches the ten entries.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(10);
      _shadowTablesMap.put("RoomCard", "RoomCard_content");
      _shadowTablesMap.put("RoomEmail", "RoomEmail_content");
      _shadowTablesMap.put("RoomAddress", "RoomAddress_content");
      _shadowTablesMap.put("RoomUrl", "RoomUrl_content");
      _shadowTablesMap.put("RoomNote", "RoomNote_content");
      _shadowTablesMap.put("RoomDate", "RoomDate_content");
      _shadowTablesMap.put("RoomPhone", "RoomPhone_content");
      _shadowTablesMap.put("RoomSource", "RoomSource_content");
      _shadowTablesMap.put("RoomContact", "RoomContact_content");
      _shadowTablesMap.put("RoomId", "RoomId_content");
      // No database views are defined, so the view map is empty.
      HashMap<String, Set<String>> _viewTablesMap = new HashMap<String, Set<String>>(0);
      // Lists all 13 observable tables. The three keyed token tables have no shadow entry because
      // they are ordinary tables.
      return new InvalidationTracker(this, _shadowTablesMap, _viewTablesMap, "RoomExchangeToken","RoomShareToken","RoomPublicToken","RoomCard","RoomEmail","RoomAddress","RoomUrl","RoomNote","RoomDate","RoomPhone","RoomSource","RoomContact","RoomId");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 9 is the schema version passed to the delegate. Changing the schema means raising this
    // number and keeping createAllTables and g in step with each other.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(9) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // ExchangeToken rows are keyed by identity_id, so there is at most one row per identity.
        // ShareToken rows are keyed by token_id, so one identity can hold several share tokens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RoomExchangeToken` (`token_id` TEXT NOT NULL, `identity_id` TEXT NOT NULL, `expires` INTEGER NOT NULL, PRIMARY KEY(`identity_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RoomShareToken` (`token_id` TEXT NOT NULL, `identity_id` TEXT NOT NULL, `initialized_on` INTEGER NOT NULL, `share_url` TEXT NOT NULL, `qr_image` BLOB NOT NULL, `expires` INTEGER NOT NULL, PRIMARY KEY(`token_id`))");
        // PublicToken is keyed by identity_id, so there is at most one row per identity; url and
        // qr_code are both NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RoomPublicToken` (`identity_id` TEXT NOT NULL, `url` TEXT NOT NULL, `qr_code` BLOB NOT NULL, PRIMARY KEY(`identity_id`))");
        // From here on the tables are FTS4 virtual tables. FTS4 does not enforce the declared
        // types or NOT NULL and has no declared primary key, so uniqueness and non-null values are
        // not guaranteed by these tables.
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `RoomCard` USING FTS4(`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `identity_name` TEXT NOT NULL, `display_name` TEXT NOT NULL, `is_public` INTEGER NOT NULL, `public_id` TEXT NOT NULL, `public_url` TEXT NOT NULL, `order` INTEGER NOT NULL, `color` INTEGER NOT NULL, `title` TEXT NOT NULL, `company` TEXT NOT NULL, `headline` TEXT NOT NULL, `given` TEXT, `middle` TEXT, `family` TEXT, `prefix` TEXT, `suffix` TEXT, `logoUri` TEXT, `logoGsUri` TEXT, `imageUri` TEXT, `videoUri` TEXT, `gsUri` TEXT)");
        // Email, Address and Date share one shape: an id column, text, and an optional label.
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `RoomEmail` USING FTS4(`emailId` TEXT NOT NULL, `text` TEXT NOT NULL, `label` TEXT)");
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `RoomAddress` USING FTS4(`addressId` TEXT NOT NULL, `text` TEXT NOT NULL, `label` TEXT)");
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `RoomUrl` USING FTS4(`urlId` TEXT NOT NULL, `uri` TEXT NOT NULL, `text` TEXT NOT NULL, `label` TEXT NOT NULL)");
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `RoomNote` USING FTS4(`noteId` TEXT NOT NULL, `text` TEXT NOT NULL)");
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `RoomDate` USING FTS4(`dateId` TEXT NOT NULL, `text` TEXT NOT NULL, `label` TEXT)");
        // Phone keeps both e164 and display text; extension and label are the only nullable
        // columns.
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `RoomPhone` USING FTS4(`phoneId` TEXT NOT NULL, `e164` TEXT NOT NULL, `display` TEXT NOT NULL, `extension` TEXT, `label` TEXT)");
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `RoomSource` USING FTS4(`sourceId` TEXT NOT NULL, `source` INTEGER NOT NULL)");
        // Contact repeats most Card columns and adds its own fields, including two businessCard
        // URIs.
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `RoomContact` USING FTS4(`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `associated_identity_id` TEXT, `receiver_identity_color` INTEGER NOT NULL, `receiver_identity_name` TEXT NOT NULL, `date_met_day_month_year` TEXT NOT NULL, `is_live_contact` INTEGER NOT NULL, `color` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `displayName` TEXT NOT NULL, `title` TEXT NOT NULL, `company` TEXT NOT NULL, `headline` TEXT NOT NULL, `given` TEXT, `middle` TEXT, `family` TEXT, `prefix` TEXT, `suffix` TEXT, `logoUri` TEXT, `logoGsUri` TEXT, `imageUri` TEXT, `videoUri` TEXT, `gsUri` TEXT, `businessCardUri` TEXT, `businessCardGsUri` TEXT)");
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `RoomId` USING FTS4(`unifiedContactId` TEXT NOT NULL, `contactId` TEXT NOT NULL)");
        // Room's bookkeeping table. It is created after the app tables in the same callback.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with the fixed id 42 keeps exactly one row. The stored hash must equal
        // the first string passed to RoomOpenHelper after the delegate; if the two differ, this
        // schema no longer matches the recorded one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '39ef8a4a8076aa3ae5756b22a0fe00b9')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops all 13 tables, then runs b on each entry of mCallbacks. When mCallbacks is null, only
        // the drops happen.
        _db.execSQL("DROP TABLE IF EXISTS `RoomExchangeToken`");
        // Plain DROP TABLE IF EXISTS, so running it on a partly created database does not fail.
        _db.execSQL("DROP TABLE IF EXISTS `RoomShareToken`");
        _db.execSQL("DROP TABLE IF EXISTS `RoomPublicToken`");
        // Dropping an FTS4 virtual table also drops its shadow tables, so the _content tables used
        // by the tracker need no separate drops.
        _db.execSQL("DROP TABLE IF EXISTS `RoomCard`");
        _db.execSQL("DROP TABLE IF EXISTS `RoomEmail`");
        _db.execSQL("DROP TABLE IF EXISTS `RoomAddress`");
        _db.execSQL("DROP TABLE IF EXISTS `RoomUrl`");
        _db.execSQL("DROP TABLE IF EXISTS `RoomNote`");
        _db.execSQL("DROP TABLE IF EXISTS `RoomDate`");
        _db.execSQL("DROP TABLE IF EXISTS `RoomPhone`");
        _db.execSQL("DROP TABLE IF EXISTS `RoomSource`");
        _db.execSQL("DROP TABLE IF EXISTS `RoomContact`");
        _db.execSQL("DROP TABLE IF EXISTS `RoomId`");
        // Callbacks run only after every table has been dropped, so they see an empty schema.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs onCreate on each entry of mCallbacks; nothing happens when mCallbacks is null.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            // Callbacks run in list order. A callback that throws stops the loop, and later
            // callbacks are not run.
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before internalInitInvalidationTracker(_db) and the entries of
        // mCallbacks run, so both already see this handle in the field.
        AppDatabase_Impl.this.mDatabase = _db;
        // Starts the tracker on the same handle, after the schema check has passed.
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            // Callbacks run after the tracker is ready, so a callback that writes through this
            // database can already trigger change notifications.
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before migrations; it removes Room's FTS content-sync triggers from the database so
        // that migration SQL runs without them in place.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the expected schema of every table with the one found in the database.
      @Override
      protected RoomOpenHelper.b g(SupportSQLiteDatabase _db) {
        // Expected shape of RoomExchangeToken. The Column arguments are name, SQL type, notNull,
        // primary-key position (0 means not part of the key), default value, and where the
        // definition came from.
        final HashMap<String, TableInfo.Column> _columnsRoomExchangeToken = new HashMap<String, TableInfo.Column>(3);
        _columnsRoomExchangeToken.put("token_id", new TableInfo.Column("token_id", "TEXT", true, 0, null, 1));
        // Position 1 marks identity_id as the only key column, matching PRIMARY
        // KEY(`identity_id`); token_id and expires carry 0.
        _columnsRoomExchangeToken.put("identity_id", new TableInfo.Column("identity_id", "TEXT", true, 1, null, 1));
        _columnsRoomExchangeToken.put("expires", new TableInfo.Column("expires", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomExchangeToken = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomExchangeToken = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomExchangeToken = new TableInfo("RoomExchangeToken", _columnsRoomExchangeToken, _foreignKeysRoomExchangeToken, _indicesRoomExchangeToken);
        // Reads the actual columns, foreign keys and indices from the open database, so the
        // comparison below is against what is really stored.
        final TableInfo _existingRoomExchangeToken = TableInfo.read(_db, "RoomExchangeToken");
        // The first mismatching table returns a failing result straight away, and the tables after
        // it are not checked. The message gives the model class name and both expected and found
        // descriptions.
        if (! _infoRoomExchangeToken.equals(_existingRoomExchangeToken)) {
          return new RoomOpenHelper.b(false, "RoomExchangeToken(play.me.hihello.app.data.room.models.RoomExchangeToken).\n"
                  + " Expected:\n" + _infoRoomExchangeToken + "\n"
                  + " Found:\n" + _existingRoomExchangeToken);
        }
        final HashMap<String, TableInfo.Column> _columnsRoomShareToken = new HashMap<String, TableInfo.Column>(6);
        // Here token_id carries position 1, matching PRIMARY KEY(`token_id`) in the create step.
        _columnsRoomShareToken.put("token_id", new TableInfo.Column("token_id", "TEXT", true, 1, null, 1));
        _columnsRoomShareToken.put("identity_id", new TableInfo.Column("identity_id", "TEXT", true, 0, null, 1));
        _columnsRoomShareToken.put("initialized_on", new TableInfo.Column("initialized_on", "INTEGER", true, 0, null, 1));
        _columnsRoomShareToken.put("share_url", new TableInfo.Column("share_url", "TEXT", true, 0, null, 1));
        _columnsRoomShareToken.put("qr_image", new TableInfo.Column("qr_image", "BLOB", true, 0, null, 1));
        _columnsRoomShareToken.put("expires", new TableInfo.Column("expires", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomShareToken = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomShareToken = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomShareToken = new TableInfo("RoomShareToken", _columnsRoomShareToken, _foreignKeysRoomShareToken, _indicesRoomShareToken);
        final TableInfo _existingRoomShareToken = TableInfo.read(_db, "RoomShareToken");
        if (! _infoRoomShareToken.equals(_existingRoomShareToken)) {
          return new RoomOpenHelper.b(false, "RoomShareToken(play.me.hihello.app.data.room.models.RoomShareToken).\n"
                  + " Expected:\n" + _infoRoomShareToken + "\n"
                  + " Found:\n" + _existingRoomShareToken);
        }
        final HashMap<String, TableInfo.Column> _columnsRoomPublicToken = new HashMap<String, TableInfo.Column>(3);
        // identity_id is the key of RoomPublicToken, marked by position 1.
        _columnsRoomPublicToken.put("identity_id", new TableInfo.Column("identity_id", "TEXT", true, 1, null, 1));
        _columnsRoomPublicToken.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, 1));
        _columnsRoomPublicToken.put("qr_code", new TableInfo.Column("qr_code", "BLOB", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRoomPublicToken = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRoomPublicToken = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRoomPublicToken = new TableInfo("RoomPublicToken", _columnsRoomPublicToken, _foreignKeysRoomPublicToken, _indicesRoomPublicToken);
        final TableInfo _existingRoomPublicToken = TableInfo.read(_db, "RoomPublicToken");
        if (! _infoRoomPublicToken.equals(_existingRoomPublicToken)) {
          return new RoomOpenHelper.b(false, "RoomPublicToken(play.me.hihello.app.data.room.models.RoomPublicToken).\n"
                  + " Expected:\n" + _infoRoomPublicToken + "\n"
                  + " Found:\n" + _existingRoomPublicToken);
        }
        // For FTS4 tables only column names are listed, with no types or nullability. These 22
        // names must match the 22 columns of the create step.
        final HashSet<String> _columnsRoomCard = new HashSet<String>(23);
        _columnsRoomCard.add("id");
        _columnsRoomCard.add("account_id");
        _columnsRoomCard.add("identity_name");
        _columnsRoomCard.add("display_name");
        _columnsRoomCard.add("is_public");
        _columnsRoomCard.add("public_id");
        _columnsRoomCard.add("public_url");
        _columnsRoomCard.add("order");
        _columnsRoomCard.add("color");
        _columnsRoomCard.add("title");
        _columnsRoomCard.add("company");
        _columnsRoomCard.add("headline");
        _columnsRoomCard.add("given");
        _columnsRoomCard.add("middle");
        _columnsRoomCard.add("family");
        _columnsRoomCard.add("prefix");
        _columnsRoomCard.add("suffix");
        _columnsRoomCard.add("logoUri");
        _columnsRoomCard.add("logoGsUri");
        _columnsRoomCard.add("imageUri");
        _columnsRoomCard.add("videoUri");
        _columnsRoomCard.add("gsUri");
        // The expected statement is a copy of the one in the create step. When either changes, change
        // both.
        final FtsTableInfo _infoRoomCard = new FtsTableInfo("RoomCard", _columnsRoomCard, "CREATE VIRTUAL TABLE IF NOT EXISTS `RoomCard` USING FTS4(`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `identity_name` TEXT NOT NULL, `display_name` TEXT NOT NULL, `is_public` INTEGER NOT NULL, `public_id` TEXT NOT NULL, `public_url` TEXT NOT NULL, `order` INTEGER NOT NULL, `color` INTEGER NOT NULL, `title` TEXT NOT NULL, `company` TEXT NOT NULL, `headline` TEXT NOT NULL, `given` TEXT, `middle` TEXT, `family` TEXT, `prefix` TEXT, `suffix` TEXT, `logoUri` TEXT, `logoGsUri` TEXT, `imageUri` TEXT, `videoUri` TEXT, `gsUri` TEXT)");
        // Reads the stored column names and the CREATE statement of the virtual table. equals
        // compares them with the expected values above.
        final FtsTableInfo _existingRoomCard = FtsTableInfo.read(_db, "RoomCard");
        if (! _infoRoomCard.equals(_existingRoomCard)) {
          return new RoomOpenHelper.b(false, "RoomCard(play.me.hihello.app.data.room.models.RoomCard).\n"
                  + " Expected:\n" + _infoRoomCard + "\n"
                  + " Found:\n" + _existingRoomCard);
        }
        // Three column names; the statement text must stay identical to the create step.
        final HashSet<String> _columnsRoomEmail = new HashSet<String>(4);
        _columnsRoomEmail.add("emailId");
        _columnsRoomEmail.add("text");
        _columnsRoomEmail.add("label");
        final FtsTableInfo _infoRoomEmail = new FtsTableInfo("RoomEmail", _columnsRoomEmail, "CREATE VIRTUAL TABLE IF NOT EXISTS `RoomEmail` USING FTS4(`emailId` TEXT NOT NULL, `text` TEXT NOT NULL, `label` TEXT)");
        // The statement is read back from the database, so any change to the text in
        // createAllTables must be copied here as well.
        final FtsTableInfo _existingRoomEmail = FtsTableInfo.read(_db, "RoomEmail");
        if (! _infoRoomEmail.equals(_existingRoomEmail)) {
          return new RoomOpenHelper.b(false, "RoomEmail(play.me.hihello.app.data.room.models.RoomEmail).\n"
                  + " Expected:\n" + _infoRoomEmail + "\n"
                  + " Found:\n" + _existingRoomEmail);
        }
        // Three column names; the statement text must stay identical to the create step.
        final HashSet<String> _columnsRoomAddress = new HashSet<String>(4);
        _columnsRoomAddress.add("addressId");
        _columnsRoomAddress.add("text");
        _columnsRoomAddress.add("label");
        final FtsTableInfo _infoRoomAddress = new FtsTableInfo("RoomAddress", _columnsRoomAddress, "CREATE VIRTUAL TABLE IF NOT EXISTS `RoomAddress` USING FTS4(`addressId` TEXT NOT NULL, `text` TEXT NOT NULL, `label` TEXT)");
        final FtsTableInfo _existingRoomAddress = FtsTableInfo.read(_db, "RoomAddress");
        if (! _infoRoomAddress.equals(_existingRoomAddress)) {
          return new RoomOpenHelper.b(false, "RoomAddress(play.me.hihello.app.data.room.models.RoomAddress).\n"
                  + " Expected:\n" + _infoRoomAddress + "\n"
                  + " Found:\n" + _existingRoomAddress);
        }
        // RoomUrl lists four names. Unlike Email and Date, its label is declared NOT NULL in both
        // copies of the statement, and the two must stay identical.
        final HashSet<String> _columnsRoomUrl = new HashSet<String>(5);
        _columnsRoomUrl.add("urlId");
        _columnsRoomUrl.add("uri");
        _columnsRoomUrl.add("text");
        _columnsRoomUrl.add("label");
        final FtsTableInfo _infoRoomUrl = new FtsTableInfo("RoomUrl", _columnsRoomUrl, "CREATE VIRTUAL TABLE IF NOT EXISTS `RoomUrl` USING FTS4(`urlId` TEXT NOT NULL, `uri` TEXT NOT NULL, `text` TEXT NOT NULL, `label` TEXT NOT NULL)");
        final FtsTableInfo _existingRoomUrl = FtsTableInfo.read(_db, "RoomUrl");
        if (! _infoRoomUrl.equals(_existingRoomUrl)) {
          return new RoomOpenHelper.b(false, "RoomUrl(play.me.hihello.app.data.room.models.RoomUrl).\n"
                  + " Expected:\n" + _infoRoomUrl + "\n"
                  + " Found:\n" + _existingRoomUrl);
        }
        // Two column names; the statement text must stay identical to the create step.
        final HashSet<String> _columnsRoomNote = new HashSet<String>(3);
        _columnsRoomNote.add("noteId");
        _columnsRoomNote.add("text");
        final FtsTableInfo _infoRoomNote = new FtsTableInfo("RoomNote", _columnsRoomNote, "CREATE VIRTUAL TABLE IF NOT EXISTS `RoomNote` USING FTS4(`noteId` TEXT NOT NULL, `text` TEXT NOT NULL)");
        // Reads RoomNote's stored columns and statement for the same comparison.
        final FtsTableInfo _existingRoomNote = FtsTableInfo.read(_db, "RoomNote");
        if (! _infoRoomNote.equals(_existingRoomNote)) {
          return new RoomOpenHelper.b(false, "RoomNote(play.me.hihello.app.data.room.models.RoomNote).\n"
                  + " Expected:\n" + _infoRoomNote + "\n"
                  + " Found:\n" + _existingRoomNote);
        }
        // Three column names; the statement text must stay identical to the create step.
        final HashSet<String> _columnsRoomDate = new HashSet<String>(4);
        _columnsRoomDate.add("dateId");
        _columnsRoomDate.add("text");
        _columnsRoomDate.add("label");
        final FtsTableInfo _infoRoomDate = new FtsTableInfo("RoomDate", _columnsRoomDate, "CREATE VIRTUAL TABLE IF NOT EXISTS `RoomDate` USING FTS4(`dateId` TEXT NOT NULL, `text` TEXT NOT NULL, `label` TEXT)");
        final FtsTableInfo _existingRoomDate = FtsTableInfo.read(_db, "RoomDate");
        if (! _infoRoomDate.equals(_existingRoomDate)) {
          return new RoomOpenHelper.b(false, "RoomDate(play.me.hihello.app.data.room.models.RoomDate).\n"
                  + " Expected:\n" + _infoRoomDate + "\n"
                  + " Found:\n" + _existingRoomDate);
        }
        // Five column names; the statement text must stay identical to the create step.
        final HashSet<String> _columnsRoomPhone = new HashSet<String>(6);
        _columnsRoomPhone.add("phoneId");
        _columnsRoomPhone.add("e164");
        _columnsRoomPhone.add("display");
        _columnsRoomPhone.add("extension");
        _columnsRoomPhone.add("label");
        final FtsTableInfo _infoRoomPhone = new FtsTableInfo("RoomPhone", _columnsRoomPhone, "CREATE VIRTUAL TABLE IF NOT EXISTS `RoomPhone` USING FTS4(`phoneId` TEXT NOT NULL, `e164` TEXT NOT NULL, `display` TEXT NOT NULL, `extension` TEXT, `label` TEXT)");
        // Reads RoomPhone's stored columns and statement; a mismatch in any of the five names
        // fails the check.
        final FtsTableInfo _existingRoomPhone = FtsTableInfo.read(_db, "RoomPhone");
        if (! _infoRoomPhone.equals(_existingRoomPhone)) {
          return new RoomOpenHelper.b(false, "RoomPhone(play.me.hihello.app.data.room.models.RoomPhone).\n"
                  + " Expected:\n" + _infoRoomPhone + "\n"
                  + " Found:\n" + _existingRoomPhone);
        }
        // Two column names; the statement text must stay identical to the create step.
        final HashSet<String> _columnsRoomSource = new HashSet<String>(3);
        _columnsRoomSource.add("sourceId");
        _columnsRoomSource.add("source");
        final FtsTableInfo _infoRoomSource = new FtsTableInfo("RoomSource", _columnsRoomSource, "CREATE VIRTUAL TABLE IF NOT EXISTS `RoomSource` USING FTS4(`sourceId` TEXT NOT NULL, `source` INTEGER NOT NULL)");
        // Reads RoomSource's stored columns and statement. source is declared INTEGER here, but
        // FTS4 does not enforce it.
        final FtsTableInfo _existingRoomSource = FtsTableInfo.read(_db, "RoomSource");
        if (! _infoRoomSource.equals(_existingRoomSource)) {
          return new RoomOpenHelper.b(false, "RoomSource(play.me.hihello.app.data.room.models.RoomSource).\n"
                  + " Expected:\n" + _infoRoomSource + "\n"
                  + " Found:\n" + _existingRoomSource);
        }
        // These 25 names must match the 25 columns of the create step. The statement text must stay
        // identical.
        final HashSet<String> _columnsRoomContact = new HashSet<String>(26);
        _columnsRoomContact.add("id");
        _columnsRoomContact.add("account_id");
        _columnsRoomContact.add("associated_identity_id");
        _columnsRoomContact.add("receiver_identity_color");
        _columnsRoomContact.add("receiver_identity_name");
        _columnsRoomContact.add("date_met_day_month_year");
        _columnsRoomContact.add("is_live_contact");
        _columnsRoomContact.add("color");
        _columnsRoomContact.add("created_at");
        _columnsRoomContact.add("displayName");
        _columnsRoomContact.add("title");
        _columnsRoomContact.add("company");
        _columnsRoomContact.add("headline");
        _columnsRoomContact.add("given");
        _columnsRoomContact.add("middle");
        _columnsRoomContact.add("family");
        _columnsRoomContact.add("prefix");
        _columnsRoomContact.add("suffix");
        _columnsRoomContact.add("logoUri");
        _columnsRoomContact.add("logoGsUri");
        _columnsRoomContact.add("imageUri");
        _columnsRoomContact.add("videoUri");
        _columnsRoomContact.add("gsUri");
        _columnsRoomContact.add("businessCardUri");
        _columnsRoomContact.add("businessCardGsUri");
        final FtsTableInfo _infoRoomContact = new FtsTableInfo("RoomContact", _columnsRoomContact, "CREATE VIRTUAL TABLE IF NOT EXISTS `RoomContact` USING FTS4(`id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `associated_identity_id` TEXT, `receiver_identity_color` INTEGER NOT NULL, `receiver_identity_name` TEXT NOT NULL, `date_met_day_month_year` TEXT NOT NULL, `is_live_contact` INTEGER NOT NULL, `color` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `displayName` TEXT NOT NULL, `title` TEXT NOT NULL, `company` TEXT NOT NULL, `headline` TEXT NOT NULL, `given` TEXT, `middle` TEXT, `family` TEXT, `prefix` TEXT, `suffix` TEXT, `logoUri` TEXT, `logoGsUri` TEXT, `imageUri` TEXT, `videoUri` TEXT, `gsUri` TEXT, `businessCardUri` TEXT, `businessCardGsUri` TEXT)");
        // Reads RoomContact's stored definition; this is the widest FTS comparison in the file.
        final FtsTableInfo _existingRoomContact = FtsTableInfo.read(_db, "RoomContact");
        if (! _infoRoomContact.equals(_existingRoomContact)) {
          return new RoomOpenHelper.b(false, "RoomContact(play.me.hihello.app.data.room.models.RoomContact).\n"
                  + " Expected:\n" + _infoRoomContact + "\n"
                  + " Found:\n" + _existingRoomContact);
        }
        // Two column names; the statement text must stay identical to the create step.
        final HashSet<String> _columnsRoomId = new HashSet<String>(3);
        _columnsRoomId.add("unifiedContactId");
        _columnsRoomId.add("contactId");
        final FtsTableInfo _infoRoomId = new FtsTableInfo("RoomId", _columnsRoomId, "CREATE VIRTUAL TABLE IF NOT EXISTS `RoomId` USING FTS4(`unifiedContactId` TEXT NOT NULL, `contactId` TEXT NOT NULL)");
        // RoomId is the last table checked; passing it means all thirteen tables matched.
        final FtsTableInfo _existingRoomId = FtsTableInfo.read(_db, "RoomId");
        if (! _infoRoomId.equals(_existingRoomId)) {
          return new RoomOpenHelper.b(false, "RoomId(play.me.hihello.app.data.room.models.RoomId).\n"
                  + " Expected:\n" + _infoRoomId + "\n"
                  + " Found:\n" + _existingRoomId);
        }
        // Reached only when every table matched. The null message goes with the true flag.
        return new RoomOpenHelper.b(true, null);
      }

      // Nothing runs after a migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "39ef8a4a8076aa3ae5756b22a0fe00b9", "2a0e9536b6b706cc1ace17c18b9ecb9a");
    // The open helper gets the app context, the database name and the callback built above. A null
    // name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The factory comes from the configuration, so the caller chooses the SQLite implementation.
    // The helper it returns calls _openCallback's hooks when the database is created, opened or
    // migrated.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
