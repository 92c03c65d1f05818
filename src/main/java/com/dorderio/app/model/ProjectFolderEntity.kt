package com.dorderio.app.model

/**
 * An entry of the projects lists that can sit in a project folder: a design, an imported PDF or a
 * video project. The lists hold them as media items.
 */
typealias ProjectFolderEntity = MediaItem

/** The folder the entry sits in; 0 is the root. Only designs and PDFs keep a folder here. */
var ProjectFolderEntity.folderId: Long
    get() = (this as? Project)?.folderId ?: 0L
    set(value) {
        (this as? Project)?.folderId = value
    }
