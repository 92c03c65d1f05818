package app.coil.mapper

import coil3.request.Options

/**
 * Converts [data] into another type, or returns null if it can't.
 */
fun interface Mapper<T : Any, V : Any> {

    /**
     * Return null rather than throwing when data cannot be converted.
     */
    fun map(data: T, options: Options): V?
}
