package app.coil.mapper

import coil3.Uri
import coil3.request.Options
import java.io.File

/**
 * A [Mapper] that converts [File]s into file [Uri]s.
 */
class FileMapper : Mapper<File, Uri> {

    /**
     * Uses the path as given, so a relative File yields a relative path.
     */
    override fun map(data: File, options: Options) = Uri(scheme = "file", path = data.path)
}
