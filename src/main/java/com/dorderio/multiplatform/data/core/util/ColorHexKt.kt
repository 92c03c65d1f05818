package com.dorderio.multiplatform.data.core.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

// "#AARRGGBB"
@OptIn(ExperimentalStdlibApi::class)
val Color.hexString: String
    get() = "#${this.toArgb().toHexString(HexFormat.Default)}"
