package com.brideza.consermobile

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Maps a service JSON object to Service; any field that is absent or JSON null stays unset on the
 * result.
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
        // Gson returns a JsonNull element, not null, for an explicit JSON null, so both cases are
        // checked.
        val value = jsonObject.get(propertyName) ?: return null
        if (value.isJsonNull){
            return null
        }else{
            return value
        }
    }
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
            val pv = el.asJsonPrimitive
            if(pv.isString){
                val idStr = el.asString
                // split always yields at least one part, so "12:3" gives ID 12 and proxy true. A
                // non-numeric prefix throws.
                val parts = idStr.split(":")
                if(parts.size > 0){
                    obj.ID = parts[0].toLong()

                    obj.proxy = true

                }
            }else{
                // Numeric ids are read as they are and leave proxy untouched.
                obj.ID = el.asLong
            }
        }
    }

    jsonObject.get("customerObjectID")?.let { el ->
        if(!el.isJsonNull){
            obj.customerObjectID = Gson().fromJson(jsonObject.get("customerObjectID"), CustomerInService::class.java)
        }
    }

    // proxyEmployeeIDs
    jsonObject.get("proxyEmployeeIDs")?.let { el ->
        if(!el.isJsonNull){
            var gson = Gson()
            // The TypeToken keeps the String element type that erasure would otherwise drop.
            val parseType: Type = object : TypeToken<ArrayList<String>>() {}.type
            obj.proxyEmployeeIDs = gson.fromJson(jsonObject.get("proxyEmployeeIDs"), parseType)
        }
    }

    // The lambda's last expression is the deserialized result.
    obj
}
