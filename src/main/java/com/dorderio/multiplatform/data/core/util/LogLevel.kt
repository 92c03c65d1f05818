package com.dorderio.multiplatform.data.core.util

import androidx.annotation.IntRange

/**
 * Source-only marker that limits an Int log level to 2 through 7.
 */
@Retention(AnnotationRetention.SOURCE)
@IntRange(2, 7)
annotation class LogLevel
