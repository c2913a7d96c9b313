/*
 * Opens the app's Room database of five tables (Contact, Hash, Record, Dart, Host) at schema
 * version 41. createOpenHelper hands Room a delegate that creates, drops and checks those tables.
 * On each open the delegate records the database and starts change tracking for the same five
 * tables. Each DAO accessor builds its implementation once, on first use, and returns that
 * instance afterwards. clearAllTables empties every table in one transaction and then compacts the
 * file.
 */
package org.jalvaren.flex2;

import androidx.annotation.NonNull;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class MyDatabase_Impl extends MyDatabase {
  // Volatile so that a thread taking the unlocked fast path in the accessor below sees a fully
  // built DAO once the field is non-null.
  private volatile ContactDao _contactDao;

  private volatile HashDao _hashDao;

  private volatile RecordDao _recordDao;

  private volatile DartDao _dartDao;

  private volatile HostDao _hostDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
    // 41 is the schema version that RoomOpenHelper compares with the file's stored version to
    // decide between create, migrate and plain open. The first string passed after the delegate
    // must equal the hash that createAllTables writes to room_master_table, or the open is
    // rejected as a schema mismatch.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(41) {
      @Override
      public void createAllTables(@NonNull SupportSQLiteDatabase db) {
        // Each column's type, NOT NULL flag, primary key and default here must match the expected
        // TableInfo in onValidateSchema. For example, the DEFAULT 2 on importance appears there as
        // the default string "2". Changing only one side makes every open fail validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Contact` (`address` BLOB NOT NULL, `stamp` INTEGER NOT NULL, `tag` TEXT, `publickey` BLOB, `lastseen` INTEGER NOT NULL, `lasttime` INTEGER NOT NULL, `groupid` INTEGER NOT NULL DEFAULT 0, `importance` INTEGER NOT NULL DEFAULT 2, `icon` INTEGER NOT NULL DEFAULT 0, `notify_text` TEXT, PRIMARY KEY(`address`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Hash` (`floor` INTEGER NOT NULL, `hash` BLOB, `time` INTEGER NOT NULL, PRIMARY KEY(`floor`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Record` (`txid` BLOB NOT NULL, `floor` INTEGER NOT NULL, `used` INTEGER NOT NULL, `usedby` BLOB, `recipient` BLOB, `sender` BLOB, `stamp` INTEGER NOT NULL, `value` INTEGER NOT NULL, `direction` INTEGER NOT NULL, `encrypted` BLOB, `text` BLOB, `test` TEXT, PRIMARY KEY(`txid`))");
        // Orders and filters Record rows by stamp; RecordDao's range, order-by and unread queries
        // all work on this column.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_Record_stamp` ON `Record` (`stamp`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Dart` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stamp` INTEGER NOT NULL, `content` BLOB)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Host` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `HostAndPort` TEXT, `FailureCount` INTEGER NOT NULL, `stamp` INTEGER NOT NULL)");
        // Unique, so inserting a second row with the same HostAndPort text breaks the constraint.
        // SQLite still allows any number of rows whose HostAndPort is NULL.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Host_HostAndPort` ON `Host` (`HostAndPort`)");
        // Room reads this row on open to confirm that the file was built for this schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd0a4d3816331cfeccf862f228cc3d05a')");
      }

      @Override
      public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
        // Runs during a destructive migration; every stored row is lost before the callbacks are
        // told.
        db.execSQL("DROP TABLE IF EXISTS `Contact`");
        db.execSQL("DROP TABLE IF EXISTS `Hash`");
        db.execSQL("DROP TABLE IF EXISTS `Record`");
        db.execSQL("DROP TABLE IF EXISTS `Dart`");
        db.execSQL("DROP TABLE IF EXISTS `Host`");
        // mCallbacks is null when no callbacks were registered with the database builder, so each
        // hook checks before looping.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(@NonNull SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull SupportSQLiteDatabase db) {
        // Set before the invalidation tracker and the callbacks run, so both can already work
        // through this database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull SupportSQLiteDatabase db) {
        // Removes Room's full-text sync triggers so migration steps do not fire them.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      protected RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull SupportSQLiteDatabase db) {
        // For each table, builds the expected column map and compares it with the TableInfo that
        // TableInfo.read gets from the live file. The Column arguments are name, declared type,
        // NOT NULL, primary-key position (0 means not part of the key) and default value. For
        // example, address is a non-null BLOB at key position 1.
        final HashMap<String, TableInfo.Column> _columnsContact = new HashMap<String, TableInfo.Column>(10);
        _columnsContact.put("address", new TableInfo.Column("address", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("stamp", new TableInfo.Column("stamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("tag", new TableInfo.Column("tag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("publickey", new TableInfo.Column("publickey", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("lastseen", new TableInfo.Column("lastseen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("lasttime", new TableInfo.Column("lasttime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("groupid", new TableInfo.Column("groupid", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("importance", new TableInfo.Column("importance", "INTEGER", true, 0, "2", TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("icon", new TableInfo.Column("icon", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsContact.put("notify_text", new TableInfo.Column("notify_text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContact = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContact = new TableInfo("Contact", _columnsContact, _foreignKeysContact, _indicesContact);
        final TableInfo _existingContact = TableInfo.read(db, "Contact");
        // The first table that differs ends the check with a failed result that carries both
        // descriptions; Room then refuses to open the database.
        if (!_infoContact.equals(_existingContact)) {
          return new RoomOpenHelper.ValidationResult(false, "Contact(org.jalvaren.flex2.Contact).\n"
                  + " Expected:\n" + _infoContact + "\n"
                  + " Found:\n" + _existingContact);
        }
        final HashMap<String, TableInfo.Column> _columnsHash = new HashMap<String, TableInfo.Column>(3);
        _columnsHash.put("floor", new TableInfo.Column("floor", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHash.put("hash", new TableInfo.Column("hash", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHash.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHash = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHash = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHash = new TableInfo("Hash", _columnsHash, _foreignKeysHash, _indicesHash);
        final TableInfo _existingHash = TableInfo.read(db, "Hash");
        if (!_infoHash.equals(_existingHash)) {
          return new RoomOpenHelper.ValidationResult(false, "Hash(org.jalvaren.flex2.Hash).\n"
                  + " Expected:\n" + _infoHash + "\n"
                  + " Found:\n" + _existingHash);
        }
        final HashMap<String, TableInfo.Column> _columnsRecord = new HashMap<String, TableInfo.Column>(12);
        _columnsRecord.put("txid", new TableInfo.Column("txid", "BLOB", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecord.put("floor", new TableInfo.Column("floor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecord.put("used", new TableInfo.Column("used", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecord.put("usedby", new TableInfo.Column("usedby", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecord.put("recipient", new TableInfo.Column("recipient", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecord.put("sender", new TableInfo.Column("sender", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecord.put("stamp", new TableInfo.Column("stamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecord.put("value", new TableInfo.Column("value", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecord.put("direction", new TableInfo.Column("direction", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecord.put("encrypted", new TableInfo.Column("encrypted", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecord.put("text", new TableInfo.Column("text", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecord.put("test", new TableInfo.Column("test", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecord = new HashSet<TableInfo.Index>(1);
        // Expected indices must match name, uniqueness flag and column list; false here mirrors
        // the plain CREATE INDEX on stamp.
        _indicesRecord.add(new TableInfo.Index("index_Record_stamp", false, Arrays.asList("stamp")));
        final TableInfo _infoRecord = new TableInfo("Record", _columnsRecord, _foreignKeysRecord, _indicesRecord);
        final TableInfo _existingRecord = TableInfo.read(db, "Record");
        if (!_infoRecord.equals(_existingRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "Record(org.jalvaren.flex2.Record).\n"
                  + " Expected:\n" + _infoRecord + "\n"
                  + " Found:\n" + _existingRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsDart = new HashMap<String, TableInfo.Column>(3);
        _columnsDart.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDart.put("stamp", new TableInfo.Column("stamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDart.put("content", new TableInfo.Column("content", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDart = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDart = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDart = new TableInfo("Dart", _columnsDart, _foreignKeysDart, _indicesDart);
        final TableInfo _existingDart = TableInfo.read(db, "Dart");
        if (!_infoDart.equals(_existingDart)) {
          return new RoomOpenHelper.ValidationResult(false, "Dart(org.jalvaren.flex2.Dart).\n"
                  + " Expected:\n" + _infoDart + "\n"
                  + " Found:\n" + _existingDart);
        }
        final HashMap<String, TableInfo.Column> _columnsHost = new HashMap<String, TableInfo.Column>(4);
        _columnsHost.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHost.put("HostAndPort", new TableInfo.Column("HostAndPort", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHost.put("FailureCount", new TableInfo.Column("FailureCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHost.put("stamp", new TableInfo.Column("stamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHost = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHost = new HashSet<TableInfo.Index>(1);
        // true mirrors the CREATE UNIQUE INDEX on HostAndPort; a non-unique index of the same name
        // would fail this check.
        _indicesHost.add(new TableInfo.Index("index_Host_HostAndPort", true, Arrays.asList("HostAndPort")));
        final TableInfo _infoHost = new TableInfo("Host", _columnsHost, _foreignKeysHost, _indicesHost);
        final TableInfo _existingHost = TableInfo.read(db, "Host");
        if (!_infoHost.equals(_existingHost)) {
          return new RoomOpenHelper.ValidationResult(false, "Host(org.jalvaren.flex2.Host).\n"
                  + " Expected:\n" + _infoHost + "\n"
                  + " Found:\n" + _existingHost);
        }
        // Only reached when all five tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d0a4d3816331cfeccf862f228cc3d05a", "43c073ef4526f403ba378a67b2a54633");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory taken from the configuration builds the concrete helper around the callback
    // above.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: none of the tables has full-text shadow tables and no views are
    // declared, so only the five listed tables are watched for changes.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Contact","Hash","Record","Dart","Host");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls made on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Wraps the five deletes in one transaction so that either all tables are emptied or none
      // are.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Contact`");
      _db.execSQL("DELETE FROM `Hash`");
      _db.execSQL("DELETE FROM `Record`");
      _db.execSQL("DELETE FROM `Dart`");
      _db.execSQL("DELETE FROM `Host`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction so the checkpoint sees the committed deletes. VACUUM cannot run
      // inside a transaction, so it is skipped when an enclosing transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked creation: the fast path reads the volatile field without locking, and the
  // synchronized re-check ensures that only one ContactDao_Impl is built even when threads race
  // here.
  @Override
  public ContactDao contactDao() {
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        if(_contactDao == null) {
          _contactDao = new ContactDao_Impl(this);
        }
        return _contactDao;
      }
    }
  }

  // Same once-only lazy creation as contactDao, guarded by the same monitor on this database.
  @Override
  public HashDao hashDao() {
    if (_hashDao != null) {
      return _hashDao;
    } else {
      synchronized(this) {
        if(_hashDao == null) {
          _hashDao = new HashDao_Impl(this);
        }
        return _hashDao;
      }
    }
  }

  // Lazily builds one RecordDao_Impl using the same double-checked pattern.
  @Override
  public RecordDao recordDao() {
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new RecordDao_Impl(this);
        }
        return _recordDao;
      }
    }
  }

  // Lazily builds one DartDao_Impl using the same double-checked pattern.
  @Override
  public DartDao dartDao() {
    if (_dartDao != null) {
      return _dartDao;
    } else {
      synchronized(this) {
        if(_dartDao == null) {
          _dartDao = new DartDao_Impl(this);
        }
        return _dartDao;
      }
    }
  }

  // Lazily builds one HostDao_Impl using the same double-checked pattern.
  @Override
  public HostDao hostDao() {
    if (_hostDao != null) {
      return _hostDao;
    } else {
      synchronized(this) {
        if(_hostDao == null) {
          _hostDao = new HostDao_Impl(this);
        }
        return _hostDao;
      }
    }
  }
}
