package app.coil.mapper

import coil3.Uri
import coil3.request.Options
import coil3.toUri

/**
 * A [Mapper] that converts [String]s into [Uri]s.
 */
class StringMapper : Mapper<String, Uri> {

    /**
     * Every string maps to a Uri; this mapper never returns null.
     */
    override fun map(data: String, options: Options) = data.toUri()
}
