package com.dorderio.app.utilities

import com.pixplicity.sharp.Sharp
import com.pixplicity.sharp.SharpPicture
import java.util.concurrent.CancellationException

/** The parsed SVG picture, or null when the SVG cannot be read or parsed. */
fun Sharp.pictureOrNull(): SharpPicture? = try {
    getSharpPicture()
} catch (e: CancellationException) {
    throw e
} catch (t: Throwable) {
    null
}
