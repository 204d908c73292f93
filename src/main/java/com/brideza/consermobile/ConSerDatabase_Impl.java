/*
 * Defines the SQLite schema for six tables at version 7 and the open helper that creates, opens
 * and migrates it. After a migration it checks every table against the expected columns and throws
 * if they differ. It also sets up the invalidation tracker that watches those six tables for
 * changes. clearAllTables empties all data but keeps the schema. One DAO of each type is created
 * lazily and shared across threads.
 */
package com.brideza.consermobile;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ConSerDatabase_Impl extends ConSerDatabase {
  // Volatile, so a DAO assigned inside the synchronized block is seen fully built by threads that
  // read the field without locking. The same holds for the five fields below.
  private volatile PreferencesDao _preferencesDao;

  private volatile CurrentEmployeeDao _currentEmployeeDao;

  private volatile AssignableEmployeeDao _assignableEmployeeDao;

  private volatile GeolocationDao _geolocationDao;

  private volatile ViewEmployeeDao _viewEmployeeDao;

  private volatile PermissionsDao _permissionsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 7 is the schema version. Any change to a table here must also change createAllTables,
    // validateMigration and the version together.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Preferences` (`id` INTEGER NOT NULL, `date_format` INTEGER NOT NULL, `map_app` INTEGER NOT NULL, `last_info_fetch_timestamp` TEXT NOT NULL, `view_mobile_user_only` INTEGER NOT NULL, `unassigned_time_range` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Employees` (`id` INTEGER NOT NULL, `employeeID` TEXT NOT NULL, `unassignedEmployeeID` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AssignableEmployees` (`_id` TEXT NOT NULL, `name` TEXT NOT NULL, `is_mobile` INTEGER NOT NULL, `user_name` TEXT NOT NULL, `user_object_id` TEXT NOT NULL, PRIMARY KEY(`_id`))");
        // Geolocation and ViewEmployee get their ids from AUTOINCREMENT. The other tables expect
        // the caller to supply the primary key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Geolocation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` TEXT NOT NULL, `employee_id` TEXT NOT NULL, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ViewEmployee` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `view_what_service` INTEGER NOT NULL, `employee_id` TEXT NOT NULL, `employee_display_name` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Permissions` (`id` INTEGER NOT NULL, `showed_phone_rational` INTEGER NOT NULL, `showed_location_rational` INTEGER NOT NULL, `showed_camera_rational` INTEGER NOT NULL, `showed_storage_rational` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 of room_master_table stores the schema hash. It matches the first hash passed to
        // RoomOpenHelper, which compares the two when the database opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a5f8b34d770fd555a1dcc8253920a4bf')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // room_master_table is not dropped here; only the six entity tables are.
        _db.execSQL("DROP TABLE IF EXISTS `Preferences`");
        _db.execSQL("DROP TABLE IF EXISTS `Employees`");
        _db.execSQL("DROP TABLE IF EXISTS `AssignableEmployees`");
        _db.execSQL("DROP TABLE IF EXISTS `Geolocation`");
        _db.execSQL("DROP TABLE IF EXISTS `ViewEmployee`");
        _db.execSQL("DROP TABLE IF EXISTS `Permissions`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Registered callbacks run in list order; a null list means none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database handle and invalidation tracker are set up before any callback's onOpen, so
        // callbacks see a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Each TableInfo.Column lists name, type, NOT NULL flag and position in the primary key,
      // where 0 means not part of the key. The expected table is compared with what TableInfo.read
      // finds on disk.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsPreferences = new HashMap<String, TableInfo.Column>(6);
        _columnsPreferences.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPreferences.put("date_format", new TableInfo.Column("date_format", "INTEGER", true, 0));
        _columnsPreferences.put("map_app", new TableInfo.Column("map_app", "INTEGER", true, 0));
        _columnsPreferences.put("last_info_fetch_timestamp", new TableInfo.Column("last_info_fetch_timestamp", "TEXT", true, 0));
        _columnsPreferences.put("view_mobile_user_only", new TableInfo.Column("view_mobile_user_only", "INTEGER", true, 0));
        _columnsPreferences.put("unassigned_time_range", new TableInfo.Column("unassigned_time_range", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPreferences = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPreferences = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPreferences = new TableInfo("Preferences", _columnsPreferences, _foreignKeysPreferences, _indicesPreferences);
        final TableInfo _existingPreferences = TableInfo.read(_db, "Preferences");
        // Any difference throws. For example, a migration that left Preferences without
        // unassigned_time_range stops the open with both descriptions in the message.
        if (! _infoPreferences.equals(_existingPreferences)) {
          throw new IllegalStateException("Migration didn't properly handle Preferences(com.brideza.consermobile.Preferences).\n"
                  + " Expected:\n" + _infoPreferences + "\n"
                  + " Found:\n" + _existingPreferences);
        }
        final HashMap<String, TableInfo.Column> _columnsEmployees = new HashMap<String, TableInfo.Column>(3);
        _columnsEmployees.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEmployees.put("employeeID", new TableInfo.Column("employeeID", "TEXT", true, 0));
        _columnsEmployees.put("unassignedEmployeeID", new TableInfo.Column("unassignedEmployeeID", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEmployees = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEmployees = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEmployees = new TableInfo("Employees", _columnsEmployees, _foreignKeysEmployees, _indicesEmployees);
        final TableInfo _existingEmployees = TableInfo.read(_db, "Employees");
        if (! _infoEmployees.equals(_existingEmployees)) {
          throw new IllegalStateException("Migration didn't properly handle Employees(com.brideza.consermobile.CurrentEmployee).\n"
                  + " Expected:\n" + _infoEmployees + "\n"
                  + " Found:\n" + _existingEmployees);
        }
        final HashMap<String, TableInfo.Column> _columnsAssignableEmployees = new HashMap<String, TableInfo.Column>(5);
        // The primary key here is the text _id, unlike the integer ids of the other tables.
        _columnsAssignableEmployees.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
        _columnsAssignableEmployees.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsAssignableEmployees.put("is_mobile", new TableInfo.Column("is_mobile", "INTEGER", true, 0));
        _columnsAssignableEmployees.put("user_name", new TableInfo.Column("user_name", "TEXT", true, 0));
        _columnsAssignableEmployees.put("user_object_id", new TableInfo.Column("user_object_id", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAssignableEmployees = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAssignableEmployees = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAssignableEmployees = new TableInfo("AssignableEmployees", _columnsAssignableEmployees, _foreignKeysAssignableEmployees, _indicesAssignableEmployees);
        final TableInfo _existingAssignableEmployees = TableInfo.read(_db, "AssignableEmployees");
        if (! _infoAssignableEmployees.equals(_existingAssignableEmployees)) {
          throw new IllegalStateException("Migration didn't properly handle AssignableEmployees(com.brideza.consermobile.AssignableEmployee).\n"
                  + " Expected:\n" + _infoAssignableEmployees + "\n"
                  + " Found:\n" + _existingAssignableEmployees);
        }
        final HashMap<String, TableInfo.Column> _columnsGeolocation = new HashMap<String, TableInfo.Column>(5);
        // Geolocation's id is listed only as a non-null integer key; AUTOINCREMENT is not part of
        // what is compared.
        _columnsGeolocation.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsGeolocation.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0));
        _columnsGeolocation.put("employee_id", new TableInfo.Column("employee_id", "TEXT", true, 0));
        _columnsGeolocation.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0));
        _columnsGeolocation.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGeolocation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGeolocation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGeolocation = new TableInfo("Geolocation", _columnsGeolocation, _foreignKeysGeolocation, _indicesGeolocation);
        final TableInfo _existingGeolocation = TableInfo.read(_db, "Geolocation");
        if (! _infoGeolocation.equals(_existingGeolocation)) {
          throw new IllegalStateException("Migration didn't properly handle Geolocation(com.brideza.consermobile.GeolocationLocalStorage).\n"
                  + " Expected:\n" + _infoGeolocation + "\n"
                  + " Found:\n" + _existingGeolocation);
        }
        final HashMap<String, TableInfo.Column> _columnsViewEmployee = new HashMap<String, TableInfo.Column>(4);
        _columnsViewEmployee.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsViewEmployee.put("view_what_service", new TableInfo.Column("view_what_service", "INTEGER", true, 0));
        _columnsViewEmployee.put("employee_id", new TableInfo.Column("employee_id", "TEXT", true, 0));
        _columnsViewEmployee.put("employee_display_name", new TableInfo.Column("employee_display_name", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysViewEmployee = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesViewEmployee = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoViewEmployee = new TableInfo("ViewEmployee", _columnsViewEmployee, _foreignKeysViewEmployee, _indicesViewEmployee);
        final TableInfo _existingViewEmployee = TableInfo.read(_db, "ViewEmployee");
        if (! _infoViewEmployee.equals(_existingViewEmployee)) {
          throw new IllegalStateException("Migration didn't properly handle ViewEmployee(com.brideza.consermobile.ViewEmployee).\n"
                  + " Expected:\n" + _infoViewEmployee + "\n"
                  + " Found:\n" + _existingViewEmployee);
        }
        // Permissions holds one integer flag per rationale kind, all NOT NULL, keyed by an
        // explicit id.
        final HashMap<String, TableInfo.Column> _columnsPermissions = new HashMap<String, TableInfo.Column>(5);
        _columnsPermissions.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsPermissions.put("showed_phone_rational", new TableInfo.Column("showed_phone_rational", "INTEGER", true, 0));
        _columnsPermissions.put("showed_location_rational", new TableInfo.Column("showed_location_rational", "INTEGER", true, 0));
        _columnsPermissions.put("showed_camera_rational", new TableInfo.Column("showed_camera_rational", "INTEGER", true, 0));
        _columnsPermissions.put("showed_storage_rational", new TableInfo.Column("showed_storage_rational", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPermissions = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPermissions = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPermissions = new TableInfo("Permissions", _columnsPermissions, _foreignKeysPermissions, _indicesPermissions);
        final TableInfo _existingPermissions = TableInfo.read(_db, "Permissions");
        if (! _infoPermissions.equals(_existingPermissions)) {
          throw new IllegalStateException("Migration didn't properly handle Permissions(com.brideza.consermobile.Permissions).\n"
                  + " Expected:\n" + _infoPermissions + "\n"
                  + " Found:\n" + _existingPermissions);
        }
      }
    }, "a5f8b34d770fd555a1dcc8253920a4bf", "2dca841a83af62672f86784c5c46e9e8");
    // The open helper uses the configured name. On Android a null name gives an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no table here has a shadow table and no view is declared.
    // Observers can therefore watch only the six names passed below.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Preferences","Employees","AssignableEmployees","Geolocation","ViewEmployee","Permissions");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the deletes and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes share one transaction, so either every table is emptied or, on failure,
      // none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Preferences`");
      _db.execSQL("DELETE FROM `Employees`");
      _db.execSQL("DELETE FROM `AssignableEmployees`");
      _db.execSQL("DELETE FROM `Geolocation`");
      _db.execSQL("DELETE FROM `ViewEmployee`");
      _db.execSQL("DELETE FROM `Permissions`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The full checkpoint moves WAL contents into the main file before VACUUM rebuilds it. The
      // cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If this call was nested in an outer
      // transaction, endTransaction leaves one open and the step is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Double-checked locking. The first null check avoids locking once the DAO exists, and the
  // second, inside the lock, stops two racing threads from each creating one. The other getters
  // follow the same pattern.
  @Override
  public PreferencesDao preferencesDao() {
    if (_preferencesDao != null) {
      return _preferencesDao;
    } else {
      synchronized(this) {
        if(_preferencesDao == null) {
          _preferencesDao = new PreferencesDao_Impl(this);
        }
        return _preferencesDao;
      }
    }
  }

  @Override
  public CurrentEmployeeDao currentEmployeeDao() {
    if (_currentEmployeeDao != null) {
      return _currentEmployeeDao;
    } else {
      synchronized(this) {
        if(_currentEmployeeDao == null) {
          _currentEmployeeDao = new CurrentEmployeeDao_Impl(this);
        }
        return _currentEmployeeDao;
      }
    }
  }

  @Override
  public AssignableEmployeeDao assignableEmployeeDao() {
    if (_assignableEmployeeDao != null) {
      return _assignableEmployeeDao;
    } else {
      // Every getter locks the same object, so creating one DAO briefly blocks creation of the
      // others but never of a DAO already made.
      synchronized(this) {
        if(_assignableEmployeeDao == null) {
          _assignableEmployeeDao = new AssignableEmployeeDao_Impl(this);
        }
        return _assignableEmployeeDao;
      }
    }
  }

  @Override
  public GeolocationDao geolocationDao() {
    if (_geolocationDao != null) {
      return _geolocationDao;
    } else {
      synchronized(this) {
        if(_geolocationDao == null) {
          _geolocationDao = new GeolocationDao_Impl(this);
        }
        return _geolocationDao;
      }
    }
  }

  @Override
  public ViewEmployeeDao viewEmployeeDao() {
    if (_viewEmployeeDao != null) {
      return _viewEmployeeDao;
    } else {
      synchronized(this) {
        if(_viewEmployeeDao == null) {
          _viewEmployeeDao = new ViewEmployeeDao_Impl(this);
        }
        return _viewEmployeeDao;
      }
    }
  }

  // Like the other DAOs, the permissions DAO holds this database and so stays valid only while it
  // is open.
  @Override
  public PermissionsDao permissionsDao() {
    if (_permissionsDao != null) {
      return _permissionsDao;
    } else {
      synchronized(this) {
        if(_permissionsDao == null) {
          _permissionsDao = new PermissionsDao_Impl(this);
        }
        return _permissionsDao;
      }
    }
  }
}
