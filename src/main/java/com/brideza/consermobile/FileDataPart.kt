package com.brideza.consermobile

/**
 * One file part of a multipart/form-data body: its file name, its bytes and its MIME type.
 */
class FileDataPart(val fileName: String?, val data: ByteArray, val type: String)
