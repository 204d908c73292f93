/*
 * Stores and reads the app's local data in a Room database, calling back into the caller through
 * completion handlers. Most functions in LocalStorage take App.context, get the database from
 * ConSerDatabase.getDatabase and launch a coroutine in the caller's scope that does the work
 * through a helper with the same or a similar name; when there is no context they usually call the
 * handler at once with a default. Preferences, permissions, the current employee and the employee
 * to view are each kept as a single record with id 1. The top-level defaults feed both those
 * fallbacks and the column DEFAULTs of the migrations, which build the schema step by step from
 * version 1 to 7.
 */
package com.brideza.consermobile

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object LocalStorage
{
	fun savePreferences(scope: CoroutineScope, preferences: Preferences, completionHandler: () -> Unit)
	{
		if (App.context != null)
		{
			val context: Context = App.context ?: return;
			
			// Forcing id 1 keeps preferences in one fixed record, the same id that MIGRATION_3_4
			// reads with WHERE id = 1.
			preferences.id = 1;
			
			scope.launch {
				savePreferencesBlock(context, preferences, scope, completionHandler);
			}
		}
		else
		{
			completionHandler();
		}
	}
	
	fun getPreferences(scope: CoroutineScope, defaultPreferences: Preferences, completionHandler: (retVal: Preferences) -> Unit)
	{
		var retVal: Preferences = defaultPreferences;
		
		if (App.context != null)
		{
			val context: Context = App.context!!;
			
			val db: ConSerDatabase = ConSerDatabase.getDatabase(context, scope);
			scope.launch {
				// The helper may hand back null when nothing has been stored; the Elvis operator
				// then passes the caller's defaultPreferences to the handler instead.
				getPreferences(scope, db) { completionHandler(it ?: retVal) };
			}
		}
		else
		{
			completionHandler(retVal);
		}
	}
	
	fun updateLastInfoFetchTime(scope: CoroutineScope, completionHandler: () -> Unit)
	{
		// Reads the stored preferences, with App.preferences as the fallback, and hands them to
		// the handler that UpdateLastInfoFetchTime builds from scope and completionHandler.
		getPreferences(scope, App.preferences, UpdateLastInfoFetchTime(scope, completionHandler));
	}

	// Returns true as soon as the save has been launched, not when it has finished, and false only
	// when App.context is null.
	fun saveCurrentEmployee(scope: CoroutineScope, employeeID: String, unassignedEmployeeID: String): Boolean
	{
		val context: Context = App.context ?: return false;
		val currentEmployee: CurrentEmployee = CurrentEmployee(1, employeeID, unassignedEmployeeID);

		scope.launch {
			saveCurrentEmployee(context, scope, currentEmployee);
		}
		
		return true;
	}
	
	fun getCurrentEmployee(scope: CoroutineScope, completionHandler: (retVal: CurrentEmployeeRetVal) -> Unit)
	{
		// This default, flagged false with empty IDs, goes to the handler at once when there is no
		// context and is also passed to the helper.
		val retVal: CurrentEmployeeRetVal = CurrentEmployeeRetVal(false, "", "");
		
		if (App.context != null)
		{
			val context: Context = App.context!!;
			val db = ConSerDatabase.getDatabase(context, scope);
			scope.launch {
				getCurrentEmployee(scope, db, retVal, completionHandler);
			}
		}
		else
		{
			completionHandler(retVal);
		}
	}
	
	fun getWhatEmployeeToView(scope: CoroutineScope, completionHandler: (retVal: ViewEmployeeRetVal) -> Unit)
	{
		// The fallback shows ViewWhatService.assignedToMe with no employee selected.
		val retVal: ViewEmployeeRetVal = ViewEmployeeRetVal(false, ViewWhatService.assignedToMe, "", "");
		
		if (App.context != null)
		{
			val context: Context = App.context!!;
			
			val db = ConSerDatabase.getDatabase(context, scope);
			scope.launch {
				getWhatEmployeeToView(scope, db, retVal, completionHandler);
			}
		}
		else
		{
			completionHandler(retVal);
		}
	}
	
	// Like saveCurrentEmployee, true means only that the write was launched; viewWhat is stored as
	// its value and the record keeps id 1.
	fun saveWhatEmployeeToView(scope: CoroutineScope, viewWhat: ViewWhatService, employeeID: String, employeeDisplayName: String): Boolean
	{
		val context: Context = App.context ?: return false;
		val viewEmployee: ViewEmployee = ViewEmployee(1, viewWhat.value, employeeID, employeeDisplayName);
		
		scope.launch {
			saveWhatEmployeeToViewBlock(context, viewEmployee, viewWhat, employeeID, employeeDisplayName, scope);
		}
		
		return true;
	}
	
	// With no context the update is dropped silently, and no handler is called.
	fun updateEmployeesCache(scope: CoroutineScope, employees: List<AssignableEmployee>)
	{
		val context: Context = App.context ?: return;
		
		scope.launch {
			updateEmployeesCacheBlock(context, scope, employees);
		}
	}
	
	// Builds the query text here and runs it in a coroutine. For example, mobileOnly = true with
	// IDs a and b gives SELECT * FROM AssignableEmployees WHERE is_mobile = 1 AND  _id NOT IN
	// ("a", "b"), and false with an empty list gives the bare SELECT with no WHERE.
	fun getEmployees(scope: CoroutineScope, mobileOnly: Boolean, excludeEmployeeWithIDs: List<String>, completionHandler: (retVal: List<AssignableEmployee>) -> Unit)
	{
		var retVal: List<AssignableEmployee> = listOf();

		var sql: String = "SELECT * FROM AssignableEmployees";

		var whereUsed: Boolean = false;

		if (mobileOnly)
		{
			sql = sql + " WHERE is_mobile = 1";
			whereUsed = true;
		}

		// The clause is added only for a non-empty list, because whereUsed decides whether it
		// joins with AND or begins the WHERE.
		if (excludeEmployeeWithIDs.count() > 0)
		{
			if (whereUsed)
			{
				sql = sql + " AND ";
			}
			else
			{
				sql = sql + " WHERE ";
			}

			sql = sql + " _id NOT IN (";
			var tempSql: String = "";

			for (employeeID: String in excludeEmployeeWithIDs)
			{
				// Double quotes inside a quoted value are escaped by doubling them
				val quotedID: String = employeeID.replace("\"", "\"\"");

				// An empty tempSql marks the first ID, so the commas fall only between IDs.
				if (tempSql.length == 0)
				{
					tempSql = "\"" + quotedID + "\"";
				}
				else
				{
					tempSql = tempSql + ", \"" + quotedID + "\"";
				}
			}

			sql = sql + tempSql + ")";
		}

		if (App.context != null)
		{
			val context: Context = App.context!!;
			
			val db: ConSerDatabase = ConSerDatabase.getDatabase(context, scope);
			scope.launch {
				getEmployees(scope, sql, retVal, db, completionHandler);
			}
		}
		else
		{
			completionHandler(retVal);
		}
	}

	// Every ID goes into one IN list. An empty IDs list produces _id IN (), which SQLite accepts
	// and which matches no rows.
	fun getEmployeesWithEmployeeID(scope: CoroutineScope, IDs: List<String>, completionHandler: (retVal: List<AssignableEmployee>) -> Unit)
	{
		var retVal: List<AssignableEmployee> = listOf();

		var sql: String = "SELECT * FROM AssignableEmployees WHERE _id IN (";

		var tempSql: String = "";

		for (id: String in IDs)
		{
			// Double quotes inside a quoted value are escaped by doubling them
			val quotedID: String = id.replace("\"", "\"\"");

			if (tempSql.length == 0)
			{
				tempSql = "\"" + quotedID + "\"";
			}
			else
			{
				tempSql = tempSql + ", \"" + quotedID + "\"";
			}
		}

		sql = sql + tempSql + ")";

		if (App.context != null)
		{
			val context: Context = App.context!!;
			
			val db: ConSerDatabase = ConSerDatabase.getDatabase(context, scope);
			scope.launch {
				getEmployeesWithEmployeeID(scope, sql, retVal, db, completionHandler);
			}
		}
		else
		{
			completionHandler(retVal);
		}
	}
	
	fun savePosition(scope: CoroutineScope, employeeID: String, longitude: Double, latitude: Double, completionHandler: () -> Unit)
	{
		// Unlike the other functions, this one reads App.applicationContext directly instead of
		// checking App.context.
		val context: Context = App.applicationContext;
		// The timestamp is taken when savePosition is called, not when the coroutine later writes
		// the row.
		val recordedAt: String = ConserDate().getISO8601String();
		
		// The id is 0 here, and the Geolocation table's id column is AUTOINCREMENT (see
		// MIGRATION_2_3).
		val position: GeolocationLocalStorage = GeolocationLocalStorage(0, recordedAt, employeeID, longitude, latitude);

		scope.launch {
			savePositionBlock(scope, context, position, completionHandler);
		}
	}
	
	// count is passed to the helper together with the handler, which receives the positions as an
	// ArrayList.
	fun getPositions(scope: CoroutineScope, count: Int, completionHandler: (retVal: ArrayList<GeolocationLocalStorage>) -> Unit)
	{
		if (App.context != null)
		{
			val context: Context = App.context ?: return;
			
			val db: ConSerDatabase = ConSerDatabase.getDatabase(context, scope);
			
			scope.launch {
				getPositions(db, scope, count, completionHandler);
			}
		}
	}
	
	fun deletePositionObjects(scope: CoroutineScope, positionsToDelete: ArrayList<GeolocationLocalStorage>, completionHandler: () -> Unit)
	{
		if (App.context == null)
		{
			return;
		}
		
		// An empty list skips the database entirely, and the handler is called at once.
		if (positionsToDelete.count() > 0)
		{
			val context: Context = App.context ?: return;
			
			scope.launch {
				// Awaiting the async block makes completionHandler run only after deleteLocations
				// has returned.
				val asyncTask: Deferred<Unit> = scope.async {
					var db: ConSerDatabase = ConSerDatabase.getDatabase(context, scope);
					var geolocationDao: GeolocationDao = db.geolocationDao();
					geolocationDao.deleteLocations(positionsToDelete);
				}

				asyncTask.await();

				completionHandler();
			}
		}
		else
		{
			completionHandler();
		}
	}

	fun savePermissions(scope: CoroutineScope, permissions: Permissions, completionHandler: () -> Unit)
	{
		if (App.context != null)
		{
			val context: Context = App.context ?: return;
			
			// One fixed record, the same as for preferences.
			permissions.id = 1;
			
			scope.launch {
				savePermissions(context, scope, permissions, completionHandler);
			}
		}
		else
		{
			completionHandler();
		}
	}
	
	fun getPermissions(scope: CoroutineScope, defaultPermissions: Permissions, completionHandler: (retVal: Permissions) -> Unit)
	{
		var retVal: Permissions = defaultPermissions;
		
		if (App.context != null)
		{
			val context: Context = App.context!!;
			
			val db: ConSerDatabase = ConSerDatabase.getDatabase(context, scope);
			
			scope.launch {
				getPermissions(scope, db, retVal, completionHandler);
			}
		}
		else
		{
			completionHandler(retVal);
		}
	}
}

