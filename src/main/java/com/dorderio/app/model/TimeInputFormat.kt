package com.dorderio.app.model

/** How typed times are written: minutes and seconds apart by [separator], as in "1:30". */
object TimeInputFormat {
    const val separator: Char = ':'
}
