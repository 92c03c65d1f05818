package com.dorderio.app.model

/** Time left [ms] as a clock time, e.g. "00:59"; the hour shows only when [ms] or [total] reaches one. */
fun formatCountdown(ms: Long, total: Long): String = ms.coerceAtLeast(0L).formatTime(total)
