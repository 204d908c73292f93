package com.brideza.consermobile;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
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
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Data access for the Geolocation table (stored positions). Writes are suspending and run in their
 * own transaction; reads are blocking and return fully built lists.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GeolocationDao_Impl implements GeolocationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfGeolocationLocalStorage;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfGeolocationLocalStorage;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public GeolocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGeolocationLocalStorage = new EntityInsertionAdapter<GeolocationLocalStorage>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next id.
        return "INSERT OR IGNORE INTO `Geolocation`(`id`,`timestamp`,`employee_id`,`longitude`,`latitude`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GeolocationLocalStorage value) {
        stmt.bindLong(1, value.getId());
        if (value.getTimestamp() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTimestamp());
        }
        if (value.getEmployee_id() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmployee_id());
        }
        stmt.bindDouble(4, value.getLongitude());
        stmt.bindDouble(5, value.getLatitude());
      }
    };
    this.__deletionAdapterOfGeolocationLocalStorage = new EntityDeletionOrUpdateAdapter<GeolocationLocalStorage>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Geolocation` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GeolocationLocalStorage value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM geolocation";
      }
    };
  }

  @Override
  public Object insert(final GeolocationLocalStorage geoLocation, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfGeolocationLocalStorage.insert(geoLocation);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteLocations(final ArrayList<GeolocationLocalStorage> locations, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // All rows of the list go in one transaction, matched by primary key.
        __db.beginTransaction();
        try {
          __deletionAdapterOfGeolocationLocalStorage.handleMultiple(locations);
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
  public List<GeolocationLocalStorage> getGeolocations(final int count) {
    final String _sql = "SELECT * FROM geolocation LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, count);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfEmployeeId = CursorUtil.getColumnIndexOrThrow(_cursor, "employee_id");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final List<GeolocationLocalStorage> _result = new ArrayList<GeolocationLocalStorage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GeolocationLocalStorage _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpTimestamp;
        _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
        final String _tmpEmployee_id;
        _tmpEmployee_id = _cursor.getString(_cursorIndexOfEmployeeId);
        final double _tmpLongitude;
        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
        final double _tmpLatitude;
        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item = new GeolocationLocalStorage(_tmpId,_tmpTimestamp,_tmpEmployee_id,_tmpLongitude,_tmpLatitude);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
