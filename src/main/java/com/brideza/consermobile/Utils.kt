/*
 * Helpers that turn a ConserDate into a day string and device offset, parse slash-separated dates,
 * count the days between two dates and build random alphanumeric strings.
 */
package com.brideza.consermobile

import kotlin.random.Random

fun getJSONDayAndOffset(date: ConserDate): Pair<String, String> {
    return Pair(date.getYYYYMMDDasString(), getDeviceTimeZoneOffset())
}

fun getJSONDateFromDate(date: String, format: eDateFormat) : ConserDate
{
    val dateSplitted = date.split("/")
    val year: Int
    val month: Int
    val day: Int
    // For "03/04/2021", JJMMAAAA gives day 3, month 4; any other format gives day 4, month 3. Any
    // part count other than three yields 1970-01-01, and a non-numeric part throws from toInt.
    if (dateSplitted.count() == 3)
    {
        if (format == eDateFormat.JJMMAAAA) {
            day = dateSplitted[0].toInt()
            month = dateSplitted[1].toInt()
        } else {
            day = dateSplitted[1].toInt()
            month = dateSplitted[0].toInt()
        }
        year = dateSplitted[2].toInt()
    } else
    {
        year = 1970
        month = 1
        day = 1
    }
    return ConserDate(year, month, day, 12)
}

fun daysDifference(pastDate: ConserDate, futureDate : ConserDate): Int
{
    // Both dates are moved to the start of their day, so the time of day does not affect the
    // count.
    return getDayInterval(pastDate.startOfDay(), futureDate.startOfDay())
}

fun randomStringWithLength(len: Int): String {
    // A pool of 62 characters; len of zero or less gives an empty string.
    val charPool : List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
    return (1..len)
        .map { Random.nextInt(0, charPool.size) }
        .map(charPool::get)
        .joinToString("")
}
