/*
 * Wraps a ZonedDateTime in a mutable date type used for parsing, formatting and calendar
 * arithmetic. Constructors and setters build values in the system default zone. Nearly every
 * getter first converts the stored instant to that zone, so results follow the device setting.
 * Equality and ordering use the epoch millisecond and ignore the zone. Top-level helpers measure
 * spans between two values and snap a date to week or month bounds, returning noon times.
 */
package com.brideza.consermobile

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

class ConserDate {
    /**
     * Every constructor overwrites this initial value, and all comparisons go through its instant.
     */
    var lclDateTime: ZonedDateTime = ZonedDateTime.now()

    constructor() {
        lclDateTime = ZonedDateTime.now()
    }

    constructor(year: Int, monthValue: Int, day: Int, hour: Int = 0, minute: Int = 0) {
        lclDateTime = ZonedDateTime.of(LocalDateTime.of(year, monthValue, day, hour, minute), ZoneId.systemDefault())
    }

    /**
     * A null string gives the current time. Otherwise the text must be in ISO zoned form, and
     * ZonedDateTime.parse throws on anything else.
     */
    constructor(jsonString: String?) {
        if (jsonString == null) {
            lclDateTime = ZonedDateTime.now()
        } else {
            lclDateTime = ZonedDateTime.parse(jsonString)
        }
    }

    // Parses "dd/MM/yyyy" or "MM/dd/yyyy" depending on the format; anything else falls back to now
    constructor(dateString: String, format: eDateFormat) {
        // Non-numeric parts throw NumberFormatException from toInt, and out-of-range values throw
        // from LocalDateTime.of; only a wrong slash count falls back. Parts "05" and "03" give day
        // 5, month 3 with JJMMAAAA, and otherwise month 5, day 3.
        val dateSlice = dateString.split("/")
        if (dateSlice.count() == 3) {
            if (format == eDateFormat.JJMMAAAA) {
                lclDateTime = ZonedDateTime.of(LocalDateTime.of(dateSlice[2].toInt(), dateSlice[1].toInt(), dateSlice[0].toInt(), 0, 0), ZoneId.systemDefault())
            } else {
                lclDateTime = ZonedDateTime.of(LocalDateTime.of(dateSlice[2].toInt(), dateSlice[0].toInt(), dateSlice[1].toInt(), 0, 0), ZoneId.systemDefault())
            }
        } else {
            lclDateTime = ZonedDateTime.now()
        }
    }

    constructor(year: String, monthValue: String, day: String) {
        lclDateTime = ZonedDateTime.of(LocalDateTime.of(year.toInt(), monthValue.toInt(), day.toInt(), 0, 0), ZoneId.systemDefault())
    }

    constructor(zonedDateTime: ZonedDateTime) {
        lclDateTime = zonedDateTime
    }

    // monthIndex is zero-based
    fun setDate(year:Int, monthIndex:Int, dayOfMonth:Int) {
        // Adds one to convert the zero-based month, and resets the time to midnight in the system
        // zone.
        lclDateTime = ZonedDateTime.of(LocalDateTime.of(year, monthIndex + 1, dayOfMonth, 0, 0, 0, 0), ZoneId.systemDefault())
    }
    fun updateDate(year:Int, monthIndex:Int, dayOfMonth:Int) {
        // Keeps the time of day as seen in the system zone and replaces only the date.
        val tmpZoneId = lclDateTime.withZoneSameInstant(ZoneId.systemDefault())
        lclDateTime = ZonedDateTime.of(LocalDateTime.of(year, monthIndex + 1, dayOfMonth, tmpZoneId.hour, tmpZoneId.minute, tmpZoneId.second, tmpZoneId.nano), ZoneId.systemDefault())
    }
    fun updateTime(hour:Int, minute:Int, second:Int) {
        // Keeps the date as seen in the system zone and resets nanoseconds to zero.
        val tmpZoneId = lclDateTime.withZoneSameInstant(ZoneId.systemDefault())
        lclDateTime = ZonedDateTime.of(LocalDateTime.of(tmpZoneId.year, tmpZoneId.monthValue, tmpZoneId.dayOfMonth, hour, minute, second, 0), ZoneId.systemDefault())
    }

