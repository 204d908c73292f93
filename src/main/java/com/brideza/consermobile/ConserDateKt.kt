@file:JvmName("ConserDateKt")

package com.brideza.consermobile

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

fun getDeviceTimeZoneOffset() : String {
    // getOffset is milliseconds east of UTC. Dividing by -60000 gives minutes with the sign
    // inverted, so UTC+2 gives "-120".
    return (TimeZone.getDefault().getOffset(GregorianCalendar().timeInMillis) / -60000).toString()
}

fun getDeviceTimeZoneID() : String {
    return TimeZone.getDefault().id
}

// Formats the span as "(1h05)", "(2h)" or "(45min)"
fun getTimeInterval(from:ConserDate, to:ConserDate) : String {
    val totalMilliSeconds = ( to.lclDateTime.toInstant().toEpochMilli() - from.lclDateTime.toInstant().toEpochMilli() )
    // Integer division truncates, so 3,900,000 ms gives 1 hour and 5 minutes, shown as "(1h05)". A
    // zero or negative span gives "()".
    val hours = totalMilliSeconds / 3600000
    val minutes = (totalMilliSeconds - 3600000 * hours) / 60000
    var stringToDisplay = "("
    if (hours > 0) {
        stringToDisplay += hours.toString() + "h"
    }
    if (minutes > 0) {
        if (minutes < 10 && hours > 0) {
            stringToDisplay += "0"
        }
        stringToDisplay += minutes.toString()
        if (hours.toInt() == 0) {
            stringToDisplay += "min"
        }
    }
    stringToDisplay += ")"
    return stringToDisplay
}

fun getDayInterval(from:ConserDate, to:ConserDate) : Int {
    // Counts whole 86,400-second blocks, truncated toward zero, not calendar-day boundaries.
    return ((to.lclDateTime.toEpochSecond() - from.lclDateTime.toEpochSecond()) / (60*60*24)).toInt()
}

fun getMinuteInterval(from:ConserDate, to:ConserDate) : Long {
    return ((to.lclDateTime.toEpochSecond() - from.lclDateTime.toEpochSecond()) / 60)
}

// Weeks run from Sunday to Saturday
fun getFirstDayOfTheWeek(from:ConserDate) : ConserDate {
    // Noon keeps midnight DST shifts from changing the date. The month is zero-based.
    val lcl = GregorianCalendar(from.getYear(), from.getMonth()-1, from.getDayOfMonth(), 12, 0)
    val dayOfWeek = lcl.get(Calendar.DAY_OF_WEEK)
    if (dayOfWeek > Calendar.SUNDAY) {
        lcl.add(Calendar.DAY_OF_WEEK, - ( dayOfWeek - Calendar.SUNDAY ) )
    }
    return ConserDate(lcl.get(Calendar.YEAR), lcl.get(Calendar.MONTH) + 1, lcl.get(Calendar.DAY_OF_MONTH), 12, 0)
}

fun getLastDayOfTheWeek(from:ConserDate) : ConserDate {
    val lcl = GregorianCalendar(from.getYear(), from.getMonth()-1, from.getDayOfMonth(), 12, 0)
    val dayOfWeek = lcl.get(Calendar.DAY_OF_WEEK)
    if (dayOfWeek < Calendar.SATURDAY) {
        lcl.add(Calendar.DAY_OF_WEEK, ( Calendar.SATURDAY - dayOfWeek ) )
    }
    return ConserDate(lcl.get(Calendar.YEAR), lcl.get(Calendar.MONTH) + 1, lcl.get(Calendar.DAY_OF_MONTH), 12, 0)
}

fun getFirstDayOfTheMonth(from:ConserDate) : ConserDate {
    return ConserDate(from.getYear(), from.getMonth(), 1, 12, 0)
}

fun getLastDayOfTheMonth(from:ConserDate) : ConserDate {
    val lcl = GregorianCalendar(from.getYear(), from.getMonth()-1, from.getDayOfMonth(), 12, 0)
    val lastDay = lcl.getActualMaximum(Calendar.DAY_OF_MONTH)

    return ConserDate(lcl.get(Calendar.YEAR), lcl.get(Calendar.MONTH) + 1, lastDay, 12, 0)
}

fun getBeginningOfTime() : ConserDate {
    return ConserDate(1970, 1, 1, 12, 0)
}

fun getEndOfTime() : ConserDate {
    return ConserDate(3112, 12, 31, 12, 0)
}
