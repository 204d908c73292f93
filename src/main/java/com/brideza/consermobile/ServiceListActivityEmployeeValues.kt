/*
 * Acts as a callback that receives the matching employees and passes the completion handler a list
 * of id-and-name pairs. An empty input still invokes the handler, with an empty list.
 */
package com.brideza.consermobile

internal class ServiceListActivityEmployeeValues(private val completionHandler: (values: ArrayList<Pair<String, String>>) -> Unit) :
    (List<AssignableEmployee>) -> Unit {
    override fun invoke(matchingEmployees: List<AssignableEmployee>) {
        // Sorted by name. Ids and names pass through unchanged.
        val sortedEmployees = matchingEmployees.sortedBy { it.name }
        val values = arrayListOf<Pair<String, String>>()
        for (tempEmployee in sortedEmployees) {
            values.add(Pair(tempEmployee._id, tempEmployee.name))
        }

        completionHandler.invoke(values)
    }
}
