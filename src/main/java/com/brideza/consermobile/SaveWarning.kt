/*
 * Outcomes of a save that stored nothing, some files, or files without model data.
 */
package com.brideza.consermobile

enum class SaveWarning {
    WARNING_NOTHING_WAS_SAVED,
    WARNING_SOME_FILES_WERE_SAVED,
    WARNING_ALL_FILES_WERE_SAVED_BUT_NOT_MODEL_DATA
}
