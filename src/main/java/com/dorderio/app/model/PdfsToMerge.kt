package com.dorderio.app.model

/** The PDFs picked so far for the next merge, in the order they were picked. */
val Cache.pdfsToMerge: MutableList<Project>
    get() = pickedPdfsToMerge

private val pickedPdfsToMerge = mutableListOf<Project>()
