package com.brideza.consermobile

/**
 * These two tags must differ so service files and client files stay apart.
 */
const val serviceFileAdaptorTag = "service"

const val clientFileAdaptorTag = "client"

/**
 * Each original_ key differs from its current-content key, so unedited and edited values never
 * overwrite each other.
 */
private const val MEMO_ORIGINAL_CONTENT = "original_memo"

private const val BOM_ORIGINAL_CONTENT = "original_bom"

private const val NOTE_ORIGINAL_CONTENT = "original_note"

/**
 * Used as identifier for an intent that need to edit service note in a full screen
 */
const val ACTIVITY_EDIT_NOTE_FULL_SCREEN = 200

private const val MEMO_CONTENT = "memo"

private const val SERVICE_ID_CONTENT = "ID"

private const val SERVICE_OBJECT_ID_CONTENT = "_id"

private const val SERVICE_ACTION = "service_action"

/**
 * Used as identifier for an intent that need to edit service memo in a full screen
 */
const val ACTIVITY_EDIT_MEMO_FULL_SCREEN = 201

private const val BOM_CONTENT = "bom"

private const val START_DATE = "start_date"

private const val END_DATE = "end_date"

private const val SERVICE_LOCATION = "service_location"

/**
 * Used as identifier for an intent that need to edit service BOM in a full screen
 */
const val ACTIVITY_EDIT_BOM_FULL_SCREEN = 202

const val PHOTO_APP_SAVE_IMAGE = true
