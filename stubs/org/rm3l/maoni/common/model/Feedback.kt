// Stand-in for Maoni's Feedback model (org.rm3l:maoni-common, not served here): what the user entered in the feedback form.
package org.rm3l.maoni.common.model

import java.io.File

class Feedback(
    val id: String,
    val userComment: CharSequence?,
    val includeScreenshot: Boolean,
    val screenshotFile: File?,
)