/**
 * Fallback preferences used when nothing is stored. Its fields also give the DEFAULT values in
 * MIGRATION_3_4 and MIGRATION_5_6, so rows upgraded by those migrations match a fresh default. The
 * 1980 timestamp predates any real fetch time.
 */
val defaultPreferences = Preferences(
    1,
    eDateFormat.JJMMAAAA.value,
    MapApp.GoogleMap.value,
    ConserDate(1980,1,1).getISO8601String(),
    1,
    UnassignedTimeRange.Day.value
)

/**
 * Fallback permissions: id 1 and four zeros. The Permissions table from MIGRATION_4_5 has four
 * showed_*_rational integer columns.
 */
val defaultPermissions = Permissions(
    1,
    0,
    0,
    0,
    0
)

/**
 * Version 2 adds Preferences with only id, date_format and map_app, in that column order.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("CREATE TABLE IF NOT EXISTS Preferences (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, date_format INTEGER NOT NULL, map_app INTEGER NOT NULL)")
    }
}

/**
 * Geolocation rows get their own AUTOINCREMENT ids, so many positions can be stored, unlike the
 * single-record tables.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("CREATE TABLE IF NOT EXISTS Geolocation (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, timestamp VARCHAR(50) NOT NULL, employee_id VARCHAR(50) NOT NULL, longitude REAL NOT NULL, latitude REAL NOT NULL)")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {

        // Stored date format and map app; read but not used further
        var dateFormatID = defaultPreferences.dateFormat
        var mapAppID = defaultPreferences.mapApp

        // The indexes 1 and 2 rely on the column order from MIGRATION_1_2: id, date_format,
        // map_app.
        var cursor = database.query("SELECT * FROM Preferences WHERE id = 1")
        if(cursor.getCount() > 0){
            cursor.moveToFirst()
            dateFormatID = cursor.getInt(1)
            mapAppID = cursor.getInt(2)
        }
        cursor.close()

        // ------------------------------------------------------------
        // ALTER Preferences table
        // ------------------------------------------------------------

        database.execSQL("ALTER TABLE Preferences ADD COLUMN last_info_fetch_timestamp VARCHAR(50) NOT NULL DEFAULT \"${defaultPreferences.lastInfoFetchTimestamp}\"")
        // SQLite only allows ADD COLUMN with NOT NULL when a non-null DEFAULT is given, so
        // existing rows take the last fetch timestamp and the mobile-only flag from
        // defaultPreferences.
        database.execSQL("ALTER TABLE Preferences ADD COLUMN view_mobile_user_only INTEGER NOT NULL DEFAULT ${defaultPreferences.viewMobileUserOnly}")

        // ------------------------------------------------------------
        // CREATE AssignableEmployees table
        // ------------------------------------------------------------

        database.execSQL("CREATE TABLE IF NOT EXISTS AssignableEmployees (_id VARCHAR(50) PRIMARY KEY NOT NULL, name VARCHAR(150) NOT NULL, is_mobile INTEGER NOT NULL)")

        // ------------------------------------------------------------
        // CREATE ViewEmployee table
        // ------------------------------------------------------------

        database.execSQL("CREATE TABLE IF NOT EXISTS ViewEmployee (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, view_what_service INTEGER NOT NULL, employee_id VARCHAR(50) NOT NULL, employee_display_name VARCHAR(50) NOT NULL)")
    }
}

/**
 * Version 5 adds only the Permissions table; nothing in it is filled in here, so reads fall back
 * to defaultPermissions until a save.
 */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {

        // ------------------------------------------------------------
        // CREATE PERMISSIONS TABLE
        // ------------------------------------------------------------
        database.execSQL("CREATE TABLE IF NOT EXISTS Permissions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, showed_phone_rational INTEGER NOT NULL, showed_location_rational INTEGER NOT NULL, showed_camera_rational INTEGER NOT NULL, showed_storage_rational INTEGER NOT NULL)")
    }
}

