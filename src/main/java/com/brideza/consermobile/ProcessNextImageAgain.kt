/*
 * Runs the given ProcessNextImage step again to handle the next URI.
 */
package com.brideza.consermobile

class ProcessNextImageAgain(val processNextImage: ProcessNextImage) : () -> Unit {
    override fun invoke() {
        processNextImage()
    }
}
