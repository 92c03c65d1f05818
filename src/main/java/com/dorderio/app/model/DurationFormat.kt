package com.dorderio.app.model

import com.dorderio.app.utilities.editor.MsPlacesAccuracy

/** [ms] as a clock time, e.g. "00:05"; the hour is left out while it is 0. */
fun formatDuration(ms: Long): String = ms.formatTime()

/** [elapsed] against [total], e.g. "00:05 / 00:30"; the hour is left out while both are under one. */
fun formatDuration(elapsed: Long, total: Long): String = "${elapsed.formatTime(total)} / ${total.formatTime(elapsed)}"

/** A position on the timeline with tenths of a second, e.g. "00:05.5". */
fun formatTimestamp(ms: Long): String = ms.formatTimeWithMillis(msPlaces = MsPlacesAccuracy.MS_500.places)

/** This duration in milliseconds as a clock time with [places] digits of the second, e.g. "00:01.500". */
fun Long.toDurationString(places: Int = MsPlacesAccuracy.MS.places): String = formatTimeWithMillis(msPlaces = places)

/** This duration in milliseconds as a clock time without milliseconds, e.g. "01:30". */
fun Long.toTimeString(): String = formatTime()
