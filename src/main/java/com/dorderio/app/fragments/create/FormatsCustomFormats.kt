package com.dorderio.app.fragments.create

import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.loadCustomFormats

/**
 * Obtains the custom formats used when handling events on the main thread
 **/
private suspend fun customFormatsList(): List<LayoutFormat> = loadCustomFormats()
