package com.brideza.consermobile

internal class ServiceListActivityEmployeeValues(private val completionHandler: (values: List<Pair<String?, String?>>) -> Unit) :
    (matchingEmployees: List<AssignableEmployee>) -> Unit {
    override fun invoke(matchingEmployees: List<AssignableEmployee>) {
        // sortedBy puts null names first. Ids and names pass through unchanged, nulls included.
        val sortedEmployees = matchingEmployees.sortedBy { it.name }
        val values = mutableListOf<Pair<String?, String?>>()
        for (tempEmployee in sortedEmployees) {
            values.add(Pair(tempEmployee._id, tempEmployee.name))
        }

        completionHandler.invoke(values)
    }
}
