/*
 * Runtime-retained annotation that picks a view cache implementation, a hash map by default.
 */
package app.view

import kotlinx.android.extensions.CacheImplementation

@Retention(value = AnnotationRetention.RUNTIME)
internal annotation class ViewCache(val cache: CacheImplementation = CacheImplementation.HASH_MAP)
