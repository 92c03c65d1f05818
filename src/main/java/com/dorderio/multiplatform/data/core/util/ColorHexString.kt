package com.dorderio.multiplatform.data.core.util

import androidx.compose.ui.graphics.Color

/** The colour as "#AARRGGBB" in capitals, e.g. "#FF3366CC". */
fun Color.toHexString(): String = hexString.uppercase()
