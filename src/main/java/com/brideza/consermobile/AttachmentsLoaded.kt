/*
 * Stores the loaded customer attachments on the activity, newest first, and hands them to the
 * client file adapter with the customer ID.
 */
package com.brideza.consermobile

import kotlin.comparisons.nullsLast

class AttachmentsLoaded(val customerObjectID: String,
                        val owner: FileListLoaded) : (Boolean, Array<FileEntry>?) -> Unit {
        override fun invoke(success: Boolean, pData: Array<FileEntry>?) {
            owner.activity.clientFileList = pData ?: arrayOf()
            owner.activity.clientFileList.sortWith(nullsLast (AttachmentEntryTimeComparator()))
            // Reversing the ascending sort puts the newest uploads first and entries without an
            // upload time last.
            owner.activity.clientFileList.reverse()
            owner.activity.clientFileAdapter.updateData(owner.activity.clientFileList, customerObjectID)
        }
    }
