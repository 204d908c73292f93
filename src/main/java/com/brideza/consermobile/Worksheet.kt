/*
 * Holds one worksheet record that Gson maps to and from JSON. Dates travel as strings and are
 * exposed as ConserDate through computed properties that convert on every read and write.
 */
package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

/*
** Worksheet ModelObject
*/
class Worksheet{
    @SerializedName("_id")
    var _id: String? = null

    @Transient
    private var creationDate: ConserDate? = null

    @Transient
    private var lastModificationDate: ConserDate? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("version")
    var version: Long? = null

    @SerializedName("reportObjectID")
    var reportObjectID: String? = null

    @SerializedName("clientObjectID")
    var clientObjectID: String? = null

    @SerializedName("serviceObjectID")
    var serviceObjectID: String? = null

    @SerializedName("worksheetCounter")
    var worksheetCounter: String? = null

    @SerializedName("creationDate")
    var _internal_creationDate: String? = null

    /**
     * The getter builds a new ConserDate from the stored string on each read. The setter writes
     * the ISO 8601 form, and null clears it.
     */
    var _creationDate: ConserDate?
        get() = if (_internal_creationDate == null) null else { ConserDate(_internal_creationDate!!) }
        set(value) {
           creationDate = value
           _internal_creationDate  = value?.getISO8601String()
        }

    @SerializedName("lastModificationBy")
    var lastModificationBy: String? = null

    @SerializedName("lastModificationDate")
    var _internal_lastModificationDate: String? = null

    var _lastModificationDate: ConserDate?
        get() = if (_internal_lastModificationDate == null) null else { ConserDate(_internal_lastModificationDate!!) }
        set(value) {
            lastModificationDate = value
            _internal_lastModificationDate  = value?.getISO8601String()
        }

}
