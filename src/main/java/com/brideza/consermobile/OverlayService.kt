/*
 * Pairs an optional Service with a flag that is read-only by default.
 */
package com.brideza.consermobile

class OverlayService (
    var service: Service? = null,
    var readOnly: Boolean = true)
