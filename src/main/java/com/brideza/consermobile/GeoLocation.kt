package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

/**
 * Body of a positions upload: the employee's object ID and the positions of the batch.
 */
class GeoLocation(
    @SerializedName("username")
    var username: String
) {
    @SerializedName("locations")
    var locations: ArrayList<GeoPos> = ArrayList()
}
