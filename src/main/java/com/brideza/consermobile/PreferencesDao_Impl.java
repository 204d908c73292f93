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
 * Data access for the Preferences table. Writes are suspending and run in their own transaction;
 * reads are blocking and return fully built lists.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PreferencesDao_Impl implements PreferencesDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPreferences;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PreferencesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPreferences = new EntityInsertionAdapter<Preferences>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites the single row stored under the fixed id.
        return "INSERT OR REPLACE INTO `Preferences`(`id`,`date_format`,`map_app`,`last_info_fetch_timestamp`,`view_mobile_user_only`,`unassigned_time_range`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Preferences value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getDateFormat());
        stmt.bindLong(3, value.getMapApp());
        if (value.getLastInfoFetchTimestamp() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getLastInfoFetchTimestamp());
        }
        stmt.bindLong(5, value.getViewMobileUserOnly());
        stmt.bindLong(6, value.getViewUnassignedTimeRange());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Preferences";
      }
    };
  }

  @Override
  public Object insert(final Preferences preferences, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPreferences.insert(preferences);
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
  public List<Preferences> getPreferences() {
    final String _sql = "SELECT * FROM Preferences LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDateFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "date_format");
      final int _cursorIndexOfMapApp = CursorUtil.getColumnIndexOrThrow(_cursor, "map_app");
      final int _cursorIndexOfLastInfoFetchTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_info_fetch_timestamp");
      final int _cursorIndexOfViewMobileUserOnly = CursorUtil.getColumnIndexOrThrow(_cursor, "view_mobile_user_only");
      final int _cursorIndexOfViewUnassignedTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "unassigned_time_range");
      final List<Preferences> _result = new ArrayList<Preferences>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Preferences _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpDateFormat;
        _tmpDateFormat = _cursor.getInt(_cursorIndexOfDateFormat);
        final int _tmpMapApp;
        _tmpMapApp = _cursor.getInt(_cursorIndexOfMapApp);
        final String _tmpLastInfoFetchTimestamp;
        _tmpLastInfoFetchTimestamp = _cursor.getString(_cursorIndexOfLastInfoFetchTimestamp);
        final int _tmpViewMobileUserOnly;
        _tmpViewMobileUserOnly = _cursor.getInt(_cursorIndexOfViewMobileUserOnly);
        final int _tmpViewUnassignedTimeRange;
        _tmpViewUnassignedTimeRange = _cursor.getInt(_cursorIndexOfViewUnassignedTimeRange);
        _item = new Preferences(_tmpId,_tmpDateFormat,_tmpMapApp,_tmpLastInfoFetchTimestamp,_tmpViewMobileUserOnly,_tmpViewUnassignedTimeRange);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
