/*
 * Compares FileEntry values by upload epoch millis, null times first; other types fail the cast.
 */
package com.brideza.consermobile

import kotlin.comparisons.compareValues

class FileEntryTimeComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as FileEntry)._uploadTime?.toEpochMilli(),
                (o2 as FileEntry)._uploadTime?.toEpochMilli())
    }
}
