/*
 * One round of the position-upload loop started by DataSource.uploadPositions. Given a batch of
 * stored positions, it posts those recorded for the current employee, then deletes the whole batch
 * locally and asks for the next one. Positions belonging to another employee are deleted without
 * being sent. If the post does not return 200, nothing is deleted and the loop stops until
 * uploadPositions is called again.
 */
package com.brideza.consermobile

import com.google.gson.Gson
import kotlinx.coroutines.GlobalScope
import org.json.JSONObject

internal class UploadPositionsHandler(private val batchSize: Int): (ArrayList<GeolocationLocalStorage>)->Unit {
    override fun invoke(positions: ArrayList<GeolocationLocalStorage>) {
        // An empty batch ends the loop, because nothing below runs and uploadPositions is not
        // called again.
        if (positions.size > 0) {
            var geopositions = ArrayList<GeoPos>()
            var deletePositions = ArrayList<GeolocationLocalStorage>()
            for (position in positions) {
                if (position.employee_id == DataSource.employeeID){
                    geopositions.add(
                        GeoPos(id=position.id,
                            whenValue=position.timestamp,
                            employeeID=position.employee_id,
                            longitude = position.longitude,
                            latitude = position.latitude
                        ))
                }
                // Every position goes on the delete list, whether or not it matches. Example: a
                // batch of three with two for the current employee posts two locations and, on
                // 200, deletes all three.
                deletePositions.add(position)
            }
            if (geopositions.size > 0) {
                var gson = Gson()
                // Upload positions
                var urlString = DataSource.baseURL + "/api/v1/mobile/position"
                // The employee ID is sent as username, and the matching positions go in locations.
                var postdata = GeoLocation(username = DataSource.employeeID)
                postdata.locations = geopositions
                var postdatastr = gson.toJson(postdata, GeoLocation::class.java)
                var jsonBody = JSONObject(postdatastr)
                DataSource.httpPost(urlString, jsonBody)  { statusCode, errorString ->
                    if (statusCode  == 200) {
                        // Delete uploaded positions and recur update
                        LocalStorage.deletePositionObjects( GlobalScope, deletePositions) {
                            DataSource.uploadPositions(batchSize)
                        }
                    }
                }
            }
            else if (deletePositions.size > 0) {
                // Delete uploaded positions and recur update
                LocalStorage.deletePositionObjects (GlobalScope,deletePositions) {
                    DataSource.uploadPositions(batchSize)
                }
            }
        }
    }
}
