/*
 * Carries out the HostDao operations on the Host table through a RoomDatabase. The constructor
 * builds the insert, the delete-by-uid and three update or delete statements once. Each write
 * acquires its statement, binds arguments, runs it inside its own transaction and releases it
 * afterward; the transaction commits only when setTransactionSuccessful ran before endTransaction.
 * Reads run a pooled query, map rows to Host objects through column indices looked up by name, and
 * always close the cursor and release the query. Every method first checks that the caller is not
 * inside a suspending transaction.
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

public final class HostDao_Impl implements HostDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Host> __insertionAdapterOfHost;

  private final EntityDeletionOrUpdateAdapter<Host> __deletionAdapterOfHost;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfIncreaseCount;

  private final SharedSQLiteStatement __preparedStmtOfResetHost;

  public HostDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // nullif(?, 0) turns a uid of 0 into NULL, so SQLite assigns a fresh rowid: a new Host() with
    // uid 0 gets the next id, while a nonzero uid is stored as given. OR IGNORE skips a row that
    // breaks a constraint, such as an already used uid, instead of throwing.
    this.__insertionAdapterOfHost = new EntityInsertionAdapter<Host>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `Host` (`uid`,`HostAndPort`,`FailureCount`,`stamp`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Host value) {
        // Binding order must match the column list: uid, HostAndPort, FailureCount, stamp.
        stmt.bindLong(1, value.uid);
        if (value.hostAndPort == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.hostAndPort);
        }
        stmt.bindLong(3, value.failureCount);
        stmt.bindLong(4, value.stamp);
      }
    };
    // Deletes by uid only; a Host whose uid is not in the table removes nothing.
    this.__deletionAdapterOfHost = new EntityDeletionOrUpdateAdapter<Host>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Host` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Host value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Host";
        return _query;
      }
    };
    // The increment happens inside the single UPDATE, so no read-modify-write is done in Java; an
    // unknown uid changes no row.
    this.__preparedStmtOfIncreaseCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Host SET FailureCount=FailureCount+1 WHERE uid=?";
        return _query;
      }
    };
    // Matches on the HostAndPort string, so every row with that value has its count cleared and
    // its stamp set.
    this.__preparedStmtOfResetHost = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Host SET FailureCount=0,stamp=? WHERE HostAndPort=?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Host host) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the id the insert statement reports. The return inside try still runs the finally
      // block, which commits because the transaction was already marked successful.
      long _result = __insertionAdapterOfHost.insertAndReturnId(host);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Host host) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfHost.handle(host);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void increaseCount(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfIncreaseCount.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfIncreaseCount.release(_stmt);
    }
  }

  @Override
  public void resetHost(final String peer, final long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetHost.acquire();
    // Arguments are bound in placeholder order, time first and peer second, which is the reverse
    // of the method's parameter order.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, time);
    _argIndex = 2;
    // A null peer binds NULL, and because HostAndPort=NULL is never true in SQL, no row is
    // updated.
    if (peer == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, peer);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetHost.release(_stmt);
    }
  }

  @Override
  public List<Host> getAll() {
    final String _sql = "SELECT * FROM Host ORDER BY stamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indices are resolved by name once before the loop; getColumnIndexOrThrow throws if
      // a column is absent from the result.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfHostAndPort = CursorUtil.getColumnIndexOrThrow(_cursor, "HostAndPort");
      final int _cursorIndexOfFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "FailureCount");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      // The list is sized from the row count; an empty table gives an empty list, never null.
      final List<Host> _result = new ArrayList<Host>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Host _item;
        _item = new Host();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        _item.hostAndPort = _cursor.getString(_cursorIndexOfHostAndPort);
        _item.failureCount = _cursor.getInt(_cursorIndexOfFailureCount);
        _item.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT count(*) FROM Host";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) always yields one row, so the 0 fallback covers only a cursor with no rows.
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

  @Override
  public Host pickOneHost() {
    // ORDER BY RANDOM() LIMIT 1 orders every row randomly and keeps one, so each pick is
    // independent and may repeat.
    final String _sql = "SELECT * FROM Host ORDER BY RANDOM() LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfHostAndPort = CursorUtil.getColumnIndexOrThrow(_cursor, "HostAndPort");
      final int _cursorIndexOfFailureCount = CursorUtil.getColumnIndexOrThrow(_cursor, "FailureCount");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final Host _result;
      if (_cursor.moveToFirst()) {
        _result = new Host();
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        _result.hostAndPort = _cursor.getString(_cursorIndexOfHostAndPort);
        _result.failureCount = _cursor.getInt(_cursorIndexOfFailureCount);
        _result.stamp = _cursor.getLong(_cursorIndexOfStamp);
      } else {
        // An empty table yields null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
