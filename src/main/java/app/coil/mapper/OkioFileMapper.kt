package app.coil.mapper

import coil3.Uri
import coil3.request.Options
import okio.Path

/**
 * A [Mapper] that converts okio [Path]s into file [Uri]s.
 */
class OkioFileMapper : Mapper<Path, Uri> {

    /**
     * toString keeps the Path as given; relative paths stay relative.
     */
    override fun map(data: Path, options: Options) = Uri(scheme = "file", path = data.toString())
}
