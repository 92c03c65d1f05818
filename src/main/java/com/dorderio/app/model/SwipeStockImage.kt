package com.dorderio.app.model

/**
 * A page of a template shown before any project exists: its id and image are the template's, kept
 * in the page id and thumbnail URL, with the template key and the page's place in the template.
 */
class SwipeStockImage : ProjectPage() {

    var key: String? = null

    override var id: Long
        get() = pageId
        set(value) { pageId = value }

    var position: Int = 0

    var imageUrl: String?
        get() = thumbnailUrl
        set(value) { thumbnailUrl = value }
}
