/*
 * Maps the Record SQLite table onto the RecordDao interface through Room's adapters, shared
 * statements and pooled queries. Rows carry a txid used to pick them out, a floor number, a used
 * counter with a usedby blob, sender and recipient blobs, a stamp, a value, a direction byte and a
 * text column test that updates append messages to. Writes go through an insertion adapter, a
 * deletion adapter or one of nine shared update and delete statements built once in the
 * constructor. Each write binds its arguments, runs inside its own transaction and hands the
 * statement back in a finally block. Reads acquire a pooled RoomSQLiteQuery, run it through
 * DBUtil.query, and copy cursor rows into Record, RecordForWallet or Payment objects, or into a
 * single count or sum. Several queries filter by floor thresholds; for example, payable rows must
 * sit at least five floors below the given maxFloor.
 */
package org.jalvaren.flex2;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one RoomDatabase and the adapters and shared statements built against it. Every field is
 * final and set in the constructor, so each call reuses the same statement objects instead of
 * preparing new SQL.
 */
public final class RecordDao_Impl implements RecordDao {
  /**
   * The database that every adapter, statement and query here runs against; its beginTransaction
   * and endTransaction calls bracket each write below.
   */
  private final RoomDatabase __db;

  /**
   * Turns a Record into one INSERT OR IGNORE row, binding all twelve columns.
   */
  private final EntityInsertionAdapter<Record> __insertionAdapterOfRecord;

  /**
   * Deletes by matching the Record's txid only; no other field of the passed Record is read.
   */
  private final EntityDeletionOrUpdateAdapter<Record> __deletionAdapterOfRecord;

  /**
   * Backs the three-argument setUsedWithoutCondition, which changes used only when the new value
   * differs from the stored one.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetUsedWithoutCondition;

  private final SharedSQLiteStatement __preparedStmtOfSetTest;

  private final SharedSQLiteStatement __preparedStmtOfUpdateFloor;

  private final SharedSQLiteStatement __preparedStmtOfDeleteThisAndAbove;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFloor;

  private final SharedSQLiteStatement __preparedStmtOfDeleteHomelessItem;

  /**
   * Backs setUsed, whose update is guarded by the row's current usedby and used.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetUsed;

  /**
   * Backs the four-argument setUsedWithoutCondition overload, which sets used and usedby with no
   * guard on the current values.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetUsedWithoutCondition_1;

  /**
   * Backs decreaseUsedOfNull, a table-wide update that takes no row key.
   */
  private final SharedSQLiteStatement __preparedStmtOfDecreaseUsedOfNull;

