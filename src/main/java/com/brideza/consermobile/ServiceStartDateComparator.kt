/*
 * Orders items by service start date in epoch milliseconds, and compareValues places null dates
 * before any set date. Each element is cast to Service, so every element must be a Service at
 * runtime.
 */
package com.brideza.consermobile

class ServiceStartDateComparator<T> : Comparator<T>  {
    override fun compare(lhs: T, rhs: T): Int {
        val lhsValue = (lhs as Service).startDate?.toEpochMilli()
        val rhsValue = (rhs as Service).startDate?.toEpochMilli()
        return compareValues(lhsValue, rhsValue)
    }
}
