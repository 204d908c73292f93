/*
 * Report kinds with string keys; fromString maps every input, known or not, to eWorksheet.
 */
package com.brideza.consermobile

enum class ReportType(val value: String) {
    eWorksheet("worksheet");

    companion object {
        fun fromString(value: String): ReportType {
            return when (value)  {
                "worksheet" -> eWorksheet
                else -> eWorksheet
            }
        }
    }


}
