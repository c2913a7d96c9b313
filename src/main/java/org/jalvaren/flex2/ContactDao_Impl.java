/*
 * Stores and reads rows of the SQLite `Contact` table through Room, finding rows by their
 * `address` blob. Writes go through two insertion adapters that differ only in how they handle
 * conflicts, and through six shared update statements. Each update statement is acquired, bound,
 * run inside a transaction and then released. Reads build a pooled query on each call, run it with
 * DBUtil.query and map the cursor to results, then close the cursor and release the query in a
 * finally block. Every method starts by asserting that it is not running inside a suspending
 * transaction, and all of them share the one RoomDatabase and its reusable statements.
 */
package org.jalvaren.flex2;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactDao_Impl implements ContactDao {
  // Database that every statement, query and transaction in this class runs against; the adapters
  // and shared statements are built from it in the constructor.
  private final RoomDatabase __db;

  // Full-row insert that overwrites on conflict; used only by insertOrReplace.
  private final EntityInsertionAdapter<Contact> __insertionAdapterOfContact;

  // Same ten columns and bind order as the adapter above, but a conflicting row is kept and the
  // new one dropped; used only by insertOrIgnore.
  private final EntityInsertionAdapter<Contact> __insertionAdapterOfContactIgnore;

  // Each SharedSQLiteStatement keeps one compiled UPDATE for reuse across calls, so callers must
  // pair every acquire() with release(), or later calls have to compile a fresh statement.
  private final SharedSQLiteStatement __preparedStmtOfSetPublicKey;

  private final SharedSQLiteStatement __preparedStmtOfSetTag;

  private final SharedSQLiteStatement __preparedStmtOfSetContact3;

  private final SharedSQLiteStatement __preparedStmtOfSetGroupID;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLastSeen;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLastTime;

  // Only builds the adapters and statement holders here; their SQL is produced by createQuery on
  // first use, so constructing this class touches no tables.
  public ContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContact = new EntityInsertionAdapter<Contact>(__db) {
      @Override
      public String createQuery() {
        // On a uniqueness conflict, SQLite's REPLACE deletes the existing row and inserts this
        // one, so all ten columns take the new values, including nulls and zeros.
        return "INSERT OR REPLACE INTO `Contact` (`address`,`stamp`,`tag`,`publickey`,`lastseen`,`lasttime`,`groupid`,`importance`,`icon`,`notify_text`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Contact value) {
        // Placeholders are 1-based and follow the column list in createQuery, so address is 1 and
        // notify_text is 10; changing the column order means renumbering every bind here and in
        // the ignore adapter.
        if (value.address == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindBlob(1, value.address);
        }
        // Primitive fields are always bound as longs; icon, importance and groupid are widened
        // from int, so a groupid of 7 is stored as the integer 7.
        stmt.bindLong(2, value.stamp);
        if (value.tag == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.tag);
        }
        if (value.publickey == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, value.publickey);
        }
        stmt.bindLong(5, value.lastseen);
        stmt.bindLong(6, value.lasttime);
        stmt.bindLong(7, value.groupid);
        stmt.bindLong(8, value.importance);
        stmt.bindLong(9, value.icon);
        if (value.notify_text == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.notify_text);
        }
      }
    };
    this.__insertionAdapterOfContactIgnore = new EntityInsertionAdapter<Contact>(__db) {
      @Override
      public String createQuery() {
        // With OR IGNORE a conflicting insert is skipped without error, and the stored row keeps
        // its old stamp, tag, key and times.
        return "INSERT OR IGNORE INTO `Contact` (`address`,`stamp`,`tag`,`publickey`,`lastseen`,`lasttime`,`groupid`,`importance`,`icon`,`notify_text`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Contact value) {
        if (value.address == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindBlob(1, value.address);
        }
        stmt.bindLong(2, value.stamp);
        if (value.tag == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.tag);
        }
        if (value.publickey == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, value.publickey);
        }
        stmt.bindLong(5, value.lastseen);
        stmt.bindLong(6, value.lasttime);
        stmt.bindLong(7, value.groupid);
        stmt.bindLong(8, value.importance);
        stmt.bindLong(9, value.icon);
        if (value.notify_text == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.notify_text);
        }
      }
    };
    // Each UPDATE binds the new value first and the address last, because the WHERE placeholder
    // comes after the SET placeholders.
    this.__preparedStmtOfSetPublicKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Contact SET publickey=? WHERE address=?";
        return _query;
      }
    };
    this.__preparedStmtOfSetTag = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Contact SET tag=? WHERE address=?";
        return _query;
      }
    };
    this.__preparedStmtOfSetContact3 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Five placeholders: tag=1, icon=2, importance=3, notify_text=4, address=5, so SetContact3
        // must bind in exactly that order.
        final String _query = "UPDATE Contact SET tag=?,icon=?,importance=?,notify_text=? WHERE address=?";
        return _query;
      }
    };
    this.__preparedStmtOfSetGroupID = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Contact SET groupid=? WHERE address=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLastSeen = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Contact SET lastseen=? WHERE address=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLastTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Contact SET lasttime=? WHERE address=?";
        return _query;
      }
    };
  }

  // One row is written inside its own transaction; if insert throws, setTransactionSuccessful is
  // skipped, and endTransaction in finally rolls the write back.
  @Override
  public void insertOrReplace(final Contact account) {
    // Fails fast when called from within a suspending transaction, where this blocking call could
    // run on the wrong thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfContact.insert(account);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same transaction pattern as insertOrReplace; an existing row with the same key makes this a
  // silent no-op.
  @Override
  public void insertOrIgnore(final Contact account) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfContactIgnore.insert(account);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void SetPublicKey(final byte[] addr, final byte[] pub) {
    __db.assertNotSuspendingTransaction();
    // The value and address are bound before the transaction starts; a null address binds SQL
    // NULL, and `address=NULL` never matches, so nothing is updated.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetPublicKey.acquire();
    if (pub == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindBlob(1, pub);
    }
    if (addr == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindBlob(2, addr);
    }
    // executeUpdateDelete returns the count of changed rows, but the count is discarded, so an
    // unknown address changes nothing and reports nothing.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release happens after endTransaction in the same finally block, so the shared
      // statement is handed back even when the update throws.
      __preparedStmtOfSetPublicKey.release(_stmt);
    }
  }

  @Override
  public void SetTag(final byte[] addr, final String tag) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetTag.acquire();
    if (tag == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, tag);
    }
    if (addr == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindBlob(2, addr);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetTag.release(_stmt);
    }
  }

  @Override
  public void SetContact3(final byte[] addr, final String tag, final int icon, final int importance,
      final String notify_text) {
    __db.assertNotSuspendingTransaction();
    // Overwrites four columns in one statement, so they change together; a null tag or notify_text
    // stores NULL instead of keeping the old value.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetContact3.acquire();
    if (tag == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, tag);
    }
    _stmt.bindLong(2, icon);
    _stmt.bindLong(3, importance);
    if (notify_text == null) {
      _stmt.bindNull(4);
    } else {
      _stmt.bindString(4, notify_text);
    }
    // The address goes last, at index 5, to match the WHERE clause after the four SET
    // placeholders.
    if (addr == null) {
      _stmt.bindNull(5);
    } else {
      _stmt.bindBlob(5, addr);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetContact3.release(_stmt);
    }
  }

  @Override
  public void SetGroupID(final byte[] addr, final int groupid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetGroupID.acquire();
    // groupid is bound at 1 with no null check because it is a primitive int.
    _stmt.bindLong(1, groupid);
    if (addr == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindBlob(2, addr);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetGroupID.release(_stmt);
    }
  }

  @Override
  public void UpdateLastSeen(final byte[] addr, final long last) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastSeen.acquire();
    // UpdateLastSeen and UpdateLastTime have the same shape and write different columns; the long
    // is stored as given, with no check against the current value.
    _stmt.bindLong(1, last);
    if (addr == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindBlob(2, addr);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLastSeen.release(_stmt);
    }
  }

  @Override
  public void UpdateLastTime(final byte[] addr, final long last) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastTime.acquire();
    _stmt.bindLong(1, last);
    if (addr == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindBlob(2, addr);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateLastTime.release(_stmt);
    }
  }

  @Override
  public List<Contact> getAll(final int groupid) {
    // Most recent first: rows with lasttime 300, 100 and 200 come back as 300, 200, 100; an unused
    // groupid gives an empty list, not null.
    final String _sql = "SELECT * FROM Contact WHERE groupid=? ORDER BY lasttime DESC";
    // Takes a pooled query with one argument slot; the release() in finally returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupid);
    __db.assertNotSuspendingTransaction();
    // No cancellation signal is passed and the query is run without a wrapping transaction.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop; a missing column throws here
      // instead of giving wrong data.
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
      final int _cursorIndexOfPublickey = CursorUtil.getColumnIndexOrThrow(_cursor, "publickey");
      final int _cursorIndexOfLastseen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastseen");
      final int _cursorIndexOfLasttime = CursorUtil.getColumnIndexOrThrow(_cursor, "lasttime");
      final int _cursorIndexOfGroupid = CursorUtil.getColumnIndexOrThrow(_cursor, "groupid");
      final int _cursorIndexOfImportance = CursorUtil.getColumnIndexOrThrow(_cursor, "importance");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final int _cursorIndexOfNotifyText = CursorUtil.getColumnIndexOrThrow(_cursor, "notify_text");
      // Capacity comes from the cursor's row count, so the list does not grow while rows are
      // added.
      final List<Contact> _result = new ArrayList<Contact>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Contact _item;
        _item = new Contact();
        _item.address = _cursor.getBlob(_cursorIndexOfAddress);
        _item.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _item.tag = _cursor.getString(_cursorIndexOfTag);
        _item.publickey = _cursor.getBlob(_cursorIndexOfPublickey);
        _item.lastseen = _cursor.getLong(_cursorIndexOfLastseen);
        _item.lasttime = _cursor.getLong(_cursorIndexOfLasttime);
        _item.groupid = _cursor.getInt(_cursorIndexOfGroupid);
        _item.importance = _cursor.getInt(_cursorIndexOfImportance);
        _item.icon = _cursor.getInt(_cursorIndexOfIcon);
        _item.notify_text = _cursor.getString(_cursorIndexOfNotifyText);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Contact getContact(final byte[] addr) {
    final String _sql = "SELECT * FROM Contact WHERE address=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (addr == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, addr);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfTag = CursorUtil.getColumnIndexOrThrow(_cursor, "tag");
      final int _cursorIndexOfPublickey = CursorUtil.getColumnIndexOrThrow(_cursor, "publickey");
      final int _cursorIndexOfLastseen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastseen");
      final int _cursorIndexOfLasttime = CursorUtil.getColumnIndexOrThrow(_cursor, "lasttime");
      final int _cursorIndexOfGroupid = CursorUtil.getColumnIndexOrThrow(_cursor, "groupid");
      final int _cursorIndexOfImportance = CursorUtil.getColumnIndexOrThrow(_cursor, "importance");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final int _cursorIndexOfNotifyText = CursorUtil.getColumnIndexOrThrow(_cursor, "notify_text");
      final Contact _result;
      // Only the first matching row is read; if there is none the method returns null, so callers
      // must check for null before use.
      if(_cursor.moveToFirst()) {
        _result = new Contact();
        _result.address = _cursor.getBlob(_cursorIndexOfAddress);
        _result.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _result.tag = _cursor.getString(_cursorIndexOfTag);
        _result.publickey = _cursor.getBlob(_cursorIndexOfPublickey);
        _result.lastseen = _cursor.getLong(_cursorIndexOfLastseen);
        _result.lasttime = _cursor.getLong(_cursorIndexOfLasttime);
        _result.groupid = _cursor.getInt(_cursorIndexOfGroupid);
        _result.importance = _cursor.getInt(_cursorIndexOfImportance);
        _result.icon = _cursor.getInt(_cursorIndexOfIcon);
        _result.notify_text = _cursor.getString(_cursorIndexOfNotifyText);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public byte[] getRandNoPublic() {
    // ORDER BY RANDOM() LIMIT 1 picks one row at random among those with no public key; a
    // different row may come back on each call, and null when every contact has a key.
    final String _sql = "SELECT address FROM Contact WHERE publickey is null ORDER BY RANDOM() LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final byte[] _result;
      if(_cursor.moveToFirst()) {
        // Index 0 is the only selected column, so no name lookup is needed.
        _result = _cursor.getBlob(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public byte[] GetPublicKey(final byte[] addr) {
    final String _sql = "SELECT publickey FROM Contact WHERE address=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (addr == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, addr);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final byte[] _result;
      // Returns null both when no row matches and when the row's publickey is NULL; callers cannot
      // tell these cases apart from the result.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getBlob(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getIcon(final byte[] addr) {
    final String _sql = "SELECT icon FROM Contact WHERE address=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (addr == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, addr);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // A missing contact gives 0, the same value as a stored 0, so getIcon and getImportance
      // cannot report absence.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getImportance(final byte[] addr) {
    final String _sql = "SELECT importance FROM Contact WHERE address=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (addr == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, addr);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getNotifyText(final byte[] addr) {
    final String _sql = "SELECT notify_text FROM Contact WHERE address=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (addr == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, addr);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      // As with GetPublicKey, null means either no contact or a NULL notify_text.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
