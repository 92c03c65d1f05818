package com.dorderio.app.model

/**
 * The plain text styles offered first in the text picker. The name is also the id of the element a
 * style inserts, and [textSize] its size in sp.
 */
enum class StandardText(val label: String, val textSize: Float) {
    HEADING("Add a heading", 32f),
    SUBHEADING("Add a subheading", 22f),
    BODY("Add a little bit of body text", 14f)
}
