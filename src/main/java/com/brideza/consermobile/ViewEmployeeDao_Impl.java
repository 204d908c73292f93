/*
 * Maps ViewEmployee rows to and from the ViewEmployee table through one RoomDatabase handle. The
 * constructor builds a single insertion adapter that every insert reuses. insert runs that adapter
 * inside a transaction via CoroutinesRoom. getWhatEmployeeView queries on the calling thread and
 * copies each cursor row into a new ViewEmployee.
 */
package com.brideza.consermobile;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Data access for the ViewEmployee table. Writes are suspending and run in their own transaction;
 * reads are blocking and return fully built lists.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ViewEmployeeDao_Impl implements ViewEmployeeDao {
  private final RoomDatabase __db;

  // One adapter serves every insert, so the placeholder order in createQuery and the bind
  // positions must stay in step.
  private final EntityInsertionAdapter __insertionAdapterOfViewEmployee;

  public ViewEmployeeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfViewEmployee = new EntityInsertionAdapter<ViewEmployee>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next id; OR REPLACE overwrites
        // the row stored under a given id.
        return "INSERT OR REPLACE INTO `ViewEmployee`(`id`,`view_what_service`,`employee_id`,`employee_display_name`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ViewEmployee value) {
        // Positions 1 to 4 follow the column order in createQuery; an id of 0 bound here becomes
        // NULL through nullif.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getViewWhatService());
        // A null employee ID or display name is stored as SQL NULL through bindNull rather than
        // passed to bindString.
        if (value.getEmployeeID() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmployeeID());
        }
        if (value.getEmployeeDisplayName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEmployeeDisplayName());
        }
      }
    };
  }

  @Override
  public Object insert(final ViewEmployee viewEmployee, final Continuation<? super Unit> continuation) {
    // The true flag asks CoroutinesRoom to run the callable as a transaction, and the result
    // reaches the caller through the continuation.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfViewEmployee.insert(viewEmployee);
          // If insert throws, this line is skipped, so endTransaction rolls the write back and the
          // table is left unchanged.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public List<ViewEmployee> getWhatEmployeeView() {
    final String _sql = "SELECT * FROM ViewEmployee";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Guards against running this blocking read inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Column lookups throw when a column is missing, so a schema mismatch fails here instead of
      // yielding wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfViewWhatService = CursorUtil.getColumnIndexOrThrow(_cursor, "view_what_service");
      final int _cursorIndexOfEmployeeID = CursorUtil.getColumnIndexOrThrow(_cursor, "employee_id");
      final int _cursorIndexOfEmployeeDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "employee_display_name");
      // The list is presized to the row count; an empty table returns an empty list.
      final List<ViewEmployee> _result = new ArrayList<ViewEmployee>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ViewEmployee _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpViewWhatService;
        _tmpViewWhatService = _cursor.getInt(_cursorIndexOfViewWhatService);
        final String _tmpEmployeeID;
        _tmpEmployeeID = _cursor.getString(_cursorIndexOfEmployeeID);
        final String _tmpEmployeeDisplayName;
        _tmpEmployeeDisplayName = _cursor.getString(_cursorIndexOfEmployeeDisplayName);
        _item = new ViewEmployee(_tmpId,_tmpViewWhatService,_tmpEmployeeID,_tmpEmployeeDisplayName);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if mapping throws, so the cursor is always closed and the query object released.
      _cursor.close();
      _statement.release();
    }
  }
}
