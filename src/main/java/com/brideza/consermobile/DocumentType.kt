/*
 * Gives each document kind a fixed lowercase string in value; there are fourteen kinds, and none
 * of them holds any other state.
 */
package com.brideza.consermobile

enum class DocumentType(val value: String) {
    eExcel("excel"),
    eWord("word"),
    ePowerPoint("powerpoint"),
    eImage("image"),
    ePDF("pdf"),
    eGeneral("general"),
    eContract("contract"),
    eSurvey("survey"),
    eEmployeeAgenda("employeeagenda"),
    eWorksheet("worksheet"),
    eSummary("summary"),
    eQuote("quote"),
    eSmartSearch("smartsearch"),
    /**
     * Only this value is not the constant's name lowercased without its leading e.
     */
    eTCertificatEmployee("timecertificateemployee")
}
