/*
 * Models a service call read from JSON. Dates are kept as raw strings, and ConserDate wrapper
 * properties parse them on read and write ISO 8601 strings on set. serviceDeserializer fills a
 * Service by hand. Most fields are set only when their key is present and not JSON null. The id
 * may arrive as a number or as a colon-separated string that also sets isProxy. The nested
 * customer and proxy employee list are parsed with new Gson instances.
 */
package com.brideza.consermobile

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.ArrayList
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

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
     * Latitude comes from the addressGeocode key and longitude from addressGeocode1.
     */
    @SerializedName("addressGeocode")
    var geocodeLatitude:String? = null

    @SerializedName("addressGeocode1")
    var geocodeLongitude:String? = null

    @SerializedName("employeeObjectID")
    var employeeObjectID:String? = null

    /**
     * Raw JSON date string; read and write it through startDate to get a parsed value.
     */
    @SerializedName("start_date")
    var _internal_startDate:String? = null

    /**
     * The getter parses the string on each read and yields null when it is null. The setter stores
     * the ISO 8601 form, or null.
     */
    var startDate:ConserDate?
        get()
        {
            return _internal_startDate?.let { ConserDate(it) }
        }
        set(value)
        {
            _internal_startDate = value?.getISO8601String()
        }

    @SerializedName("end_date")
    var _internal_endDate:String? = null

    /**
     * Same string-backed pattern as startDate, applied to end_date.
     */
    var endDate:ConserDate?
        get()
        {
            return _internal_endDate?.let { ConserDate(it) }
        }

        set(value)
        {
            _internal_endDate = value?.getISO8601String()
        }

    @SerializedName("real_start_date")
    var _internal_realStartDate : String? = null

    /**
     * Same pattern as startDate; the matching geolocation string is a separate field.
     */
    var realStartDate : ConserDate?
        get()
        {
            return _internal_realStartDate?.let { ConserDate(it) }
        }

        set(value)
        {
            _internal_realStartDate = value?.getISO8601String()
        }

    @SerializedName("real_start_date_geolocation")
    var realStartDateGeocode : String? = null

    @SerializedName("real_transit_start")
    var _internal_realTransitStartDate : String? = null

    var realTransitStartDate : ConserDate?
        get()
        {
            return _internal_realTransitStartDate?.let { ConserDate(it) }
        }

        set(value)
        {

            _internal_realTransitStartDate = value?.getISO8601String()
        }

    @SerializedName("real_transit_start_geolocation")
    var realTransitStartGeocode : String? = null

    @SerializedName("real_end_date")
    var _internal_realEndDate : String? = null

    var realEndDate : ConserDate?
        get()
        {
            return _internal_realEndDate?.let { ConserDate(it) }
        }

        set(value)
        {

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
     * Holds a nested CustomerInService object, which serviceDeserializer parses separately.
     */
    @SerializedName("customerObjectID")
    var customerObjectID: CustomerInService? = null

    @SerializedName("proxyEmployeeIDs")
    var proxyEmployeeIDs : ArrayList<String>? = null

    @SerializedName("!nativeeditor_status")
    var DHTMLXStatus : String? = null

    /**
     * Only serviceDeserializer sets this to true, and only when the id arrives as a JSON string.
     */
    @Expose(deserialize = false, serialize = false)
    var isProxy : Boolean = false
}

/**
 * asJsonObject throws unless the input is a JSON object.
 */
var serviceDeserializer = JsonDeserializer {
        json: JsonElement,
        type: Type?,
        context: JsonDeserializationContext?
    ->
    val jsonObject = json.asJsonObject;

    val obj = Service()

    // Returns the property, or null when it is missing or JSON null
    fun getOptional(propertyName: String): JsonElement?{
        // A missing key gives null from get. An explicit JSON null arrives as a JsonNull element,
        // so it needs the second check.
        val value = jsonObject.get(propertyName) ?: return null
        if (value.isJsonNull){
            return null
        }else{
            return value
        }
    }
    // The accessors run without type checks, so an object or array value under any of these keys
    // makes asString, asLong or asInt throw.
    obj.DHTMLXStatus = getOptional("!nativeeditor_status")?.asString

    obj._id = getOptional("_id")?.asString

    obj.version = getOptional("version")?.asLong

    obj.status = getOptional("status")?.asInt

    obj.eventLocation = getOptional("event_location")?.asString

    obj.eventLocationNoApt = getOptional("event_location_noapt")?.asString

    obj.geocodeLatitude = getOptional("addressGeocode")?.asString

    obj.geocodeLongitude = getOptional("addressGeocode1")?.asString

    obj.employeeObjectID = getOptional("employeeObjectID")?.asString

    obj._internal_startDate = getOptional("start_date")?.asString

    obj._internal_endDate = getOptional("end_date")?.asString

    obj._internal_realStartDate = getOptional("real_start_date")?.asString

    obj.realStartDateGeocode = getOptional("real_start_date_geolocation")?.asString

    obj._internal_realTransitStartDate = getOptional("real_transit_start")?.asString

    obj.realTransitStartGeocode = getOptional("real_transit_start_geolocation")?.asString

    obj._internal_realEndDate = getOptional("real_end_date")?.asString

    obj.realEndDateGeocode = getOptional("real_end_date_geolocation")?.asString

    obj.action = getOptional("action")?.asString

    obj.worksheetNumber = getOptional("worksheetNumber")?.asString

    obj.note = getOptional("note")?.asString

    obj.memo = getOptional("memo")?.asString

    obj.BOM = getOptional("bom")?.asString

    // A string id of the form "<id>:..." marks a proxy service
    jsonObject.get("id")?.let{ el ->
        if(!el.isJsonNull){
            // asJsonPrimitive throws if the id is an object or array.
            val pv = el.asJsonPrimitive
            if(pv.isString){
                val idStr = el.asString
                // "42:7" splits into ["42","7"], giving ID 42 and isProxy true. A plain string
                // "42" also gives ID 42 and isProxy true. toLong throws when the part before the
                // first colon is not a number, for example "" or "abc:1".
                val parts = idStr.split(":")
                if(parts.size > 0){
                    obj.ID = parts[0].toLong()

                    obj.isProxy = true

                }
            }else{
                // A numeric id is read directly and leaves isProxy false.
                obj.ID = el.asLong
            }
        }
    }

    jsonObject.get("customerObjectID")?.let { el ->
        if(!el.isJsonNull){
            // A plain Gson() has no custom type adapters, so the nested object maps by its
            // SerializedName annotations and field names alone.
            obj.customerObjectID = Gson().fromJson(jsonObject.get("customerObjectID"), CustomerInService::class.java)
        }
    }

    // proxyEmployeeIDs
    jsonObject.get("proxyEmployeeIDs")?.let { el ->
        if(!el.isJsonNull){
            var gson = Gson()
            // The TypeToken subclass keeps the ArrayList<String> element type, which erasure would
            // otherwise lose.
            val parseType: Type = object : TypeToken<ArrayList<String>>() {}.type
            obj.proxyEmployeeIDs = gson.fromJson(jsonObject.get("proxyEmployeeIDs"), parseType)
        }
    }

    // The lambda's last expression is its result, so the filled Service is returned.
    obj
}
