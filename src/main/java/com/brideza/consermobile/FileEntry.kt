package com.brideza.consermobile

import com.google.gson.annotations.SerializedName

/**
 * One attachment, as listed by the server (GET /api/v1/files) or prepared here for an upload.
 */
class FileEntry {
    @SerializedName("name")
    var name: String? = null

    /**
     * The server's key of the file; also the name of the local copy in the cache.
     */
    @SerializedName("serverName")
    var serverName: String? = null

    /**
     * One of the DocumentType values, e.g. "image" or "pdf".
     */
    @SerializedName("documentType")
    var documentType: String? = null

    @SerializedName("size")
    var size: Long? = null

    @SerializedName("generatedSource")
    var generatedSource: String? = null

    @SerializedName("lastModificationBy")
    var lastModificationBy: String? = null

    @SerializedName("uploadBy")
    var uploadBy: String? = null

    @SerializedName("uploadByObjectID")
    var uploadByObjectID: String? = null

    @SerializedName("uploadTime")
    var _internal_uploadTime: String? = null

    /**
     * Parsed from the ISO string on each read; null when the entry has no upload time.
     */
    val _uploadTime: ConserDate?
        get() = if (_internal_uploadTime == null) null else ConserDate(_internal_uploadTime)
}
