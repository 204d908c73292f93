package com.brideza.consermobile

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

object LocalStorage
{
	// Every save is stored under id 1. Without a context the write is skipped and the handler is
	// still called, at once.
	fun savePreferences(scope: CoroutineScope, preferences: Preferences, completionHandler: () -> Unit)
	{
		if (App.context != null)
		{
			val context: Context = App.context ?: return;
			
			// This mutates the caller's object, so its id is 1 after the call.
			preferences.id = 1;
			
			scope.launch {
				savePreferencesTask(context, preferences, preferences, scope, completionHandler);
			}
		}
		else
		{
			completionHandler();
		}
	}
	
	// Without a context the handler gets defaultPreferences at once, on the calling thread.
	fun getPreferences(scope: CoroutineScope, defaultPreferences: Preferences, completionHandler: (retVal: Preferences) -> Unit)
	{
		var retVal: Preferences = defaultPreferences;
		
		if (App.context != null)
		{
			val context: Context = App.context!!;
			
			val db: ConSerDatabase = ConSerDatabase.getDatabase(context, scope);
			scope.launch {
				getPreferencesTask(scope, db, retVal, completionHandler);
			}
		}
		else
		{
			completionHandler(retVal);
		}
	}
	
	fun updateLastInfoFetchTime(scope: CoroutineScope, completionHandler: () -> Unit)
	{
		// App.preferences is the fallback used when no stored preferences can be read.
		getPreferences(scope, App.preferences, updateLastInfoFetchTimeHandler(scope, completionHandler));
	}

	// A false result only means there was no context. True means the write was launched, not that
	// it finished.
	fun saveCurrentEmployee(scope: CoroutineScope, employeeID: String, unassignedEmployeeID: String): Boolean
	{
		val context: Context = App.context ?: return false;
		// Id is always 1.
		val currentEmployee: CurrentEmployee = CurrentEmployee(1, employeeID, unassignedEmployeeID);

		scope.launch {
			saveCurrentEmployeeTask(context, currentEmployee, employeeID, unassignedEmployeeID, scope);
		}
		
		return true;
	}
	
	fun getCurrentEmployee(scope: CoroutineScope, completionHandler: (retVal: CurrentEmployeeRetVal) -> Unit)
	{
		val retVal: CurrentEmployeeRetVal = CurrentEmployeeRetVal(false, "", "");
		
		if (App.context != null)
		{
			val context: Context = App.context!!;
			val db = ConSerDatabase.getDatabase(context, scope);
			scope.launch {
				getCurrentEmployeeTask(scope, db, retVal, completionHandler);
			}
		}
		else
		{
			completionHandler(retVal);
		}
	}
	
	fun getWhatEmployeeToView(scope: CoroutineScope, completionHandler: (retVal: ViewEmployeeRetVal) -> Unit)
	{
		val retVal: ViewEmployeeRetVal = ViewEmployeeRetVal(false, ViewWhatService.assignedToMe, "", "");
		
		if (App.context != null)
		{
			val context: Context = App.context!!;
			
			val db = ConSerDatabase.getDatabase(context, scope);
			scope.launch {
				getWhatEmployeeToViewTask(scope, db, retVal, completionHandler);
			}
		}
		else
		{
			completionHandler(retVal);
		}
	}
	
	fun saveWhatEmployeeToView(scope: CoroutineScope, viewWhat: ViewWhatService, employeeID: String, employeeDisplayName: String): Boolean
	{
		val context: Context = App.context ?: return false;
		// Id is always 1, as with the current employee.
		val viewEmployee: ViewEmployee = ViewEmployee(1, viewWhat.value, employeeID, employeeDisplayName);
		
		scope.launch {
			saveWhatEmployeeToViewTask(context, viewEmployee, viewWhat, employeeID, employeeDisplayName, scope);
		}
		
		return true;
	}
	
	fun updateEmployeesCache(scope: CoroutineScope, employees: List<AssignableEmployee>)
	{
		val context: Context = App.context ?: return;
		
		scope.launch {
			updateEmployeesCacheTask(context, scope, employees);
		}
	}
	
	// Builds the query text here and runs it in the launched task. Example: mobileOnly with IDs
	// ["a\"b", "c"] gives SELECT * FROM AssignableEmployees WHERE is_mobile = 1 AND  _id NOT IN
	// ("a""b", "c").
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

		// An empty exclusion list adds no NOT IN clause, so every matching row is returned.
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
				getEmployeesTask(scope, sql, retVal, db, completionHandler);
			}
		}
		else
		{
			completionHandler(retVal);
		}
	}

	fun getEmployeesWithEmployeeID(scope: CoroutineScope, IDs: List<String>, completionHandler: (retVal: List<AssignableEmployee>) -> Unit)
	{
		var retVal: List<AssignableEmployee> = listOf();

		// Each ID is quoted as in getEmployees, giving _id IN ("x", "y").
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
				getEmployeesWithEmployeeIDTask(scope, sql, retVal, db, completionHandler);
			}
		}
		else
		{
			completionHandler(retVal);
		}
	}
	
	fun savePosition(scope: CoroutineScope, employeeID: String, longitude: Double, latitude: Double, completionHandler: () -> Unit)
	{
		val context: Context = App.applicationContext;
		// The timestamp is taken when this is called, not when the row is written.
		val recordedAt: String = ConserDate().iso8601String;
		
		val position: GeolocationLocalStorage = GeolocationLocalStorage(0, recordedAt, employeeID, longitude, latitude);

		scope.launch {
			savePositionTask(scope, context, position, completionHandler);
		}
	}
	
	// Without a context the handler is not called.
	fun getPositions(scope: CoroutineScope, count: Int, completionHandler: (retVal: ArrayList<GeolocationLocalStorage>) -> Unit)
	{
		val retVal: ArrayList<GeolocationLocalStorage> = arrayListOf();
		
		if (App.context != null)
		{
			val context: Context = App.context ?: return;
			
			val db: ConSerDatabase = ConSerDatabase.getDatabase(context, scope);
			
			scope.launch {
				getPositionsTask(db, scope, count, retVal, completionHandler);
			}
		}
	}
	
	// Without a context this returns without calling the handler.
	fun deletePositionObjects(scope: CoroutineScope, positionsToDelete: ArrayList<GeolocationLocalStorage>, completionHandler: () -> Unit)
	{
		if (App.context == null)
		{
			return;
		}
		
		// An empty list calls the handler at once and does not open the database.
		if (positionsToDelete.count() > 0)
		{
			val context: Context = App.context ?: return;
			
			scope.launch {
				val asyncTask: Deferred<Unit> = scope.async {
					var db: ConSerDatabase = ConSerDatabase.getDatabase(context, scope);
					var geolocationDao: GeolocationDao = db.geolocationDao();
					geolocationDao.deleteLocations(positionsToDelete);
				}

				// The handler runs only after the delete has completed.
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
			
			// As with preferences, the caller's object is forced to id 1 before saving.
			permissions.id = 1;
			
			scope.launch {
				savePermissionsTask(context, permissions, permissions, scope, completionHandler);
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
				getPermissionsTask(scope, db, retVal, completionHandler);
			}
		}
		else
		{
			completionHandler(retVal);
		}
	}
}
