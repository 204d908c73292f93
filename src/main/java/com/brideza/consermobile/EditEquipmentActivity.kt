package com.brideza.consermobile

/**
 * Top-level public constant, visible to every file, not only this activity.
 */
const val fontSize: Int = 15
