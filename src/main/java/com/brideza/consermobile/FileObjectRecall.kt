/*
 * Packages a file fetch by URL as a no-argument function that reissues it with the same handler.
 */
package com.brideza.consermobile

class FileObjectRecall(private val canonicalURL: String, private val completionHandler: (Boolean, ByteArray?) -> Unit): (() -> Unit){

    override fun invoke() {
        DataSource.getFileObject(canonicalURL, completionHandler)
    }
}
