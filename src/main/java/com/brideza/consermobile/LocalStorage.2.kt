package com.brideza.consermobile

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Row id 1 is the single Preferences row that the migrations read. Its fields also serve as column
 * defaults when an older database is upgraded.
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
 * Single Permissions row with id 1. All rationale flags start at 0.
 */
val defaultPermissions = Permissions(
    1,
    0,
    0,
    0,
    0
)

/**
 * Later migrations only add columns to this table and never recreate it.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("CREATE TABLE IF NOT EXISTS Preferences (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, date_format INTEGER NOT NULL, map_app INTEGER NOT NULL)")
    }
}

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

        var cursor = database.query("SELECT * FROM Preferences WHERE id = 1")
        // If row 1 is missing, the default values are kept.
        if(cursor.getCount() > 0){
            cursor.moveToFirst()
            // Indices 1 and 2 assume the column order id, date_format, map_app from MIGRATION_1_2.
            dateFormatID = cursor.getInt(1)
            mapAppID = cursor.getInt(2)
        }
        cursor.close()

        // ------------------------------------------------------------
        // ALTER Preferences table
        // ------------------------------------------------------------

        database.execSQL("ALTER TABLE Preferences ADD COLUMN last_info_fetch_timestamp VARCHAR(50) NOT NULL DEFAULT \"${defaultPreferences.lastInfoFetchTimestamp}\"")
        // SQLite requires a DEFAULT when adding a NOT NULL column. Existing rows take that
        // default, here the defaultPreferences values.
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

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {

        // ------------------------------------------------------------
        // CREATE PERMISSIONS TABLE
        // ------------------------------------------------------------
        database.execSQL("CREATE TABLE IF NOT EXISTS Permissions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, showed_phone_rational INTEGER NOT NULL, showed_location_rational INTEGER NOT NULL, showed_camera_rational INTEGER NOT NULL, showed_storage_rational INTEGER NOT NULL)")
    }
}

/**
 * Existing rows get UnassignedTimeRange.Day's value.
 */
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {

        // ------------------------------------------------------------
        // ALTER Preferences table
        // ------------------------------------------------------------
        database.execSQL("ALTER TABLE Preferences ADD COLUMN unassigned_time_range INTEGER NOT NULL DEFAULT ${defaultPreferences.viewUnassignedTimeRange}")
    }
}

/**
 * Only this step sets the migration flag, and only after both columns have been added.
 */
val MIGRATION_6_7 = object : Migration(6, 7) {
    override fun migrate(database: SupportSQLiteDatabase) {

        // ------------------------------------------------------------
        // ALTER AssignableEmployees table
        // ------------------------------------------------------------
        database.execSQL("ALTER TABLE AssignableEmployees ADD COLUMN user_name VARCHAR(150) NOT NULL DEFAULT ''")
        // Existing employee rows get empty strings for both new columns.
        database.execSQL("ALTER TABLE AssignableEmployees ADD COLUMN user_object_id VARCHAR(50) NOT NULL DEFAULT ''")

        // ------------------------------------------------------------
        // Set migration has run
        // ------------------------------------------------------------
        ConSerDatabase.setMigrationHasRun(true)
    }
}
