/*
 * Stores the service's file list newest first and shows it in the service file adapter. When a
 * customer ID is given, it then loads that customer's attachments through AttachmentsLoaded.
 */
package com.brideza.consermobile

import kotlin.comparisons.nullsLast

class FileListLoaded(private val objectID: String,
                     val activity: ServiceDetailActivity,
                     private val customerID: String?) : (Boolean, Array<FileEntry>?) -> Unit {

        override fun invoke(success: Boolean, pData: Array<FileEntry>?) {
            activity.fileList = pData ?: arrayOf()
            activity.fileList.sortWith(nullsLast (FileEntryTimeComparator()))
            activity.fileList.reverse()
            activity.serviceFileAdapter.updateData(activity.fileList, objectID)

            // Without a customer ID, the customer attachment list is left as it was.
            customerID?.let {
                DataSource.getAttachmentsFor(customerID, AttachmentsLoaded(customerID, this))
            }
        }
    }
