package com.dorderio.app.model

/** The kinds of row the home and all-templates screens are built from. */
enum class HomeSectionType {
    GET_STARTED,
    TEMPLATES,
    COLLECTIONS,
    AUTOMATED,
    TOOLS,
    APPS
}
