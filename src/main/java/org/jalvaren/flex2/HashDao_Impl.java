/*
 * Stores and reads per-floor Hash rows, each holding a floor number, a hash blob and a time,
 * through a RoomDatabase. Every write runs one statement inside its own transaction, which is
 * marked successful only after the statement returns, so an exception rolls it back. The two bulk
 * deletes reuse statements built once in the constructor, acquiring them before and releasing them
 * after each call. Each read binds the floor into a pooled query and looks only at the first row
 * of the cursor. Every method first checks that the caller is not inside a suspending transaction.
 */
package org.jalvaren.flex2;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class HashDao_Impl implements HashDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Hash> __insertionAdapterOfHash;

  private final EntityDeletionOrUpdateAdapter<Hash> __deletionAdapterOfHash;

  private final SharedSQLiteStatement __preparedStmtOfDeleteThisAndAbove;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFloor;

  public HashDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Values are bound in the order of the column list: floor at 1, hash at 2, time at 3. OR
    // REPLACE makes an insert that conflicts with an existing row overwrite that row instead of
    // failing.
    this.__insertionAdapterOfHash = new EntityInsertionAdapter<Hash>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Hash` (`floor`,`hash`,`time`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Hash value) {
        stmt.bindLong(1, value.floor);
        // A null hash goes through bindNull, so the column holds SQL NULL.
        if (value.hash == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.hash);
        }
        stmt.bindLong(3, value.time);
      }
    };
    // Deletes match on floor alone, so the other fields of the passed Hash are ignored.
    this.__deletionAdapterOfHash = new EntityDeletionOrUpdateAdapter<Hash>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Hash` WHERE `floor` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Hash value) {
        stmt.bindLong(1, value.floor);
      }
    };
    // Removes the given floor and every higher one; for example, floor 5 deletes 5, 6, 7 and up
    // but keeps 4.
    this.__preparedStmtOfDeleteThisAndAbove = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from Hash WHERE floor>=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteFloor = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from Hash WHERE floor=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Hash hash) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHash.insert(hash);
      // Without this call, endTransaction would roll the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Hash hash) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfHash.handle(hash);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteThisAndAbove(final int floor) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before binding and released in the finally block after the
    // transaction ends, so it can be reused even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteThisAndAbove.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, floor);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteThisAndAbove.release(_stmt);
    }
  }

  @Override
  public void deleteFloor(final int floor) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFloor.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, floor);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFloor.release(_stmt);
    }
  }

  @Override
  public byte[] getHash(final int floor) {
    final String _sql = "SELECT hash FROM Hash WHERE floor=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, floor);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final byte[] _result;
      // Returns null when no row has this floor; otherwise returns the first matching row's hash
      // blob.
      if (_cursor.moveToFirst()) {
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
  public long getTime(final int floor) {
    final String _sql = "SELECT time FROM Hash WHERE floor=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, floor);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        // A missing floor yields 0, so callers cannot tell it apart from a stored time of 0.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getMaxFloor() {
    // max() over the whole table always returns exactly one row, so an empty table does not reach
    // the else branch. That row holds NULL, and the result is whatever getInt returns for a NULL
    // column.
    final String _sql = "SELECT max(floor) FROM Hash";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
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
}
