/*
 * Describes a saved version from JSON: its id, creation time, age in seconds and preview URL. It
 * turns the age into a plural-aware "ago" text, or into a date and time for older versions.
 */
package com.dorderio.app.model

import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs
import com.google.gson.annotations.SerializedName
import java.text.DateFormat
import java.util.Date

class VersionPreview(
    @SerializedName("versionId")
    val versionId: String,
    @SerializedName("creationTime")
    val creationTimeS: Long, // seconds since the epoch
    @SerializedName("secondsAgo")
    val secondsAgo: Int,
    @SerializedName("previewName")
    val previewUrl: String
) {
    var cachedDate: Date? = null

    fun getDate(): Date? {
        if (cachedDate == null) {
            // Seconds are turned into milliseconds once and kept for later calls; 1,700 s becomes
            // 1,700,000 ms.
            cachedDate = Date(creationTimeS * 1000)
        }
        return cachedDate
    }

    /**
     * Integer division sets the ranges: 59 s shows seconds, 3,599 s shows 59 minutes, and up to
     * 89,999 s shows hours (at most 24). From 90,000 s on, the date and the time appear on two
     * lines.
     */
    val timeAgo: String
        get() {
            val mins = secondsAgo / 60
            val hrs = mins / 60

            return if (mins < 1) // Seconds ago
                getQuantityStringWithArgs(R.plurals.p_seconds, secondsAgo)
            else if (hrs < 1) // Minutes ago
                getQuantityStringWithArgs(R.plurals.p_minutes, mins)
            else if (hrs < 25) // Hours ago
                getQuantityStringWithArgs(R.plurals.p_hours, hrs)
            else // Dates
                dateFormat.format(getDate()!!) + "\n" + timeFormat.format(getDate()!!)
        }

    /**
     * These formatters are shared by every instance, so reassigning them changes the output of all
     * timeAgo texts.
     */
    companion object {
        var dateFormat: DateFormat = DateFormat.getDateInstance()
        var timeFormat: DateFormat = DateFormat.getTimeInstance()
    }
}