  /**
   * Only builds the adapter and statement objects. Their SQL comes from createQuery and their
   * values are bound at call time, so no database work happens here.
   */
  public RecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecord = new EntityInsertionAdapter<Record>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE makes SQLite skip a row that would break a constraint instead of throwing, so
        // inserting a conflicting row again leaves the stored one untouched.
        return "INSERT OR IGNORE INTO `Record` (`txid`,`floor`,`used`,`usedby`,`recipient`,`sender`,`stamp`,`value`,`direction`,`encrypted`,`text`,`test`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Record value) {
        // Placeholders are 1-based and follow the column order in createQuery; reordering one side
        // without the other writes values into the wrong columns. Nullable blob and string fields
        // get an explicit bindNull because the Android bindBlob and bindString calls reject a null
        // value.
        if (value.txid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindBlob(1, value.txid);
        }
        // Primitive fields are bound directly, so floor, used, stamp, value and direction are
        // never NULL in an inserted row.
        stmt.bindLong(2, value.floor);
        stmt.bindLong(3, value.used);
        if (value.usedby == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, value.usedby);
        }
        if (value.recipient == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.recipient);
        }
        if (value.sender == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.sender);
        }
        stmt.bindLong(7, value.stamp);
        stmt.bindLong(8, value.value);
        // direction is widened to a long for binding; each reader below narrows it back to byte.
        stmt.bindLong(9, value.direction);
        if (value.encrypted == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindBlob(10, value.encrypted);
        }
        if (value.text == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindBlob(11, value.text);
        }
        if (value.test == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.test);
        }
      }
    };
    this.__deletionAdapterOfRecord = new EntityDeletionOrUpdateAdapter<Record>(__db) {
      @Override
      public String createQuery() {
        // A Record with a null txid binds NULL here, and because txid = NULL is never true in SQL,
        // nothing is removed.
        return "DELETE FROM `Record` WHERE `txid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Record value) {
        if (value.txid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindBlob(1, value.txid);
        }
      }
    };
    this.__preparedStmtOfSetUsedWithoutCondition = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // used is bound twice, once as the new value and once in the used!=? guard, so the update
        // is a no-op when used already equals the requested value. The message is appended with
        // ||, and SQL concatenation with NULL gives NULL, so a null message or a row whose test is
        // NULL leaves test NULL.
        final String _query = "UPDATE Record SET used=?,test=test || ? WHERE txid=? AND used!=?";
        return _query;
      }
    };
    this.__preparedStmtOfSetTest = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only appends to test; the row is picked by txid, and a null txid matches no row.
        final String _query = "UPDATE Record SET test=test || ? WHERE txid=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFloor = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Moves a row to another floor and appends the message to test in the same statement, so
        // both change together or not at all.
        final String _query = "UPDATE Record SET floor=?,test=test || ? WHERE txid=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteThisAndAbove = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row at the given floor or higher; for floor 10, rows at 10, 11 and up go,
        // and rows at 9 stay.
        final String _query = "DELETE from Record WHERE floor>=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFloor = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from Record WHERE floor=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteHomelessItem = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes rows older than the given stamp that sit strictly above the floor limit. A row
        // exactly at the limit is kept: limit 5 removes an old row at floor 6 but not one at floor
        // 5.
        final String _query = "DELETE from Record WHERE stamp<? AND floor>?";
        return _query;
      }
    };
    this.__preparedStmtOfSetUsed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The update applies only when the row has no usedby yet or its current used is larger
        // than the new value, so an existing claim can only be replaced by lowering used. With
        // stored used 7 and a non-null usedby, a new used of 5 updates the row, while 7 or 9
        // leaves it as it is.
        final String _query = "UPDATE Record SET used=?,usedby=?,test=test || ? WHERE txid=? AND (usedby is null OR used>?)";
        return _query;
      }
    };
    this.__preparedStmtOfSetUsedWithoutCondition_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same assignments as the guarded setUsed statement, but the only condition is txid, so
        // any existing used and usedby are overwritten.
        final String _query = "UPDATE Record SET used=?,usedby=?,test=test || ? WHERE txid=?";
        return _query;
      }
    };
    this.__preparedStmtOfDecreaseUsedOfNull = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Lowers used by one on every row that has used above zero and no usedby. The used>0 guard
        // keeps used from going negative: a row at 1 becomes 0 and then stops matching.
        final String _query = "UPDATE Record SET used=used-1,test=test || ? WHERE used>0 AND usedby is NULL";
        return _query;
      }
    };
  }

  /**
   * Returns the rowid from insertAndReturnId. On Android that is -1 when OR IGNORE skipped the
   * row, so a caller can tell a fresh insert from an ignored one.
   */
  @Override
  public long insert(final Record r) {
    // Room's guard against mixing this blocking call with a suspending transaction; it throws
    // instead of running the write.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfRecord.insertAndReturnId(r);
      // Marking the transaction successful before endTransaction is what commits it. If
      // insertAndReturnId throws, this line is skipped and endTransaction in the finally block
      // rolls the insert back. When the caller already has a transaction open, this one nests
      // inside it and the outer transaction decides the final outcome.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Record r) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows removed, but the count is dropped here, so delete gives
      // no sign of whether any row matched.
      __deletionAdapterOfRecord.handle(r);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * The three-argument form is guarded by used!=? and returns nothing, so callers cannot see
   * whether the row changed.
   */
  @Override
  public void setUsedWithoutCondition(final byte[] txid, final int used, final String msg) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared statement, which must be released in finally so later calls can
    // reuse it. All arguments are bound before the transaction opens.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetUsedWithoutCondition.acquire();
    _stmt.bindLong(1, used);
    if (msg == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, msg);
    }
    if (txid == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindBlob(3, txid);
    }
    // Position 4 repeats used for the used!=? guard; both placeholders must get the same value for
    // the no-op-when-equal rule to hold.
    _stmt.bindLong(4, used);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // release comes after endTransaction in finally, so the statement goes back for reuse even
      // when the update or the commit throws.
      __preparedStmtOfSetUsedWithoutCondition.release(_stmt);
    }
  }

  /**
   * Appends msg to the test column of the row with this txid. A null msg binds NULL, and a null
   * txid matches no row, so nothing is written.
   */
  @Override
  public void setTest(final byte[] txid, final String msg) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetTest.acquire();
    if (msg == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, msg);
    }
    if (txid == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindBlob(2, txid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetTest.release(_stmt);
    }
  }

  /**
   * Sets the floor of the row with this txid and appends msg to test. An unknown txid updates
   * nothing, and the void return reports nothing.
   */
  @Override
  public void updateFloor(final byte[] txid, final int floor, final String msg) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFloor.acquire();
    _stmt.bindLong(1, floor);
    if (msg == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, msg);
    }
    if (txid == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindBlob(3, txid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateFloor.release(_stmt);
    }
  }

  /**
   * Bulk removal by floor threshold. Nothing is returned, so callers cannot learn how many rows
   * were deleted.
   */
  @Override
  public void deleteThisAndAbove(final int floor) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteThisAndAbove.acquire();
    _stmt.bindLong(1, floor);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteThisAndAbove.release(_stmt);
    }
  }

  /**
   * Removes only rows at exactly this floor; rows above or below it are untouched.
   */
  @Override
  public void deleteFloor(final int floor) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFloor.acquire();
    _stmt.bindLong(1, floor);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFloor.release(_stmt);
    }
  }

  /**
   * stamp feeds stamp<? and floorLimit feeds floor>?; they are bound in that order to positions 1
   * and 2.
   */
  @Override
  public void deleteHomelessItem(final long stamp, final int floorLimit) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHomelessItem.acquire();
    _stmt.bindLong(1, stamp);
    _stmt.bindLong(2, floorLimit);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteHomelessItem.release(_stmt);
    }
  }

  /**
   * The first parameter, usedTXIDpos, picks the row because it is bound to txid=? at position 4.
   * The second, txid, is stored into usedby at position 2, so swapping them at a call site updates
   * the wrong row. Returns the count of changed rows, which is 0 when the guard rejects the change
   * or no row has that txid.
   */
  @Override
  public int setUsed(final byte[] usedTXIDpos, final byte[] txid, final int used,
      final String msg) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetUsed.acquire();
    _stmt.bindLong(1, used);
    if (txid == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindBlob(2, txid);
    }
    if (msg == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, msg);
    }
    if (usedTXIDpos == null) {
      _stmt.bindNull(4);
    } else {
      _stmt.bindBlob(4, usedTXIDpos);
    }
    // used is bound again at position 5 for the used>? guard, so the comparison is made against
    // the same new value being written.
    _stmt.bindLong(5, used);
    __db.beginTransaction();
    try {
      // executeUpdateDelete reports how many rows matched txid and passed the guard; it is read
      // before the commit and returned after the finally block runs.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetUsed.release(_stmt);
    }
  }

  /**
   * Uses the same binding layout as setUsed: usedTXIDpos selects the row and txid goes into
   * usedby. There is no guard, so any existing claim is overwritten, and the result is the number
   * of rows whose txid matched.
   */
  @Override
  public int setUsedWithoutCondition(final byte[] usedTXIDpos, final byte[] txid, final int used,
      final String msg) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetUsedWithoutCondition_1.acquire();
    _stmt.bindLong(1, used);
    if (txid == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindBlob(2, txid);
    }
    if (msg == null) {
      _stmt.bindNull(3);
    } else {
      _stmt.bindString(3, msg);
    }
    if (usedTXIDpos == null) {
      _stmt.bindNull(4);
    } else {
      _stmt.bindBlob(4, usedTXIDpos);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetUsedWithoutCondition_1.release(_stmt);
    }
  }

  /**
   * Returns how many rows were decremented; msg is appended to the test column of each of them.
   */
  @Override
  public int decreaseUsedOfNull(final String msg) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDecreaseUsedOfNull.acquire();
    if (msg == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, msg);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDecreaseUsedOfNull.release(_stmt);
    }
  }

  /**
   * Selects rows where used is greater than offset minus 40, or used is zero, or usedby is null,
   * newest stamp first. With offset 100, a row with used 61 and a usedby is kept, while one with
   * used 60 is dropped unless usedby is null. RecordForWallet leaves out the encrypted and text
   * columns.
   */
  @Override
  public List<RecordForWallet> getAllForWallet(final long offset) {
    final String _sql = "SELECT txid,floor,used,usedby,recipient,sender,stamp,value,direction,test FROM Record WHERE used>(?-40) OR used=0 OR usedby is null ORDER BY stamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // offset is bound as a long and the subtraction of 40 happens in SQL, so no Java overflow
    // check applies.
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    // DBUtil.query runs the query without copying the cursor and with no cancellation signal; the
    // cursor must be closed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if a name is missing from the SELECT list, so the list and these lookups must change
      // together.
      final int _cursorIndexOfTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "txid");
      final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, "floor");
      final int _cursorIndexOfUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "used");
      final int _cursorIndexOfUsedby = CursorUtil.getColumnIndexOrThrow(_cursor, "usedby");
      final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
      final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfTest = CursorUtil.getColumnIndexOrThrow(_cursor, "test");
      // getCount sizes the list up front; an empty result gives an empty list, never null.
      final List<RecordForWallet> _result = new ArrayList<RecordForWallet>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecordForWallet _item;
        _item = new RecordForWallet();
        // Each nullable blob column is checked with isNull first, so a SQL NULL becomes an
        // explicit Java null.
        if (_cursor.isNull(_cursorIndexOfTxid)) {
          _item.txid = null;
        } else {
          _item.txid = _cursor.getBlob(_cursorIndexOfTxid);
        }
        _item.floor = _cursor.getInt(_cursorIndexOfFloor);
        _item.used = _cursor.getInt(_cursorIndexOfUsed);
        if (_cursor.isNull(_cursorIndexOfUsedby)) {
          _item.usedby = null;
        } else {
          _item.usedby = _cursor.getBlob(_cursorIndexOfUsedby);
        }
        if (_cursor.isNull(_cursorIndexOfRecipient)) {
          _item.recipient = null;
        } else {
          _item.recipient = _cursor.getBlob(_cursorIndexOfRecipient);
        }
        if (_cursor.isNull(_cursorIndexOfSender)) {
          _item.sender = null;
        } else {
          _item.sender = _cursor.getBlob(_cursorIndexOfSender);
        }
        _item.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _item.value = _cursor.getLong(_cursorIndexOfValue);
        // direction is read as a short and narrowed to byte, so a stored value outside -128 to 127
        // wraps; 200 comes back as -56.
        _item.direction = (byte) _cursor.getShort(_cursorIndexOfDirection);
        if (_cursor.isNull(_cursorIndexOfTest)) {
          _item.test = null;
        } else {
          _item.test = _cursor.getString(_cursorIndexOfTest);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query run even if mapping throws. release returns the
      // RoomSQLiteQuery to Room's pool, so _statement must not be touched afterward.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns full Records for one sender whose stamp lies in the inclusive range stamp to stamp2.
   * The list is empty if stamp is greater than stamp2, and a null sender matches no row because
   * sender = NULL is never true.
   */
  @Override
  public List<Record> getRecords(final byte[] s, final long stamp, final long stamp2) {
    final String _sql = "SELECT * FROM Record WHERE sender=? AND stamp>=? AND stamp<=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (s == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, s);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, stamp);
    _argIndex = 3;
    _statement.bindLong(_argIndex, stamp2);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "txid");
      final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, "floor");
      final int _cursorIndexOfUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "used");
      final int _cursorIndexOfUsedby = CursorUtil.getColumnIndexOrThrow(_cursor, "usedby");
      final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
      final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfTest = CursorUtil.getColumnIndexOrThrow(_cursor, "test");
      final List<Record> _result = new ArrayList<Record>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Record _item;
        _item = new Record();
        if (_cursor.isNull(_cursorIndexOfTxid)) {
          _item.txid = null;
        } else {
          _item.txid = _cursor.getBlob(_cursorIndexOfTxid);
        }
        _item.floor = _cursor.getInt(_cursorIndexOfFloor);
        _item.used = _cursor.getInt(_cursorIndexOfUsed);
        if (_cursor.isNull(_cursorIndexOfUsedby)) {
          _item.usedby = null;
        } else {
          _item.usedby = _cursor.getBlob(_cursorIndexOfUsedby);
        }
        if (_cursor.isNull(_cursorIndexOfRecipient)) {
          _item.recipient = null;
        } else {
          _item.recipient = _cursor.getBlob(_cursorIndexOfRecipient);
        }
        if (_cursor.isNull(_cursorIndexOfSender)) {
          _item.sender = null;
        } else {
          _item.sender = _cursor.getBlob(_cursorIndexOfSender);
        }
        _item.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _item.value = _cursor.getLong(_cursorIndexOfValue);
        _item.direction = (byte) _cursor.getShort(_cursorIndexOfDirection);
        if (_cursor.isNull(_cursorIndexOfEncrypted)) {
          _item.encrypted = null;
        } else {
          _item.encrypted = _cursor.getBlob(_cursorIndexOfEncrypted);
        }
        if (_cursor.isNull(_cursorIndexOfText)) {
          _item.text = null;
        } else {
          _item.text = _cursor.getBlob(_cursorIndexOfText);
        }
        if (_cursor.isNull(_cursorIndexOfTest)) {
          _item.test = null;
        } else {
          _item.test = _cursor.getString(_cursorIndexOfTest);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the row with this txid, or null when there is none. If more than one row matched, only
   * the first one the cursor yields is mapped.
   */
  @Override
  public Record getRecord(final byte[] txid) {
    final String _sql = "SELECT * FROM Record WHERE txid=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (txid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, txid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "txid");
      final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, "floor");
      final int _cursorIndexOfUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "used");
      final int _cursorIndexOfUsedby = CursorUtil.getColumnIndexOrThrow(_cursor, "usedby");
      final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
      final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfTest = CursorUtil.getColumnIndexOrThrow(_cursor, "test");
      final Record _result;
      // moveToFirst returns false on an empty result, which takes the null branch below.
      if(_cursor.moveToFirst()) {
        _result = new Record();
        if (_cursor.isNull(_cursorIndexOfTxid)) {
          _result.txid = null;
        } else {
          _result.txid = _cursor.getBlob(_cursorIndexOfTxid);
        }
        _result.floor = _cursor.getInt(_cursorIndexOfFloor);
        _result.used = _cursor.getInt(_cursorIndexOfUsed);
        if (_cursor.isNull(_cursorIndexOfUsedby)) {
          _result.usedby = null;
        } else {
          _result.usedby = _cursor.getBlob(_cursorIndexOfUsedby);
        }
        if (_cursor.isNull(_cursorIndexOfRecipient)) {
          _result.recipient = null;
        } else {
          _result.recipient = _cursor.getBlob(_cursorIndexOfRecipient);
        }
        if (_cursor.isNull(_cursorIndexOfSender)) {
          _result.sender = null;
        } else {
          _result.sender = _cursor.getBlob(_cursorIndexOfSender);
        }
        _result.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _result.value = _cursor.getLong(_cursorIndexOfValue);
        _result.direction = (byte) _cursor.getShort(_cursorIndexOfDirection);
        if (_cursor.isNull(_cursorIndexOfEncrypted)) {
          _result.encrypted = null;
        } else {
          _result.encrypted = _cursor.getBlob(_cursorIndexOfEncrypted);
        }
        if (_cursor.isNull(_cursorIndexOfText)) {
          _result.text = null;
        } else {
          _result.text = _cursor.getBlob(_cursorIndexOfText);
        }
        if (_cursor.isNull(_cursorIndexOfTest)) {
          _result.test = null;
        } else {
          _result.test = _cursor.getString(_cursorIndexOfTest);
        }
      } else {
        // null is the only sign that no row matched, so callers must check for it before reading
        // fields.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows with used zero whose floor is at least five below maxFloor; with maxFloor 100,
   * floors up to 95 qualify and 96 does not. Only txid, value and used are read into each Payment.
   */
  @Override
  public List<Payment> getPayable(final int maxFloor) {
    final String _sql = "SELECT txid,value,used FROM Record WHERE used=0 AND floor<=?-5";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, maxFloor);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "txid");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "used");
      final List<Payment> _result = new ArrayList<Payment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Payment _item;
        _item = new Payment();
        if (_cursor.isNull(_cursorIndexOfTxid)) {
          _item.txid = null;
        } else {
          _item.txid = _cursor.getBlob(_cursorIndexOfTxid);
        }
        _item.value = _cursor.getLong(_cursorIndexOfValue);
        _item.used = _cursor.getInt(_cursorIndexOfUsed);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same filter as getPayable, but ordered from the largest value down and capped at 1000 rows, so
   * when there are more candidates the smallest values are left out.
   */
  @Override
  public List<Payment> getBigPayable(final int maxFloor) {
    final String _sql = "SELECT txid,value,used FROM Record WHERE used=0 AND floor<=?-5 ORDER BY value DESC LIMIT 1000";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, maxFloor);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "txid");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "used");
      final List<Payment> _result = new ArrayList<Payment>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Payment _item;
        _item = new Payment();
        if (_cursor.isNull(_cursorIndexOfTxid)) {
          _item.txid = null;
        } else {
          _item.txid = _cursor.getBlob(_cursorIndexOfTxid);
        }
        _item.value = _cursor.getLong(_cursorIndexOfValue);
        _item.used = _cursor.getInt(_cursorIndexOfUsed);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Finds the sender's latest stamp strictly below the given one with the MAX subquery, then
   * returns one row with that stamp. With stamps 10, 20 and 30 and stamp 30, it returns the row at
   * 20. If the sender has no earlier row, the subquery yields NULL, stamp = NULL matches nothing,
   * and the method returns null. LIMIT 1 keeps a single row when several share that stamp.
   */
  @Override
  public Record getOneMessageFromUserBefore(final byte[] s, final long stamp) {
    final String _sql = "SELECT * FROM Record WHERE sender=? AND stamp=(SELECT MAX(stamp) from Record where stamp<? AND sender=?) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (s == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, s);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, stamp);
    _argIndex = 3;
    // The sender is bound twice, at positions 1 and 3: once for the outer filter and once inside
    // the subquery. Both must carry the same value.
    if (s == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, s);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "txid");
      final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, "floor");
      final int _cursorIndexOfUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "used");
      final int _cursorIndexOfUsedby = CursorUtil.getColumnIndexOrThrow(_cursor, "usedby");
      final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
      final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfTest = CursorUtil.getColumnIndexOrThrow(_cursor, "test");
      final Record _result;
      if(_cursor.moveToFirst()) {
        _result = new Record();
        if (_cursor.isNull(_cursorIndexOfTxid)) {
          _result.txid = null;
        } else {
          _result.txid = _cursor.getBlob(_cursorIndexOfTxid);
        }
        _result.floor = _cursor.getInt(_cursorIndexOfFloor);
        _result.used = _cursor.getInt(_cursorIndexOfUsed);
        if (_cursor.isNull(_cursorIndexOfUsedby)) {
          _result.usedby = null;
        } else {
          _result.usedby = _cursor.getBlob(_cursorIndexOfUsedby);
        }
        if (_cursor.isNull(_cursorIndexOfRecipient)) {
          _result.recipient = null;
        } else {
          _result.recipient = _cursor.getBlob(_cursorIndexOfRecipient);
        }
        if (_cursor.isNull(_cursorIndexOfSender)) {
          _result.sender = null;
        } else {
          _result.sender = _cursor.getBlob(_cursorIndexOfSender);
        }
        _result.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _result.value = _cursor.getLong(_cursorIndexOfValue);
        _result.direction = (byte) _cursor.getShort(_cursorIndexOfDirection);
        if (_cursor.isNull(_cursorIndexOfEncrypted)) {
          _result.encrypted = null;
        } else {
          _result.encrypted = _cursor.getBlob(_cursorIndexOfEncrypted);
        }
        if (_cursor.isNull(_cursorIndexOfText)) {
          _result.text = null;
        } else {
          _result.text = _cursor.getBlob(_cursorIndexOfText);
        }
        if (_cursor.isNull(_cursorIndexOfTest)) {
          _result.test = null;
        } else {
          _result.test = _cursor.getString(_cursorIndexOfTest);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Mirrors the previous method using MIN over stamps strictly greater than the given one. With
   * stamps 10, 20 and 30 and stamp 10, it returns the row at 20; it returns null when no later row
   * exists.
   */
  @Override
  public Record getOneMessageFromUserAfter(final byte[] s, final long stamp) {
    final String _sql = "SELECT * FROM Record WHERE sender=? AND stamp=(SELECT MIN(stamp) from Record where stamp>? AND sender=?) limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (s == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, s);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, stamp);
    _argIndex = 3;
    if (s == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, s);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "txid");
      final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, "floor");
      final int _cursorIndexOfUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "used");
      final int _cursorIndexOfUsedby = CursorUtil.getColumnIndexOrThrow(_cursor, "usedby");
      final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
      final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfEncrypted = CursorUtil.getColumnIndexOrThrow(_cursor, "encrypted");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfTest = CursorUtil.getColumnIndexOrThrow(_cursor, "test");
      final Record _result;
      if(_cursor.moveToFirst()) {
        _result = new Record();
        if (_cursor.isNull(_cursorIndexOfTxid)) {
          _result.txid = null;
        } else {
          _result.txid = _cursor.getBlob(_cursorIndexOfTxid);
        }
        _result.floor = _cursor.getInt(_cursorIndexOfFloor);
        _result.used = _cursor.getInt(_cursorIndexOfUsed);
        if (_cursor.isNull(_cursorIndexOfUsedby)) {
          _result.usedby = null;
        } else {
          _result.usedby = _cursor.getBlob(_cursorIndexOfUsedby);
        }
        if (_cursor.isNull(_cursorIndexOfRecipient)) {
          _result.recipient = null;
        } else {
          _result.recipient = _cursor.getBlob(_cursorIndexOfRecipient);
        }
        if (_cursor.isNull(_cursorIndexOfSender)) {
          _result.sender = null;
        } else {
          _result.sender = _cursor.getBlob(_cursorIndexOfSender);
        }
        _result.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _result.value = _cursor.getLong(_cursorIndexOfValue);
        _result.direction = (byte) _cursor.getShort(_cursorIndexOfDirection);
        if (_cursor.isNull(_cursorIndexOfEncrypted)) {
          _result.encrypted = null;
        } else {
          _result.encrypted = _cursor.getBlob(_cursorIndexOfEncrypted);
        }
        if (_cursor.isNull(_cursorIndexOfText)) {
          _result.text = null;
        } else {
          _result.text = _cursor.getBlob(_cursorIndexOfText);
        }
        if (_cursor.isNull(_cursorIndexOfTest)) {
          _result.test = null;
        } else {
          _result.test = _cursor.getString(_cursorIndexOfTest);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts the sender's rows with stamp in the inclusive range stamp to stamp2, the same filter as
   * getRecords, without loading them.
   */
  @Override
  public int getCountBefore(final byte[] s, final long stamp, final long stamp2) {
    final String _sql = "SELECT count(*) FROM Record WHERE sender=? AND stamp>=? AND stamp<=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (s == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, s);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, stamp);
    _argIndex = 3;
    _statement.bindLong(_argIndex, stamp2);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) always yields one row, so moveToFirst succeeds and an empty match reads as 0; the
      // else branch only covers a cursor with no row at all.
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

  /**
   * Sums value over every row whose used is zero, across all floors. getPayableBalance adds the
   * five-floor margin on top of this filter.
   */
  @Override
  public long getBalance() {
    final String _sql = "SELECT sum(value) FROM Record WHERE used=0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // SUM is an aggregate, so one row comes back even when no record matches. In that case the
      // column is SQL NULL, and it is read here through getLong with no isNull check.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Totals the rows getPayable would return: used zero and floor at most maxFloor minus 5. Unlike
   * getBigPayable, it has no 1000-row cap.
   */
  @Override
  public long getPayableBalance(final int maxFloor) {
    final String _sql = "SELECT sum(value) FROM Record WHERE used=0 AND floor<=?-5";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, maxFloor);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counts rows from this sender with stamp strictly after the given one. A row exactly at stamp
   * is not counted, unlike the inclusive bounds in getCountBefore.
   */
  @Override
  public long getUnread(final byte[] s, final long stamp) {
    final String _sql = "SELECT count(*) FROM Record WHERE sender=? AND stamp>?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (s == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindBlob(_argIndex, s);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, stamp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows at the given floor or higher, the same set deleteThisAndAbove would remove. There
   * is no ORDER BY, so the order is unspecified.
   */
  @Override
  public List<RecordForWallet> getAllAbove(final int floor) {
    final String _sql = "SELECT txid,floor,used,usedby,recipient,sender,stamp,value,direction,test FROM Record WHERE floor>=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, floor);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "txid");
      final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, "floor");
      final int _cursorIndexOfUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "used");
      final int _cursorIndexOfUsedby = CursorUtil.getColumnIndexOrThrow(_cursor, "usedby");
      final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
      final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfTest = CursorUtil.getColumnIndexOrThrow(_cursor, "test");
      final List<RecordForWallet> _result = new ArrayList<RecordForWallet>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecordForWallet _item;
        _item = new RecordForWallet();
        if (_cursor.isNull(_cursorIndexOfTxid)) {
          _item.txid = null;
        } else {
          _item.txid = _cursor.getBlob(_cursorIndexOfTxid);
        }
        _item.floor = _cursor.getInt(_cursorIndexOfFloor);
        _item.used = _cursor.getInt(_cursorIndexOfUsed);
        if (_cursor.isNull(_cursorIndexOfUsedby)) {
          _item.usedby = null;
        } else {
          _item.usedby = _cursor.getBlob(_cursorIndexOfUsedby);
        }
        if (_cursor.isNull(_cursorIndexOfRecipient)) {
          _item.recipient = null;
        } else {
          _item.recipient = _cursor.getBlob(_cursorIndexOfRecipient);
        }
        if (_cursor.isNull(_cursorIndexOfSender)) {
          _item.sender = null;
        } else {
          _item.sender = _cursor.getBlob(_cursorIndexOfSender);
        }
        _item.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _item.value = _cursor.getLong(_cursorIndexOfValue);
        _item.direction = (byte) _cursor.getShort(_cursorIndexOfDirection);
        if (_cursor.isNull(_cursorIndexOfTest)) {
          _item.test = null;
        } else {
          _item.test = _cursor.getString(_cursorIndexOfTest);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows at exactly this floor, the same set deleteFloor removes; without ORDER BY, their
   * order is unspecified.
   */
  @Override
  public List<RecordForWallet> getFloor(final int floor) {
    final String _sql = "SELECT txid,floor,used,usedby,recipient,sender,stamp,value,direction,test FROM Record WHERE floor=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, floor);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "txid");
      final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, "floor");
      final int _cursorIndexOfUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "used");
      final int _cursorIndexOfUsedby = CursorUtil.getColumnIndexOrThrow(_cursor, "usedby");
      final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
      final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfTest = CursorUtil.getColumnIndexOrThrow(_cursor, "test");
      final List<RecordForWallet> _result = new ArrayList<RecordForWallet>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecordForWallet _item;
        _item = new RecordForWallet();
        if (_cursor.isNull(_cursorIndexOfTxid)) {
          _item.txid = null;
        } else {
          _item.txid = _cursor.getBlob(_cursorIndexOfTxid);
        }
        _item.floor = _cursor.getInt(_cursorIndexOfFloor);
        _item.used = _cursor.getInt(_cursorIndexOfUsed);
        if (_cursor.isNull(_cursorIndexOfUsedby)) {
          _item.usedby = null;
        } else {
          _item.usedby = _cursor.getBlob(_cursorIndexOfUsedby);
        }
        if (_cursor.isNull(_cursorIndexOfRecipient)) {
          _item.recipient = null;
        } else {
          _item.recipient = _cursor.getBlob(_cursorIndexOfRecipient);
        }
        if (_cursor.isNull(_cursorIndexOfSender)) {
          _item.sender = null;
        } else {
          _item.sender = _cursor.getBlob(_cursorIndexOfSender);
        }
        _item.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _item.value = _cursor.getLong(_cursorIndexOfValue);
        _item.direction = (byte) _cursor.getShort(_cursorIndexOfDirection);
        if (_cursor.isNull(_cursorIndexOfTest)) {
          _item.test = null;
        } else {
          _item.test = _cursor.getString(_cursorIndexOfTest);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns rows strictly below the floor whose used is above zero. With floor 10, a row at floor
   * 9 with used 1 is returned, while a row at floor 10, or one with used 0, is not.
   */
  @Override
  public List<RecordForWallet> getAllBelowUsed(final int floor) {
    final String _sql = "SELECT txid,floor,used,usedby,recipient,sender,stamp,value,direction,test FROM Record WHERE floor<? AND used>0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, floor);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTxid = CursorUtil.getColumnIndexOrThrow(_cursor, "txid");
      final int _cursorIndexOfFloor = CursorUtil.getColumnIndexOrThrow(_cursor, "floor");
      final int _cursorIndexOfUsed = CursorUtil.getColumnIndexOrThrow(_cursor, "used");
      final int _cursorIndexOfUsedby = CursorUtil.getColumnIndexOrThrow(_cursor, "usedby");
      final int _cursorIndexOfRecipient = CursorUtil.getColumnIndexOrThrow(_cursor, "recipient");
      final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfTest = CursorUtil.getColumnIndexOrThrow(_cursor, "test");
      final List<RecordForWallet> _result = new ArrayList<RecordForWallet>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RecordForWallet _item;
        _item = new RecordForWallet();
        if (_cursor.isNull(_cursorIndexOfTxid)) {
          _item.txid = null;
        } else {
          _item.txid = _cursor.getBlob(_cursorIndexOfTxid);
        }
        _item.floor = _cursor.getInt(_cursorIndexOfFloor);
        _item.used = _cursor.getInt(_cursorIndexOfUsed);
        if (_cursor.isNull(_cursorIndexOfUsedby)) {
          _item.usedby = null;
        } else {
          _item.usedby = _cursor.getBlob(_cursorIndexOfUsedby);
        }
        if (_cursor.isNull(_cursorIndexOfRecipient)) {
          _item.recipient = null;
        } else {
          _item.recipient = _cursor.getBlob(_cursorIndexOfRecipient);
        }
        if (_cursor.isNull(_cursorIndexOfSender)) {
          _item.sender = null;
        } else {
          _item.sender = _cursor.getBlob(_cursorIndexOfSender);
        }
        _item.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _item.value = _cursor.getLong(_cursorIndexOfValue);
        _item.direction = (byte) _cursor.getShort(_cursorIndexOfDirection);
        if (_cursor.isNull(_cursorIndexOfTest)) {
          _item.test = null;
        } else {
          _item.test = _cursor.getString(_cursorIndexOfTest);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
