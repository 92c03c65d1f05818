package app.pdf

import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.utilities.PdfHost

/**
 * Holder for the [PdfHost] in use. In this build [tool] is always [NoOpPdfHelper].
 */
@StabilityInferred(parameters = 0)
object PdfHelperHolder {
    /**
     * Never null, so callers always get a host, even without PDF support.
     */
    val tool: PdfHost = NoOpPdfHelper
}
