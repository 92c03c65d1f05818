/*
 * A design template whose id, cover URL and display size come from its constructor.
 */
package com.dorderio.app.model

open class BrandKitImage2(id: Long, url: String, size: Size) : DesignTemplate() {
    init {
        this.id = id
        coverUrl = url
        displaySize = size
    }
}
