package com.brideza.consermobile

/**
 * Request code identifying the equipment edit screen when its result comes back.
 */
const val ACTIVITY_EDIT_EQUIPMENT = 300
