package com.dorderio.app.utilities

/**
 * The files a rendered video project can be assembled into, by extension of the source.
 */
object VideoRenderManager {
    val outputVariants: Map<String, String> get() = SupportContact.outputExtensions
}
