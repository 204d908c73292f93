/*
 * Orders services by start date through the companion object, which is itself the Comparator.
 */
package com.brideza.consermobile

import java.util.Comparator

class CompareServiceWithStartDate {

    companion object: Comparator<Service> {
        override fun compare(a: Service, b: Service): Int {
            var diff: Int = 0

            // Compares the epoch milliseconds; if either date is null the pair counts as equal
            // (0).
            if (a.startDate != null && b.startDate != null) {
                diff = a.startDate!!.lclDateTime.toInstant().toEpochMilli().compareTo(b.startDate!!.lclDateTime.toInstant().toEpochMilli())
            }

            return diff

        }

    }

}
