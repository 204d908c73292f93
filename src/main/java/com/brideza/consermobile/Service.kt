package com.brideza.consermobile

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * Gson maps this class from JSON; each field's key is in its SerializedName, which often differs
 * from the Kotlin name.
 */
class Service {

    //mapped
    @SerializedName("_id")
    var _id:String? = null

    @SerializedName("id")
    var ID:Long? = null

    @SerializedName("version")
    var version: Long? = null

    @SerializedName("status")
    var status:Int? = null

    @SerializedName("event_location")
    var eventLocation:String? = null

    @SerializedName("event_location_noapt")
    var eventLocationNoApt : String? = null

    /**
     * Latitude and longitude arrive as strings under addressGeocode and addressGeocode1.
     */
    @SerializedName("addressGeocode")
    var geocodeLatitude:String? = null

    @SerializedName("addressGeocode1")
    var geocodeLongitude:String? = null

    @SerializedName("employeeObjectID")
    var employeeObjectID:String? = null

    @SerializedName("start_date")
    var _internal_startDate:String? = null

    /**
     * The getter reads only the string, so it parses a new ConserDate on every access; the setter
     * keeps both in step.
     */
    @Expose(deserialize = false, serialize = false)
    var startDate:ConserDate?
        get()
        {
            return _internal_startDate?.let { ConserDate(it) }
        }
        set(value)
        {
            field = value
            // Setting null clears the JSON string too, so the getter then returns null.
            _internal_startDate = value?.getISO8601String()
        }

    @SerializedName("end_date")
    var _internal_endDate:String? = null

    /**
     * Same pattern as startDate: the string is the stored form, parsed on read.
     */
    @Expose(deserialize = false, serialize = false)
    var endDate:ConserDate?
        get()
        {
            return _internal_endDate?.let { ConserDate(it) }
        }

        set(value)
        {
            field = value
            _internal_endDate = value?.getISO8601String()
        }

    @SerializedName("real_start_date")
    var _internal_realStartDate : String? = null

    @Expose(deserialize = false, serialize = false)
    var realStartDate : ConserDate?
        get()
        {
            return _internal_realStartDate?.let { ConserDate(it) }
        }

        set(value)
        {
            field = value
            _internal_realStartDate = value?.getISO8601String()
        }

    @SerializedName("real_start_date_geolocation")
    var realStartDateGeocode : String? = null

    @SerializedName("real_transit_start")
    var _internal_realTransitStartDate : String? = null

    @Expose(deserialize = false, serialize = false)
    var realTransitStartDate : ConserDate?
        get()
        {
            return _internal_realTransitStartDate?.let { ConserDate(it) }
        }

        set(value)
        {
            field = value

            _internal_realTransitStartDate = value?.getISO8601String()
        }

    @SerializedName("real_transit_start_geolocation")
    var realTransitStartGeocode : String? = null

    @SerializedName("real_end_date")
    var _internal_realEndDate : String? = null

    @Expose(deserialize = false, serialize = false)
    var realEndDate : ConserDate?
        get()
        {
            return _internal_realEndDate?.let { ConserDate(it) }
        }

        set(value)
        {
            field = value

            _internal_realEndDate = value?.getISO8601String()
        }

    @SerializedName("real_end_date_geolocation")
    var realEndDateGeocode : String? = null

    @SerializedName("action")
    var action:String? = null

    @SerializedName("note")
    var note:String? = null

    @SerializedName("memo")
    var memo:String? = null

    @SerializedName("bom")
    var BOM:String? = null

    @SerializedName("worksheetNumber")
    var worksheetNumber:String? = null

    /**
     * Despite the name, this key deserializes into a CustomerInService object, not an ID string.
     */
    @SerializedName("customerObjectID")
    var customerObjectID: CustomerInService? = null

    @SerializedName("proxyEmployeeIDs")
    var proxyEmployeeIDs : ArrayList<String>? = null

    /**
     * The JSON key starts with '!', which no Kotlin name can, so SerializedName supplies it.
     */
    @SerializedName("!nativeeditor_status")
    var DHTMLXStatus : String? = null

    @Expose(deserialize = false, serialize = false)
    var isProxy : Boolean = false
}