    fun getYYYYMMDDasString() : String {
        var tmpZoneId = lclDateTime.withZoneSameInstant(ZoneId.systemDefault())
        // Month and day are padded to two digits, so month 3, day 5 ends in "-03-05".
        return tmpZoneId.year.toString() + "-" + tmpZoneId.monthValue.toString().padStart(2, '0') + "-" + tmpZoneId.dayOfMonth.toString().padStart(2, '0')
    }

    fun getISO8601String() : String {
        // Produces ISO-8601 text with a numeric offset but no zone id.
        return lclDateTime.toOffsetDateTime().toString()
    }

    fun getDateAsString(format: eDateFormat) : String {
        val tmpZoneId = lclDateTime.withZoneSameInstant(ZoneId.systemDefault())

        return when (format) {
            eDateFormat.JJMMAAAA -> {
                tmpZoneId.dayOfMonth.toString().padStart(2, '0') + "/" +
                        tmpZoneId.monthValue.toString().padStart(2, '0') + "/" +
                        tmpZoneId.year.toString()
            }
            else -> {
                tmpZoneId.monthValue.toString().padStart(2, '0') + "/" +
                        tmpZoneId.dayOfMonth.toString().padStart(2, '0') + "/" +
                        tmpZoneId.year.toString()
            }
        }
    }

    fun getTimeAsString() : String {
        val tmpZoneId = lclDateTime.withZoneSameInstant(ZoneId.systemDefault()).toLocalTime()
        // Only the minutes are padded, so 9:05 prints as "9:05".
        return tmpZoneId.hour.toString() + ":" + tmpZoneId.minute.toString().padStart(2, '0')
    }

    fun getDayOfWeekAsInt() : Int {
        // Calendar months are zero-based, hence the minus one. The result runs from 1 for Sunday
        // to 7 for Saturday.
        val lcl = GregorianCalendar(getYear(), getMonth()-1, getDayOfMonth(), 12, 0)
        return lcl.get(Calendar.DAY_OF_WEEK)
    }

    fun getYear() : Int {
        return lclDateTime.withZoneSameInstant(ZoneId.systemDefault()).year
    }

    fun getMonth() : Int {
        return lclDateTime.withZoneSameInstant(ZoneId.systemDefault()).monthValue
    }

    fun getDayOfMonth() : Int {
        return lclDateTime.withZoneSameInstant(ZoneId.systemDefault()).dayOfMonth
    }

    fun getHour() : Int {
        return lclDateTime.withZoneSameInstant(ZoneId.systemDefault()).toLocalTime().hour
    }

    fun getMinute() : Int {
        return lclDateTime.withZoneSameInstant(ZoneId.systemDefault()).toLocalTime().minute
    }

    fun getTimeLocal() : String {
        var tmpTime = lclDateTime.withZoneSameInstant(ZoneId.systemDefault()).toLocalTime()
        // The pattern follows App.is24HourFormat: "HH:mm", or the 12-hour "hh:mm a" with the
        // locale's AM/PM marker.
        return DateTimeFormatter.ofPattern(if ( App.is24HourFormat ) "HH:mm" else "hh:mm a" ).format(tmpTime)
    }

    fun toEpochMilli() : Long {
        return lclDateTime.toInstant().toEpochMilli()
    }

    fun isToday() : Boolean {
        // Compares only year, month and day, with both sides in the system zone.
        val rightNow = ZonedDateTime.now().withZoneSameInstant(ZoneId.systemDefault())
        val testDate = lclDateTime.withZoneSameInstant(ZoneId.systemDefault())

        return rightNow.year == testDate.year && rightNow.monthValue == testDate.monthValue && rightNow.dayOfMonth == testDate.dayOfMonth
    }

    fun startOfDay() : ConserDate {
        val atBeginningOfDay = ConserDate()
        // Reads the date fields in the stored zone rather than the system zone, then sets midnight
        // of that date in the system zone. startOfDayLocalTimezone converts to the system zone
        // first.
        atBeginningOfDay.setDate(this.lclDateTime.year, this.lclDateTime.monthValue - 1, this.lclDateTime.dayOfMonth)
        return atBeginningOfDay
    }

