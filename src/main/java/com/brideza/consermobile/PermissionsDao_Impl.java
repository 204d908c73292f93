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
 * Data access for the Permissions table. Writes are suspending and run in their own transaction;
 * reads are blocking and return fully built lists.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PermissionsDao_Impl implements PermissionsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPermissions;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PermissionsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPermissions = new EntityInsertionAdapter<Permissions>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites the single row stored under the fixed id.
        return "INSERT OR REPLACE INTO `Permissions`(`id`,`showed_phone_rational`,`showed_location_rational`,`showed_camera_rational`,`showed_storage_rational`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Permissions value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getShowedPhoneRational());
        stmt.bindLong(3, value.getShowedLocationRational());
        stmt.bindLong(4, value.getShowedCameraRational());
        stmt.bindLong(5, value.getShowedStorageRational());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Permissions";
      }
    };
  }

  @Override
  public Object insert(final Permissions permissions, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfPermissions.insert(permissions);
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
  public List<Permissions> getPermissions() {
    final String _sql = "SELECT * FROM Permissions";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfShowedPhoneRational = CursorUtil.getColumnIndexOrThrow(_cursor, "showed_phone_rational");
      final int _cursorIndexOfShowedLocationRational = CursorUtil.getColumnIndexOrThrow(_cursor, "showed_location_rational");
      final int _cursorIndexOfShowedCameraRational = CursorUtil.getColumnIndexOrThrow(_cursor, "showed_camera_rational");
      final int _cursorIndexOfShowedStorageRational = CursorUtil.getColumnIndexOrThrow(_cursor, "showed_storage_rational");
      final List<Permissions> _result = new ArrayList<Permissions>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Permissions _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpShowedPhoneRational;
        _tmpShowedPhoneRational = _cursor.getInt(_cursorIndexOfShowedPhoneRational);
        final int _tmpShowedLocationRational;
        _tmpShowedLocationRational = _cursor.getInt(_cursorIndexOfShowedLocationRational);
        final int _tmpShowedCameraRational;
        _tmpShowedCameraRational = _cursor.getInt(_cursorIndexOfShowedCameraRational);
        final int _tmpShowedStorageRational;
        _tmpShowedStorageRational = _cursor.getInt(_cursorIndexOfShowedStorageRational);
        _item = new Permissions(_tmpId,_tmpShowedPhoneRational,_tmpShowedLocationRational,_tmpShowedCameraRational,_tmpShowedStorageRational);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
