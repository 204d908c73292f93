/*
 * Holds an HTTP code, zero by default, writable only within this class.
 */
package com.brideza.consermobile

class HTTPReturnObject {
    var HTTPCode : Int = 0
        get() {
            return field
        }
        private set(value) {
            field = value
        }

    val pRetValue = ""
}