    fun startOfDayLocalTimezone() : ConserDate {
        val tmpZoneUTC = lclDateTime.withZoneSameInstant(ZoneId.systemDefault())

        val newZonedDateTime = ZonedDateTime.of(LocalDateTime.of(tmpZoneUTC.year, tmpZoneUTC.monthValue, tmpZoneUTC.dayOfMonth, 0, 0, 0, 0), ZoneId.systemDefault())
        return ConserDate(newZonedDateTime)
    }

    override fun equals(other: Any?): Boolean {
        // Two values with the same instant are equal even if their zones differ.
        return (other != null && other is ConserDate && this.toEpochMilli() == other.toEpochMilli())
    }

    operator fun compareTo(other: ConserDate): Int {
        // As an operator, this lets callers write a < b between ConserDate values.
        return if (this.toEpochMilli() > other.toEpochMilli())   1 else if (this.toEpochMilli() < other.toEpochMilli())   -1 else 0
    }
}

fun getDeviceTimeZoneOffset() : String {
    // getOffset returns milliseconds east of UTC. Dividing by -60000 gives minutes with the sign
    // flipped, so UTC+2 yields "-120".
    return (TimeZone.getDefault().getOffset(GregorianCalendar().timeInMillis) / -60000).toString()
}

fun getDeviceTimeZoneID() : String {
    return TimeZone.getDefault().id
}

// Formats the span as "(1h05)", "(2h)" or "(45min)"
fun getTimeInterval(from:ConserDate, to:ConserDate) : String {
    // For 65 minutes, hours is 1 and minutes is 5, shown as "(1h05)". A zero or negative span
    // gives "()".
    val totalMilliSeconds = ( to.lclDateTime.toInstant().toEpochMilli() - from.lclDateTime.toInstant().toEpochMilli() )
    val hours = totalMilliSeconds / 3600000
    val minutes = (totalMilliSeconds - 3600000 * hours) / 60000
    var stringToDisplay = "("
    if (hours > 0) {
        stringToDisplay += hours.toString() + "h"
    }
    if (minutes > 0) {
        // The leading zero applies only after an hour count, and "min" only when there are no
        // hours.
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
    // Integer division truncates, so a 36-hour span counts as 1 day.
    return ((to.lclDateTime.toEpochSecond() - from.lclDateTime.toEpochSecond()) / (60*60*24)).toInt()
}

fun getMinuteInterval(from:ConserDate, to:ConserDate) : Long {
    return ((to.lclDateTime.toEpochSecond() - from.lclDateTime.toEpochSecond()) / 60)
}

// Weeks run from Sunday to Saturday
fun getFirstDayOfTheWeek(from:ConserDate) : ConserDate {
    // Building at noon keeps the day stable while stepping whole days.
    val lcl = GregorianCalendar(from.getYear(), from.getMonth()-1, from.getDayOfMonth(), 12, 0)
    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so a Wednesday (4) steps back 3 days.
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
        // A Wednesday (4) steps forward 3 days to reach Saturday.
        lcl.add(Calendar.DAY_OF_WEEK, ( Calendar.SATURDAY - dayOfWeek ) )
    }
    return ConserDate(lcl.get(Calendar.YEAR), lcl.get(Calendar.MONTH) + 1, lcl.get(Calendar.DAY_OF_MONTH), 12, 0)
}

fun getFirstDayOfTheMonth(from:ConserDate) : ConserDate {
    return ConserDate(from.getYear(), from.getMonth(), 1, 12, 0)
}

fun getLastDayOfTheMonth(from:ConserDate) : ConserDate {
    val lcl = GregorianCalendar(from.getYear(), from.getMonth()-1, from.getDayOfMonth(), 12, 0)
    // getActualMaximum gives the month's real length, for example 29 for February in a leap year.
    val lastDay = lcl.getActualMaximum(Calendar.DAY_OF_MONTH)

    return ConserDate(lcl.get(Calendar.YEAR), lcl.get(Calendar.MONTH) + 1, lastDay, 12, 0)
}

fun getBeginningOfTime() : ConserDate {
    // Fixed lower range bound, at noon in the system zone.
    return ConserDate(1970, 1, 1, 12, 0)
}

fun getEndOfTime() : ConserDate {
    // Fixed upper range bound, at noon in the system zone.
    return ConserDate(3112, 12, 31, 12, 0)
}
