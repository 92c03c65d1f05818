/*
 * Describes a post scheduled for one or more social targets at one or more times, with its boards,
 * text, image and posting status, read and written through Gson field names. The display
 * properties take the first scheduled time and show it as the ten-minute slot that contains it,
 * using the companion's rounding and formatting helpers. Equality and hashing look only at the
 * text fields, the modified stamp, the project and page ids and the two status flags. Cloning is a
 * JSON round trip, with a second attempt through an untyped structure when Gson reports a
 * duplicate key.
 */
package com.dorderio.app.model

import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.utilities.currentLocale
import com.dorderio.core.base.gson
import com.dorderio.core.base.use24HourFormat
import com.dorderio.core.util.error
import com.dorderio.core.util.toJson
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.CancellationException

data class ScheduledPost(
    @SerializedName("ids")          val ids: Map<Pair<SocialTarget, Date>, String>,
    @SerializedName("targets")      val targets: Set<SocialTarget>,
    @SerializedName("times")        val times: Set<Date>,
    @SerializedName("boards")       val boards: Set<Board>,
    @SerializedName("link")         val link: String,
    @SerializedName("caption")      val caption: String,
    @SerializedName("text")         val text: String,
    @SerializedName("modified")     val modified: Long,
    @SerializedName("post_image")   val imageUrl: String,
    @SerializedName("project_id")   val projectId: String,
    @SerializedName("design_id")    val pageId: Long,
    @SerializedName("dimensions")   val dimensions: Size?,
    @SerializedName("posted")       val posted: Boolean,
    @SerializedName("posting_failed") val postingFailed: Boolean
) : Cloneable {

    data class Board(
        /**
         * The native ID on the service
         */
        @KeepName val id: String,
        @KeepName val name: String,
        /**
         * The ID for our API to use when making post requests
         */
        @KeepName val targetId: String
    )

    /**
     * Inserts a "344/" segment after every "/scheduled/" in the URL, so ".../scheduled/a.png"
     * becomes ".../scheduled/344/a.png". A URL without that segment comes back unchanged.
     */
    val scheduledImageUrl: String get() = imageUrl.replace("/scheduled/", "/scheduled/344/")

    /** The thumbnail of the post image, as [scheduledImageUrl] */
    val thumbnailUrl: String get() = scheduledImageUrl

    /**
     * first() throws on an empty times set, and which time counts as first follows the set's
     * iteration order.
     */
    val startTime: String
        get() = formatDisplayRange(times.first())

    val startDateTime: String
        get() = formatDisplayRange(times.first(), true)

    val published: Boolean get() = posted

    val failed: Boolean get() = postingFailed

    val dates: Set<Date> get() = times

    val postIds: Map<Pair<SocialTarget, Date>, String> get() = ids

    val designId: Long get() = pageId

    /** When the post was last saved, comparable with a design's lastModified */
    val createdAt: Long get() = modified

    /** The scheduled slot with its date, as shown for a post that has run */
    val timeDescription: String get() = startDateTime

    /**
     * True when posting failed, or when the post has not run and every slot, once rounded up to
     * its step end, is already at or before now.
     */
    val isRetryNeeded: Boolean
        get() = postingFailed || (!posted && !hasTimeAfter())

    fun hasTimeAfter(now: Calendar = Calendar.getInstance()): Boolean =
        times.any { isRoundedAfter(it, now) }

    /**
     * Leaves out ids, targets, times, boards, imageUrl and dimensions, so two posts differing only
     * there compare equal. hashCode uses the same field list, which keeps the two consistent.
     */
    override fun equals(other: Any?): Boolean =
        (other as? ScheduledPost)?.let {
            link == it.link &&
            caption == it.caption &&
            text == it.text &&
            modified == it.modified &&
            projectId == it.projectId &&
            pageId == it.pageId &&
            posted == it.posted &&
            postingFailed == it.postingFailed
        } ?: false

    /** Deep copy through a JSON round trip */
    public override fun clone(): ScheduledPost {
        val json = toJson()
        val type = object : TypeToken<ScheduledPost>() {}.type
        val copy: ScheduledPost? = try {
            gson.fromJson(json, type)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Only a duplicate-key syntax error gets the retry: the JSON is read into an untyped
            // structure, written out again and then parsed as a ScheduledPost.
            if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", e)
                try {
                    gson.fromJson(json, object : TypeToken<Any>() {})?.let {
                        gson.fromJson<ScheduledPost>(it.toJson(), type)
                    }
                } catch (e1: CancellationException) {
                    throw e1
                } catch (e1: Throwable) {
                    error(Exception("$type cannot be deserialized from $json", e1))
                    null
                }
            } else {
                error(Exception("$type cannot be deserialized from $json", e))
                null
            }
        }
        // If both attempts failed, copy is null after error() has run, and this line throws.
        return copy!!
    }

    /**
     * Hashes the same fields as equals, joined by spaces into one string.
     */
    override fun hashCode(): Int =
        "$link $caption $text $modified $projectId $pageId $posted $postingFailed".hashCode()

    override fun toString(): String  = toJson()

    companion object {
        const val MINUTE_STEP = 10

        // 10 × 60,000 = 600,000 ms.
        const val TEN_MINUTES_MILLIS = MINUTE_STEP * 60_000

        // These formatters are mutable and shared by every post, so replacing one changes all
        // display strings from then on.
        var dateTimeFormat: DateFormat = SimpleDateFormat.getDateTimeInstance(
                SimpleDateFormat.SHORT,
                SimpleDateFormat.SHORT
            )

        var timeFormat: DateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)

        // Formats only the AM/PM marker, in the app's current locale.
        var amPmFormat = SimpleDateFormat("a", currentLocale())

        /** [time] as the user reads it: the time of day, with the date in front when [withDate]. */
        fun formatTime(time: Date, withDate: Boolean = false): String =
            (if (withDate) dateTimeFormat else timeFormat).format(time)

        /** Moves the time onto the next step boundary, with seconds cleared */
        fun normalizeTime(time: Calendar): Calendar = roundUp(time)

        // Mutates and returns the same Calendar. It always moves forward, even from a boundary:
        // 10:23 becomes 10:30, 10:20 becomes 10:30, and 10:29:59 becomes 10:30 because seconds are
        // cleared first.
        fun roundUp(time: Calendar): Calendar {
            time.clearSeconds()

            val minuteIncrease = MINUTE_STEP - (time.get(Calendar.MINUTE) % MINUTE_STEP)

            time.add(Calendar.MINUTE, minuteIncrease)

            return time
        }

        // Copies time into a new Calendar so the caller's Date is not touched. A slot at 10:05 is
        // compared as 10:10, so it stays upcoming until its step has ended.
        fun isRoundedAfter(time: Date, now: Calendar = Calendar.getInstance()): Boolean {
            val cTimeFinal = Calendar.getInstance()
            cTimeFinal.time = time

            roundUp(cTimeFinal)

            return cTimeFinal.after(now)
        }

        // 10:23 becomes 10:20, and a time already on a boundary keeps its minute.
        fun roundDown(time: Calendar): Calendar {
            time.clearSeconds()

            val minuteDecrease = time.get(Calendar.MINUTE) % MINUTE_STEP

            time.add(Calendar.MINUTE, -minuteDecrease)

            return time
        }

        // Shows the slot around startTime, so 10:23 gives "10:20–10:30". Because roundUp from a
        // boundary adds a full step, the range always spans ten minutes.
        fun formatDisplayRange(startTime: Date, withDate: Boolean = false): String {
            val cTime = Calendar.getInstance()
            cTime.time = startTime
            roundDown(cTime)
            val start = (if (withDate) dateTimeFormat else timeFormat).format(cTime.time)
            val startPm = cTime[Calendar.AM_PM] == Calendar.PM
            roundUp(cTime)
            val end = timeFormat.format(cTime.time)
            val endPm = cTime[Calendar.AM_PM] == Calendar.PM
            // The marker is taken from the unrounded startTime, not from either end of the range.
            val amPmNote = amPmFormat.format(startTime)

            // Both markers are kept in 24-hour mode or when the range crosses noon or midnight, as
            // with 11:55 giving "11:50 AM–12:00 PM".
            return if (use24HourFormat || startPm != endPm) {
                "$start–$end"
            } else {
                // Show the AM/PM marker only once for the whole range
                val startMinusAmPm = if (start.endsWith(amPmNote))
                    // replace removes every occurrence of the marker, not only the trailing one,
                    // so "10:20 AM" with end "10:30 AM" gives "10:20–10:30 AM".
                    start.replace(amPmNote, "").trim()
                else
                    start

                // Covers locales that put the marker before the time. There the end loses its
                // leading marker and the start keeps its own.
                val endMinusAmPm = if (end.startsWith(amPmNote))
                    end.replace(amPmNote, "").trim()
                else
                    end

                "$startMinusAmPm–$endMinusAmPm"
            }
        }

        /** Reduces date to have zero seconds and zero milliseconds */
        fun Calendar.clearSeconds() {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }
}
