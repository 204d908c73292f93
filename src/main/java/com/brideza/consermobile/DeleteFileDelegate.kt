/*
 * Callback asked to delete a file identified by a tag and a list position.
 */
package com.brideza.consermobile

interface DeleteFileDelegate {
    fun deleteFile(tag: String, position: Int)
}
