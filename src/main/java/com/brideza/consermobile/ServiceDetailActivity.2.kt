package com.brideza.consermobile

/**
 * Distinct request codes let the permission result callback tell the phone prompt from the SMS
 * prompt.
 */
const val PERMISSION_REQUEST_PHONE = 0
const val PERMISSION_REQUEST_SMS = 1
const val ACTIVITY_EDIT_SERVICE = 100

// Display labels for each contact item type, keyed by the type's value
val ContactItemTypeString: HashMap<String, String> = hashMapOf(
    ContactItemType.eHomeNumber.value to "Home:",
    ContactItemType.eOfficeNumber.value to "Office:",
    ContactItemType.eOffice2Number.value to "Toll Free:",
    ContactItemType.eCellNumber.value to "Cellular:",
    ContactItemType.eFaxNumber.value to "Fax:",
    ContactItemType.eSMSNumber.value to "SMS:"
)
