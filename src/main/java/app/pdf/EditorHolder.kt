package app.pdf

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.utilities.AndroidMediaHelper
import com.dorderio.app.utilities.MediaHelper

/**
 * Holder for the optional [MediaHelper]: the platform's media through [AndroidMediaHelper].
 */
@StabilityInferred(parameters = 0)
object EditorHolder {
    /**
     * Callers must handle the media helper being absent.
     */
    val editor: MediaHelper? = AndroidMediaHelper
}
