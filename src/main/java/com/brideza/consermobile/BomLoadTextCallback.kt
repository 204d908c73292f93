package com.brideza.consermobile

class BomLoadTextCallback (outer: BomLoadAction): (String) -> Unit {
    val outer = outer
    /**
     * Both copies start from the same text, then the BOM is marked loaded.
     */
    override fun invoke(text: String) {
        outer.activity.bomOriginalValue = text
        outer.activity.bomSavedValue = text
        outer.activity.setLoadFinishedForBOM(true)
    }
}
