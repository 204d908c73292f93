/*
 * Reads and writes rows of the AssignableEmployees table. insert and deleteAll are suspend-style
 * calls: each wraps its SQL in a transaction run through CoroutinesRoom.execute and completes the
 * given continuation with Unit. getEmployees and getEmployeesViaQuery block the calling thread and
 * build AssignableEmployee objects from a cursor. The fixed query requires every column to be
 * present. The caller-supplied query tolerates missing columns through the private cursor
 * converter. The insert adapter and the delete statement are built once in the constructor and
 * reused for every call.
 */
package com.brideza.consermobile;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AssignableEmployeeDao_Impl implements AssignableEmployeeDao {
  private final RoomDatabase __db;

  // Compiles the INSERT once. Each call binds one entity's five getters to the placeholders, in
  // the same order as the column list.
  private final EntityInsertionAdapter __insertionAdapterOfAssignableEmployee;

  // Shared compiled DELETE. Callers must acquire it and then release it, so that concurrent
  // callers get separate statements.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AssignableEmployeeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAssignableEmployee = new EntityInsertionAdapter<AssignableEmployee>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row with an existing _id overwrite the old row instead of failing on
        // the primary key.
        return "INSERT OR REPLACE INTO `AssignableEmployees`(`_id`,`name`,`is_mobile`,`user_name`,`user_object_id`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AssignableEmployee value) {
        // A null getter binds SQL NULL. The table declares every column NOT NULL, so SQLite
        // rejects such a row and the insert throws.
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.get_id());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // isMobile is a primitive int, so it needs no null branch; the flag is stored as an
        // INTEGER.
        stmt.bindLong(3, value.isMobile());
        if (value.getUserName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserName());
        }
        if (value.getUserObjectID() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUserObjectID());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM AssignableEmployees";
      }
    };
  }

  @Override
  public Object insert(final AssignableEmployee employee, final Continuation<? super Unit> continuation) {
    // The true flag asks Room to run the callable in a transaction on its own executor, so callers
    // suspend instead of blocking.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAssignableEmployee.insert(employee);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the transaction and released only after endTransaction,
        // so it stays in use until the delete has committed or rolled back.
        SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public List<AssignableEmployee> getEmployees() {
    // COLLATE NOCASE makes the sort ignore case, so "bob" comes before "Carl".
    final String _sql = "SELECT * FROM AssignableEmployees ORDER BY user_name COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // getColumnIndexOrThrow below throws IllegalArgumentException if the table lacks one of the
    // five columns. The cursor and statement are still freed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfIsMobile = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mobile");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfUserObjectID = CursorUtil.getColumnIndexOrThrow(_cursor, "user_object_id");
      // Sized to the row count so the list does not grow while it is filled; an empty table yields
      // an empty list.
      final List<AssignableEmployee> _result = new ArrayList<AssignableEmployee>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AssignableEmployee _item;
        final String _tmp_id;
        _tmp_id = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final int _tmpIsMobile;
        _tmpIsMobile = _cursor.getInt(_cursorIndexOfIsMobile);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        final String _tmpUserObjectID;
        _tmpUserObjectID = _cursor.getString(_cursorIndexOfUserObjectID);
        _item = new AssignableEmployee(_tmp_id,_tmpName,_tmpIsMobile,_tmpUserName,_tmpUserObjectID);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The caller owns the query object, so only the cursor is closed here.
  @Override
  public List<AssignableEmployee> getEmployeesViaQuery(final SupportSQLiteQuery query) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, query, false);
    try {
      final List<AssignableEmployee> _result = new ArrayList<AssignableEmployee>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AssignableEmployee _item = __entityCursorConverter_comBridezaConsermobileAssignableEmployee(_cursor);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  private AssignableEmployee __entityCursorConverter_comBridezaConsermobileAssignableEmployee(
      final Cursor cursor) {
    // Indexes are looked up for every row. A column absent from an arbitrary query gives -1
    // instead of an exception.
    final int _cursorIndexOfId = cursor.getColumnIndex("_id");
    final int _cursorIndexOfName = cursor.getColumnIndex("name");
    final int _cursorIndexOfIsMobile = cursor.getColumnIndex("is_mobile");
    final int _cursorIndexOfUserName = cursor.getColumnIndex("user_name");
    final int _cursorIndexOfUserObjectID = cursor.getColumnIndex("user_object_id");
    final String _id;
    if (_cursorIndexOfId == -1) {
      _id = null;
    } else {
      _id = cursor.getString(_cursorIndexOfId);
    }
    final String _name;
    if (_cursorIndexOfName == -1) {
      _name = null;
    } else {
      _name = cursor.getString(_cursorIndexOfName);
    }
    final int _isMobile;
    // A missing is_mobile column becomes 0 and missing text columns become null. For example,
    // "SELECT _id, name FROM AssignableEmployees" yields items with a null userName and isMobile
    // 0.
    if (_cursorIndexOfIsMobile == -1) {
      _isMobile = 0;
    } else {
      _isMobile = cursor.getInt(_cursorIndexOfIsMobile);
    }
    final String _userName;
    if (_cursorIndexOfUserName == -1) {
      _userName = null;
    } else {
      _userName = cursor.getString(_cursorIndexOfUserName);
    }
    final String _userObjectID;
    if (_cursorIndexOfUserObjectID == -1) {
      _userObjectID = null;
    } else {
      _userObjectID = cursor.getString(_cursorIndexOfUserObjectID);
    }
    final AssignableEmployee _entity = new AssignableEmployee(_id,_name,_isMobile,_userName,_userObjectID);
    return _entity;
  }
}
