/*
 * Carries the id, version and field values that WorksheetActivity.saveContent sends to
 * DataSource.updateWorksheet.
 */
package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

/*
** WorksheetAsString ModelObject
*/
class WorksheetAsString{
    @SerializedName("_id")
    var _id: String? = null

    @SerializedName("version")
    public var version: Long? = null

    @SerializedName("requiredFieldsValue")
    public var requiredFieldsValue: String? = null
}