/**
 * As in MIGRATION_3_4, the NOT NULL column needs a DEFAULT, and existing rows take
 * viewUnassignedTimeRange from defaultPreferences.
 */
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {

        // ------------------------------------------------------------
        // ALTER Preferences table
        // ------------------------------------------------------------
        database.execSQL("ALTER TABLE Preferences ADD COLUMN unassigned_time_range INTEGER NOT NULL DEFAULT ${defaultPreferences.viewUnassignedTimeRange}")
    }
}

val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(database: SupportSQLiteDatabase) {

        // ------------------------------------------------------------
        // ALTER AssignableEmployees table
        // ------------------------------------------------------------
        database.execSQL("ALTER TABLE AssignableEmployees ADD COLUMN user_name VARCHAR(150) NOT NULL DEFAULT ''")
        // Both new text columns default to the empty string for employees already cached. After
        // both are added, ConSerDatabase.migrationHasRun is set, and it is set only when the step
        // from 6 to 7 actually runs.
        database.execSQL("ALTER TABLE AssignableEmployees ADD COLUMN user_object_id VARCHAR(50) NOT NULL DEFAULT ''")

        // ------------------------------------------------------------
        // Set migration has run
        // ------------------------------------------------------------
        ConSerDatabase.migrationHasRun = true
    }
}
