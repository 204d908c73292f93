package com.brideza.consermobile;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Data access for the Employees table (the current employee). Writes are suspending and run in
 * their own transaction; reads are blocking and return fully built lists.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CurrentEmployeeDao_Impl implements CurrentEmployeeDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCurrentEmployee;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CurrentEmployeeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCurrentEmployee = new EntityInsertionAdapter<CurrentEmployee>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Employees`(`id`,`employeeID`,`unassignedEmployeeID`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CurrentEmployee value) {
        stmt.bindLong(1, value.getId());
        if (value.getEmployeeID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEmployeeID());
        }
        if (value.getUnassignedEmployeeID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUnassignedEmployeeID());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Employees";
      }
    };
  }

  @Override
  public Object insert(final CurrentEmployee currentEmployee, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfCurrentEmployee.insert(currentEmployee);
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
  public List<CurrentEmployee> getCurrentEmployee() {
    final String _sql = "SELECT * from Employees";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEmployeeID = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeID");
      final int _cursorIndexOfUnassignedEmployeeID = CursorUtil.getColumnIndexOrThrow(_cursor, "unassignedEmployeeID");
      final List<CurrentEmployee> _result = new ArrayList<CurrentEmployee>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CurrentEmployee _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpEmployeeID;
        _tmpEmployeeID = _cursor.getString(_cursorIndexOfEmployeeID);
        final String _tmpUnassignedEmployeeID;
        _tmpUnassignedEmployeeID = _cursor.getString(_cursorIndexOfUnassignedEmployeeID);
        _item = new CurrentEmployee(_tmpId,_tmpEmployeeID,_tmpUnassignedEmployeeID);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
