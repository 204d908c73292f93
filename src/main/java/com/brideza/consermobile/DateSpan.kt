/*
 * Day range and time shift produced by DataSource.getCurrentDateSpan for service-list queries.
 */
package com.brideza.consermobile

data class DateSpan(val from : String, val to : String, val timeShift : String)
