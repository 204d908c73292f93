/*
 * The three dialog button roles: positive, negative and neutral.
 */
package com.brideza.consermobile

enum class DialogButton {
    Positive,
    Negative,
    Neutral
}
