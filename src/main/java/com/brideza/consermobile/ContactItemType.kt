/*
 * Lists the kinds of contact fields, each with a lowercase string form that fromString maps back.
 */
package com.brideza.consermobile

enum class ContactItemType(val value: String) {
    eName("name"),
    eHomeNumber("home"),
    eOfficeNumber("office"),
    eOffice2Number("office2"),
    eCellNumber("cell"),
    eFaxNumber("fax"),
    eSMSNumber("sms");

    companion object {
        /**
         * Unknown strings fall back to eName instead of throwing.
         */
        fun fromString(value: String): ContactItemType = when(value) {
            "name" -> eName
            "home" -> eHomeNumber
            "office" -> eOfficeNumber
            "office2" -> eOffice2Number
            "cell" -> eCellNumber
            "fax" -> eFaxNumber
            "sms" -> eSMSNumber
            else -> eName
        }
    }
}
