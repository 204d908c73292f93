/*
 * Callback asked to delete the worksheet at a given list position.
 */
package com.brideza.consermobile

interface DeleteWorksheetDelegate {
    fun deleteWorksheet(position: Int)
}
