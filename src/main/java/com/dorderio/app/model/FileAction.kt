package com.dorderio.app.model

/**
 * What the user can do about a file that was uploaded, converted or downloaded: the actions of
 * the notifications and dialogs that report on files. The ordinal travels in intent extras.
 */
enum class FileAction {
    OPEN,
    RETRY,
    CANCEL,
    CONTACT,
    UPGRADE,
    UPGRADE_PROCESSING,
    UPLOAD_AGAIN,
    UPLOAD_OTHER,
    ENTER_PASSWORD,
    REENTER_PASSWORD,
    REPLACE_MISSING_FONTS,
    SPLIT_PDF,
    SHRINK_PDF,
    MERGE_PDF,
    PDF_TO_PNG,
    PDF_TO_JPG,
    PDF_TO_DOC
}
