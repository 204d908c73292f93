package com.brideza.consermobile

import java.util.Calendar
import java.util.GregorianCalendar

import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Wraps a ZonedDateTime. The getters and formatters convert to the system default zone first, so
 * their output follows the device zone, not the stored one.
 */
class ConserDate {
    var lclDateTime: ZonedDateTime = ZonedDateTime.now()

    constructor() {
        lclDateTime = ZonedDateTime.now()
    }

    constructor(year: Int, monthValue: Int, day: Int, hour: Int = 0, minute: Int = 0) {
        // ZonedDateTime.of moves a local time that falls in a DST gap forward by the length of the
        // gap.
        lclDateTime = ZonedDateTime.of(LocalDateTime.of(year, monthValue, day, hour, minute), ZoneId.systemDefault())
    }

    constructor(jsonString: String?) {
        if (jsonString == null) {
            lclDateTime = ZonedDateTime.now()
        } else {
            // Needs an ISO string with an offset. Anything else makes parse throw
            // DateTimeParseException.
            lclDateTime = ZonedDateTime.parse(jsonString)
        }
    }

    // Parses "dd/MM/yyyy" or "MM/dd/yyyy" depending on the format; anything else falls back to now
    constructor(dateString: String, format: eDateFormat) {
        val dateSlice = dateString.split("/")
        if (dateSlice.count() == 3) {
            if (format == eDateFormat.JJMMAAAA) {
                // Only a wrong slice count falls back to now. A non-numeric slice makes toInt
                // throw, and an out-of-range day or month makes LocalDateTime.of throw.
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
        // Adds 1 because LocalDateTime months run 1 to 12. Any time of day is dropped to midnight.
        lclDateTime = ZonedDateTime.of(LocalDateTime.of(year, monthIndex + 1, dayOfMonth, 0, 0, 0, 0), ZoneId.systemDefault())
    }
    fun updateDate(year:Int, monthIndex:Int, dayOfMonth:Int) {
        val tmpZoneId = lclDateTime.withZoneSameInstant(ZoneId.systemDefault())
        // Keeps the current time of day as seen in the system zone. Only the calendar date is
        // replaced.
        lclDateTime = ZonedDateTime.of(LocalDateTime.of(year, monthIndex + 1, dayOfMonth, tmpZoneId.hour, tmpZoneId.minute, tmpZoneId.second, tmpZoneId.nano), ZoneId.systemDefault())
    }
    fun updateTime(hour:Int, minute:Int, second:Int) {
        val tmpZoneId = lclDateTime.withZoneSameInstant(ZoneId.systemDefault())
        // Keeps the system-zone date and clears nanoseconds.
        lclDateTime = ZonedDateTime.of(LocalDateTime.of(tmpZoneId.year, tmpZoneId.monthValue, tmpZoneId.dayOfMonth, hour, minute, second, 0), ZoneId.systemDefault())
    }

    fun getYYYYMMDDasString() : String {
        var tmpZoneId = lclDateTime.withZoneSameInstant(ZoneId.systemDefault())
        return tmpZoneId.year.toString() + "-" + tmpZoneId.monthValue.toString().padStart(2, '0') + "-" + tmpZoneId.dayOfMonth.toString().padStart(2, '0')
    }

    fun getISO8601String() : String {
        // The offset form drops the zone ID and keeps only the numeric offset.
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
        // The hour is not padded, so nine past five in the morning gives "9:05".
        return tmpZoneId.hour.toString() + ":" + tmpZoneId.minute.toString().padStart(2, '0')
    }

    fun getDayOfWeekAsInt() : Int {
        // GregorianCalendar months are zero-based, hence the -1. Returns Calendar.SUNDAY (1)
        // through Calendar.SATURDAY (7).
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
        // "hh:mm a" is 12-hour time with an AM/PM marker.
        return DateTimeFormatter.ofPattern(if ( App.is24HourFormat ) "HH:mm" else "hh:mm a" ).format(tmpTime)
    }

    fun toEpochMilli() : Long {
        return lclDateTime.toInstant().toEpochMilli()
    }

    fun isToday() : Boolean {
        val rightNow = ZonedDateTime.now().withZoneSameInstant(ZoneId.systemDefault())
        val testDate = lclDateTime.withZoneSameInstant(ZoneId.systemDefault())

        return rightNow.year == testDate.year && rightNow.monthValue == testDate.monthValue && rightNow.dayOfMonth == testDate.dayOfMonth
    }

    fun startOfDay() : ConserDate {
        val atBeginningOfDay = ConserDate()
        // Reads the fields in the stored zone, not the system zone. setDate wants a zero-based
        // month, hence the -1.
        atBeginningOfDay.setDate(this.lclDateTime.year, this.lclDateTime.monthValue - 1, this.lclDateTime.dayOfMonth)
        return atBeginningOfDay
    }

    fun startOfDayLocalTimezone() : ConserDate {
        val tmpZoneUTC = lclDateTime.withZoneSameInstant(ZoneId.systemDefault())

        val newZonedDateTime = ZonedDateTime.of(LocalDateTime.of(tmpZoneUTC.year, tmpZoneUTC.monthValue, tmpZoneUTC.dayOfMonth, 0, 0, 0, 0), ZoneId.systemDefault())
        return ConserDate(newZonedDateTime)
    }

    override fun equals(other: Any?): Boolean {
        // Compares instants to the millisecond, so the same moment in different zones counts as
        // equal.
        return (other != null && other is ConserDate && this.toEpochMilli() == other.toEpochMilli())
    }

    operator fun compareTo(other: ConserDate): Int {
        return if (this.toEpochMilli() > other.toEpochMilli())   1 else if (this.toEpochMilli() < other.toEpochMilli())   -1 else 0
    }
}
