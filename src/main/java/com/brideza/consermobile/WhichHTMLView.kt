package com.brideza.consermobile

/**
 * The three HTML views of a service: its note, its memo and its material list.
 */
enum class WhichHTMLView {
    eNote,
    eMemo,
    eMaterial
}
