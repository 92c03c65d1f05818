package app.coil.mapper

import android.net.Uri as AndroidUri
import coil3.Uri
import coil3.request.Options
import coil3.toCoilUri

/**
 * A [Mapper] that converts Android [AndroidUri]s into Coil [Uri]s.
 */
class UriMapper : Mapper<AndroidUri, Uri> {

    /**
     * Converts to Coil's Uri type; this mapper never returns null.
     */
    override fun map(data: AndroidUri, options: Options) = data.toCoilUri()
}
