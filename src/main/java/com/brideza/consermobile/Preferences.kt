/*
 * Room entity for stored preferences that keeps settings as integers and the fetch timestamp as a
 * string. Its computed properties turn those stored values into typed objects, and they are
 * rebuilt on every read.
 */
package com.brideza.consermobile

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Preferences")
data class Preferences(
        @PrimaryKey @ColumnInfo(name = "id") var id : Int,
        @ColumnInfo(name = "date_format") var dateFormat : Int,
        @ColumnInfo(name = "map_app") var mapApp : Int,
        @ColumnInfo(name = "last_info_fetch_timestamp") var lastInfoFetchTimestamp : String,
        @ColumnInfo(name = "view_mobile_user_only") var viewMobileUserOnly : Int,
        @ColumnInfo(name = "unassigned_time_range") var viewUnassignedTimeRange : Int
        ) {
    /**
     * No cached value is kept, so an assignment to dateFormat shows up in the next read of this
     * property.
     */
    val prefDateFormat : eDateFormat
        get() = eDateFormat.toDateFormat(dateFormat)

    val prefMapApp : MapApp
        get() = MapApp.toMapApp(mapApp)

    /**
     * Each read builds a new ConserDate from the stored string.
     */
    val prefLastInfoFetchTimestamp : ConserDate
        get() = ConserDate(lastInfoFetchTimestamp)

    val prefUnassignedTimeRange : UnassignedTimeRange
        get() = UnassignedTimeRange.toUnassignedTimeRange(viewUnassignedTimeRange)
}
