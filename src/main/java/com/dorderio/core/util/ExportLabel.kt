package com.dorderio.core.util

import androidx.fragment.app.Fragment

/** The label the opener gave the export this screen unlocks ("argExportLabel"); null when it gave none. */
fun Fragment.exportLabel(): String? = arguments?.getString("argExportLabel")?.takeIf { it.isNotBlank() }
