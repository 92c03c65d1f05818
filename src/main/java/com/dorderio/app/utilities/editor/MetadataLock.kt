package com.dorderio.app.utilities.editor

/** Used to handle asynchronous loading */
object MetadataLock
