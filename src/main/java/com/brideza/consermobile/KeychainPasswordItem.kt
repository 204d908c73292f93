/*
 * Holds a mutable user name and password pair, with data-class equality and copy.
 */
package com.brideza.consermobile

data class KeychainPasswordItem(var userName: String, var password: String)
