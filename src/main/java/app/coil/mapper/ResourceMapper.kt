package app.coil.mapper

import android.content.Context
import android.content.res.Resources
import androidx.annotation.DrawableRes
import coil3.Uri
import coil3.request.Options
import coil3.toUri

/**
 * A [Mapper] that converts resource ids into android.resource [Uri]s.
 */
class ResourceMapper : Mapper<Int, Uri> {

    override fun map(@DrawableRes data: Int, options: Options): Uri? {
        // An id with no resource entry yields null rather than a Uri pointing nowhere.
        if (!isValidResource(data, options.context)) return null
        // The numeric id goes in the path, not the entry name.
        return "android.resource://${options.context.packageName}/$data".toUri()
    }

    fun isValidResource(@DrawableRes data: Int, context: Context): Boolean {
        // Resources.getResourceEntryName will throw if data is not a valid resource id.
        return try {
            context.resources.getResourceEntryName(data) != null
        } catch (e: Resources.NotFoundException) {
            false
        }
    }
}
