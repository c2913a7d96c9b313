/*
 * Implements DartDao on a RoomDatabase. Insert and delete use statement adapters built once in the
 * constructor and run inside transactions. Each query acquires a RoomSQLiteQuery, binds its
 * arguments and reads only the first cursor row into a Dart or an int. Cursor and statement are
 * closed in finally on every path.
 */
package org.jalvaren.flex2;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings("unchecked")
public final class DartDao_Impl implements DartDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Dart> __insertionAdapterOfDart;

  private final EntityDeletionOrUpdateAdapter<Dart> __deletionAdapterOfDart;

  public DartDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDart = new EntityInsertionAdapter<Dart>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a uid of 0 into NULL, so SQLite assigns a new id to an unsaved Dart; any
        // other uid is used as given and ignored on conflict.
        return "INSERT OR IGNORE INTO `Dart` (`uid`,`stamp`,`content`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Dart value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.stamp);
        // A null content is stored as SQL NULL instead of a blob.
        if (value.content == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.content);
        }
      }
    };
    this.__deletionAdapterOfDart = new EntityDeletionOrUpdateAdapter<Dart>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by uid alone; the other fields of the passed Dart play no part.
        return "DELETE FROM `Dart` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Dart value) {
        stmt.bindLong(1, value.uid);
      }
    };
  }

  @Override
  public long insert(final Dart dart) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id, or -1 when the insert was ignored.
      long _result = __insertionAdapterOfDart.insertAndReturnId(dart);
      // Marked successful only after the insert returns; an exception skips this, so
      // endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Dart dart) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfDart.handle(dart);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Dart pickOneItem() {
    final String _sql = "SELECT * FROM Dart ORDER BY stamp limit 1";
    // The second argument is the number of bind parameters; here none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final Dart _result;
      // An empty table, or no row for the uid in pickItem, gives null.
      if(_cursor.moveToFirst()) {
        _result = new Dart();
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        _result.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _result.content = _cursor.getBlob(_cursorIndexOfContent);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Releasing returns the statement to Room's pool; it must not be used afterwards.
      _statement.release();
    }
  }

  @Override
  public Dart pickItem(final long uid) {
    final String _sql = "SELECT * FROM Dart where uid=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "stamp");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final Dart _result;
      if(_cursor.moveToFirst()) {
        _result = new Dart();
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        _result.stamp = _cursor.getLong(_cursorIndexOfStamp);
        _result.content = _cursor.getBlob(_cursorIndexOfContent);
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
  public int getSum() {
    final String _sql = "SELECT count(*) FROM Dart";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) yields one row even on an empty table, so 0 is the fallback only for an empty
      // cursor.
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
