package com.brideza.consermobile

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Raising version needs a matching migration added to addMigrations; without a migration path,
 * Room throws when it opens an older database.
 */
@Database(
    entities = [Preferences::class, CurrentEmployee::class, AssignableEmployee::class, GeolocationLocalStorage::class, ViewEmployee::class, Permissions::class],
    version = 7,
    exportSchema = true)
abstract class ConSerDatabase: RoomDatabase() {

    abstract fun geolocationDao(): GeolocationDao
    abstract fun preferencesDao(): PreferencesDao
    abstract fun currentEmployeeDao(): CurrentEmployeeDao
    abstract fun viewEmployeeDao(): ViewEmployeeDao
    abstract fun assignableEmployeeDao(): AssignableEmployeeDao
    abstract fun permissionsDao(): PermissionsDao

    companion object {

        var migrationHasRun = false;

        // Singleton prevents multiple instances of database opening at the same time
        @Volatile
        private var INSTANCE: ConSerDatabase? = null

        /**
         * Returns the shared instance, building it under the companion's lock on first use; once
         * it is set, later calls ignore context and scope.
         */
        fun getDatabase(context: Context, scope: CoroutineScope): ConSerDatabase {
            // if the INSTANCE is not null, then we will return it,
            // if it is, then create the database
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock
                INSTANCE?.let { return it }

                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    ConSerDatabase::class.java,
                    "ConSer_LocalStorage"
                )
                    // A Migration PLACE
                    .addMigrations(
                        MIGRATION_1_2,MIGRATION_2_3,MIGRATION_3_4,MIGRATION_4_5,MIGRATION_5_6,MIGRATION_6_7
                    )
                    //-----------------
                    .addCallback(ConSerDatabaseCallback(scope))
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }

    private class ConSerDatabaseCallback(private val scope: CoroutineScope): RoomDatabase.Callback() {

        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            INSTANCE?.let {
                scope.launch {
                }
            }
        }
    }

}
