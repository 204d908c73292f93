/*
 * An int-backed time range. toUnassignedTimeRange maps 0, 1 and 2 back to a value and returns Day
 * for any other integer.
 */
package com.brideza.consermobile

enum class UnassignedTimeRange(val value: Int) {
    Day(0),
    Week(1),
    Month(2);

    companion object {
        fun toUnassignedTimeRange(intVal : Int): UnassignedTimeRange = when (intVal) {
            0 -> UnassignedTimeRange.Day
            1 -> UnassignedTimeRange.Week
            2 -> UnassignedTimeRange.Month
            else -> Day
        }
    }
}
