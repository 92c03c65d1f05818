/*
 * ProjectPage holds one page of a project as Gson reads it, with several accepted key names per
 * field, and derives from it a sized thumbnail URL, a size label, a display name for its format
 * and a format key. The name and the key are both found by the same ordered cascade of matching
 * passes over the formats from Dorderio.sharedFormatsRepository, where each pass is looser than
 * the one before. If every pass fails, the cascade falls back to the size groups in
 * Dorderio.sharedSizeRepository. Cloning serializes the page to JSON and parses it back, with one
 * retry when the parse fails on a duplicate key.
 */
package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.hasProAccess
import com.dorderio.app.utilities.isCompanyMode
import com.dorderio.app.utilities.isTrialOnly
import com.dorderio.app.utilities.toPixels
import com.dorderio.app.utilities.withSizeSegment
import com.dorderio.businesscards.R
import com.dorderio.core.base.filesDir
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.gson
import com.dorderio.core.base.localizeDouble
import com.dorderio.core.util.error
import com.dorderio.core.util.toJsonString
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Copies are made through a JSON round trip in clone rather than by field copying.
 */
class ProjectPage : Cloneable {
    /**
     * Filled from the key "thumbnail" or from the older key "url".
     */
    @SerializedName(alternate = ["url"], value = "thumbnail")
    var thumbnailUrl: String? = null
    @SerializedName(alternate = ["design_id"], value = "id")
    var pageId: Long = 0
    @SerializedName("last_mod")
    var lastModified: Long = 0
    @SerializedName(alternate = ["size_width"], value = "width")
    var width = 0.0
        get() {
            // A missing or zero width is replaced by 300 and stored, so later reads and the
            // width/height ratio see 300. For example, a page read with no size reports 300 × 300.
            if (field == 0.0)
                field = 300.0

            return field
        }
    @SerializedName(alternate = ["size_height"], value = "height")
    var height = 0.0
        get() {
            // Same 300 default as width, so the ratio in getSizedThumbnailUrl never divides by a
            // zero height.
            if (field == 0.0)
                field = 300.0

            return field
        }
    @SerializedName("animation")
    var animation: String? = null
    @SerializedName(alternate = ["minimum_duration", "minimumPageDuration", "minimum_page_duration"], value = "minimumDuration")
    var minimumDuration: Long? = null
    @SerializedName(alternate = ["page_duration"], value = "pageDuration")
    var pageDuration: Long? = null
    @SerializedName(alternate = ["page_in_out_duration"], value = "inOutDuration")
    var inOutDuration: Long? = null
    @SerializedName(alternate = ["animate_elements_together"], value = "animateElementsTogether")
    var animateElementsTogether = false
    @SerializedName(alternate = ["element_animations"], value = "elementAnimations")
    var elementAnimations: MutableMap<String, String>? = null
    @SerializedName(alternate = ["group_animations"], value = "groupAnimations")
    var groupAnimations: MutableList<MutableMap<String, MutableList<String>>>? = null
    @SerializedName(alternate = ["video_duration"], value = "videoDuration")
    var videoDuration: Long? = null
    @SerializedName("format_id")
    var formatId: String = ""
        get() {
            // Gson sets fields by reflection and can leave null in this non-null String, so the
            // getter turns that null into an empty string. The same guard is repeated on the three
            // string fields below.
            if (field == null)
                field = ""

            return field
        }
    @SerializedName("project_id")
    var projectId: String = ""
        get() {
            if (field == null)
                field = ""

            return field
        }
    @SerializedName(alternate = ["size_unit"], value = "unit")
    var unit: String = ""
        get() {
            if (field == null)
                field = ""

            return field
        }

    @SerializedName(alternate = ["size_name"], value = "sizeName")
    var sizeName: String = ""
        get() {
            if (field == null)
                field = ""

            return field
        }

    /**
     * Localized width, a multiplication sign, localized height, then the unit, for example width
     * 300 and height 300 followed by "px".
     */
    val sizeLabel: String
        get() = "${localizeDouble(width)} × ${localizeDouble(height)} ${unit}"

    val sizeDescription: String get() = sizeLabel

    val sizeRepository: SizeRepository
        get() {
            return Dorderio.sharedSizeRepository
        }

    @Suppress("SpellCheckingInspection")
    val cachedSvgFile: java.io.File
        get() {
            // Each read creates the folder designSvgCache/<projectId> under filesDir if it is
            // absent. The return inside apply leaves the getter with <pageId>.svg in that folder,
            // not with the folder itself.
            return java.io.File(filesDir, "designSvgCache${java.io.File.separator}$projectId").apply {
                mkdirs()

                return java.io.File(this, "$pageId.svg")
            }
        }
    /**
     * Lies in Project.pagesDirectory, apart from the per-project cache folder used by
     * cachedSvgFile.
     */
    val svgFile: java.io.File
        get() {
            return svgFile(pageId)
        }

    /**
     * The fallback flag defaults to true when no project is passed, which skips the rewrite of the
     * path prefix.
     */
    fun getSizedThumbnailUrl(desiredSize: String, project: Project? = null, fallback: Boolean = project == null): String {
        var newSize = desiredSize
        val projectThumbnail = if (!fallback && project != null && !project.keepsOriginalThumbnail) {
            val key = project.masterBucketKey
            val originalTemplatesPath = SupportContact.titlesByBucketKey[key]?.format(project.productType())
            val editorTemplatesPath = SupportContact.titlesByProductType[project.productType()]
            // The regional S3 host is normalized, so the prefix test below works for both host
            // spellings.
            val thumbnail = thumbnailUrl?.replace("s3.us-east-1.amazonaws.com", "s3.amazonaws.com")
            // The URL is kept as it is unless it starts with the original templates path followed
            // by a slash. In that case the original prefix is replaced by the editor path: with
            // original "A" and editor "B", "A/x.png" becomes "B/x.png".
            if (fallback || thumbnail == null || editorTemplatesPath == null || originalTemplatesPath == null || !thumbnail.startsWith("$originalTemplatesPath/"))
                thumbnailUrl
            else
                "$editorTemplatesPath${thumbnail.substringAfter(originalTemplatesPath)}"
        } else
            thumbnailUrl

        // A page with no thumbnail gets an empty string rather than a null.
        if (projectThumbnail == null)
            return ""

        // Narrow pages are given smaller images, tested on the ratio width/height. A 100×600 page
        // (ratio 0.17) asking for /1754/ gets /344/, a 200×600 page (0.33) gets /877/, and /877/
        // drops to /344/ below 0.4. Other requested sizes pass through unchanged.
        if (newSize == "/1754/" && width / height < SMALL_RATIO_LIMIT)
            newSize = "/344/"
        else if (newSize == "/1754/" && width / height < MEDIUM_RATIO_LIMIT)
            newSize = "/877/"
        else if (newSize == "/877/" && width / height < MEDIUM_RATIO_LIMIT)
            newSize = "/344/"

        return projectThumbnail.withSizeSegment(newSize)
    }

    /** Matches by id unless only the size counts, then by size, optionally to within a pixel */
    fun LayoutFormat.matchesFormat(pdf: Boolean, onlyBySize: Boolean = false, onlyById: Boolean = false, approximateSize: Boolean = false): Boolean =
        run {
            // Pixel conversions use 72 dpi for PDF projects and 96 dpi otherwise.
            val dpi = if (pdf) 72f else 96f
            val w = this@ProjectPage.width.toFloat()
            val h = this@ProjectPage.height.toFloat()
            val pageUnit = this@ProjectPage.unit
            // The match has an id part and a size part, and both must pass. The id part passes
            // when only size counts, when the page has no formatId and onlyById is off, or when
            // the page formatId equals the format's numeric id or its stringId. The size part
            // passes when onlyById is set without onlyBySize, when width, height and unit are all
            // equal, or, with approximateSize, when both dimensions differ by under one pixel.
            // Pixel pages get a second try at 72 dpi.
            val format = this@matchesFormat
            (onlyBySize || (!onlyById && this@ProjectPage.formatId.isEmpty()) || format.formatId.toString() == this@ProjectPage.formatId || format.stringId == this@ProjectPage.formatId) &&
            ((!onlyBySize && onlyById) || (format.width == w && format.height == h && format.unit == pageUnit) || (approximateSize && format.unit != null && ((abs(toPixels(w, pageUnit, dpi) - toPixels(format.width, format.unit!!, dpi)) < 1f && abs(toPixels(h, pageUnit, dpi) - toPixels(format.height, format.unit!!, dpi)) < 1f) || (pageUnit == "px" && abs(toPixels(w, pageUnit, 72f) - toPixels(format.width, format.unit!!, 72f)) < 1f && abs(toPixels(h, pageUnit, 72f) - toPixels(format.height, format.unit!!, 72f)) < 1f))))
        }

    /**
     * The copy is parsed from this page's JSON, so it shares no lists or maps with the original.
     */
    @Suppress("SpellCheckingInspection")
    public override fun clone(): ProjectPage {
        val json = toJsonString()
        val type = object : TypeToken<ProjectPage>() { }.type
        val result: Result<ProjectPage?> = try {
            Result.success(gson.fromJson<ProjectPage>(json, type))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        val e = result.exceptionOrNull()
        if (e != null) {
            // On a duplicate-key error the JSON is first parsed untyped into a generic structure.
            // That structure is serialized again and then parsed as ProjectPage.
            if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", e)
                val retry: Result<ProjectPage?> = try {
                    val temp: Any? = gson.fromJson(json, object : TypeToken<Any>() { })
                    Result.success(temp?.let { gson.fromJson<ProjectPage>(it.toJsonString(), type) })
                } catch (e1: CancellationException) {
                    throw e1
                } catch (e1: Throwable) {
                    Result.failure(e1)
                }
                // If the retry fails, the failure goes to error together with the source JSON.
                return retry.onFailure { error(Exception("$type cannot be deserialized from $json", it)) }.getOrNull()!!
            } else
                error(Exception("$type cannot be deserialized from $json", e))
        }

        return result.getOrNull()!!
    }

    fun getFormatName(project: Project, addSize: Boolean = false): String {
        val allFormats = Dorderio.sharedFormatsRepository.getAllFormats()
        // Sections whose stringId is "CUSTOM_FORMATS" are custom. Every other section counts as
        // standard.
        val (customFormats, standardFormats) = allFormats.partition { it.stringId == "CUSTOM_FORMATS" }
        val isCompanyFlow = isCompanyMode

        // Passes run in this order, and the first non-null label wins: id only on standard
        // formats, then the project's declared format, size only on standard, size only on custom,
        // approximate size on standard, approximate size only on custom. Last comes the standard
        // size groups, which always give at least the size label.
        return getFormatLabel(isCompanyFlow, standardFormats, addSize, project, byIdOnly = true)
            ?: getFormatLabel(isCompanyFlow, standardFormats, addSize, project, projectFormat = project.projectFormat)
            ?: getFormatLabel(isCompanyFlow, standardFormats, addSize, project, byPredefinedFormatOnly = true)
            ?: getFormatLabel(
                isCompanyFlow,
                customFormats,
                addSize,
                project,
                byPredefinedFormatOnly = true
            )
            ?: getFormatLabel(isCompanyFlow, standardFormats, addSize, project, approximateSize = true)
            ?: getFormatLabel(
                isCompanyFlow,
                customFormats,
                addSize,
                project,
                byPredefinedFormatOnly = true,
                approximateSize = true
            )
            ?: standardFormatLabel(addSize)
    }

    /**
     * Returns null when no format in categories passes the match rules of this pass, which lets
     * getFormatName try its next pass.
     */
    @Suppress("SpellCheckingInspection")
    fun getFormatLabel(
        isCompanyFlow: Boolean,
        categories: List<FormatSection>,
        addSize: Boolean,
        project: Project,
        projectFormat: String? = null,
        byPredefinedFormatOnly: Boolean = false,
        byIdOnly: Boolean = false,
        approximateSize: Boolean = false
    ): String? {
        val pdf = project.isPdf
        // These holders keep the best format and its section, and updateBestMatch and
        // matchesProjectFormat read and change them.
        val formatSection = Ref.ObjectRef<FormatSection>()
        val format = Ref.ObjectRef<LayoutFormat>()

        // The project's own layoutFormat is taken first when it passes the same match. The
        // category search then does not run, so no section name comes from a section.
        format.element = project.layoutFormat
            ?.takeIf {
                it.matchesFormat(
                    pdf = pdf,
                    onlyBySize = byPredefinedFormatOnly,
                    onlyById = byIdOnly,
                    approximateSize = approximateSize
                )
            }

        fun updateBestMatch(f: LayoutFormat, s: FormatSection? = null) {
            // A format named by projectFormat replaces any earlier match when it matches within a
            // pixel. Any other format is taken only while nothing has matched yet, so the first
            // such match is kept.
            if (projectFormat != null && (f.stringId == projectFormat || f.formatId.toString() == projectFormat) && f.matchesFormat(
                    pdf = pdf,
                    onlyBySize = byPredefinedFormatOnly,
                    onlyById = byIdOnly,
                    approximateSize = true
                ) || format.element == null && f.matchesFormat(
                    pdf = pdf,
                    onlyBySize = byPredefinedFormatOnly,
                    onlyById = byIdOnly,
                    approximateSize = approximateSize
                )
            ) {
                format.element = f
                formatSection.element = s
            }
        }

        // A match counts as the project's format if it is the project's own one or carries the given id
        fun matchesProjectFormat(match: Ref.ObjectRef<LayoutFormat>, forProject: Project, formatKey: String?): Boolean =
            match.element != null && (match.element == forProject.layoutFormat || match.element?.stringId == formatKey || match.element?.formatId?.toString() == formatKey)

        if (format.element == null) {
            // The company flow keeps the listed order, otherwise the last categories are tried first
            for (section in if (isCompanyFlow) categories else categories.reversed()) {
                if (section !is LayoutFormat) {
                    for (f in section.formats)
                        updateBestMatch(f, section)
                } else
                    updateBestMatch(section)

                // Without a projectFormat the search stops at the first match. With one, it goes
                // on until the match is the project's own format or the named one.
                if (format.element != null && (projectFormat == null || matchesProjectFormat(format, project, projectFormat)))
                    break
            }
        }

        // When true, the size label shown comes from the matched format; otherwise it comes from
        // this page.
        val selectedSection = matchesProjectFormat(format, project, projectFormat)

        // A match with no section, such as a top-level format or the project's own, uses the
        // format's localized name in place of a section name.
        val sectionName = formatSection.element?.displayName
             ?: format.element?.localizedName

        // A format with an empty display name shows only a size label. Otherwise addSize gives
        // "name (size)" through s1_s2_in_brackets, and without addSize the display name alone is
        // used.
        val name = when {
            format.element == null ->
                null
            format.element!!.displayName.isEmpty() ->
                if (selectedSection)
                    format.element!!.sizeLabel
                else
                    sizeLabel
            else ->
                if (addSize)
                    getStringWithArgs(
                        R.string.s1_s2_in_brackets,
                        format.element!!.displayName,
                        if (selectedSection)
                            format.element!!.sizeLabel
                        else
                            sizeLabel
                    )
                else
                    format.element!!.displayName
        }

        // The section is prefixed, as in "Cards - Standard", except for PDF projects and for
        // trial-only users without pro access.
        return if (
            name != null && sectionName != null && !pdf && (hasProAccess || !isTrialOnly)
        )
            "${sectionName} - ${name}"
        else
            name
    }

    /** Falls back to the standard size groups; a size found in more than one group gives no name */
    private fun standardFormatLabel(addSize: Boolean): String {
        var result: String? = null

        for (group in Dorderio.sharedSizeRepository.standardGroups) {
            val format = findMatchingPage(group)

            if (format != null) {
                if (result != null) {
                    result = null
                    break
                } else
                    result = "${group.localizedName} - ${format.localizedName}"
            }
        }

        // With addSize a found name is bracketed with this page's size label. With no single match
        // only sizeLabel is returned.
        return when {
            result != null && addSize -> getStringWithArgs(
                R.string.s1_s2_in_brackets,
                result,
                sizeLabel
            )
            result != null ->
                result
            else ->
                sizeLabel
        }
    }

    /**
     * Exact comparison with no tolerance: both dimensions are turned into Float and the unit
     * strings must be equal.
     */
    private fun findMatchingPage(group: SizeGroup): PageFormat? =
        group.formats.firstOrNull {
            it.size.width == width.toFloat() &&
            it.size.height == height.toFloat() &&
            it.unit == unit
        }

    /**
     * Runs the same pass order as getFormatName but yields a stringId. It may return null where
     * getFormatName always has a label.
     */
    fun getFormatKey(project: Project, excludeStandardFormats: Boolean = false): String? {
        val allFormats = Dorderio.sharedFormatsRepository.getAllFormats()
        val (customFormats, standardFormats) = allFormats.partition { it.stringId == "CUSTOM_FORMATS" }
        val isCompanyFlow = isCompanyMode

        return findFormatId(isCompanyFlow, standardFormats, project, byIdOnly = true)
            ?: findFormatId(isCompanyFlow, standardFormats, project, projectFormat = project.projectFormat)
            ?: findFormatId(isCompanyFlow, standardFormats, project, byPredefinedFormatOnly = true)
            ?: findFormatId(isCompanyFlow, customFormats, project, byPredefinedFormatOnly = true)
            ?: findFormatId(isCompanyFlow, standardFormats, project, approximateSize = true)
            ?: findFormatId(isCompanyFlow, customFormats, project, byPredefinedFormatOnly = true, approximateSize = true)
            ?: standardFormatKey(excludeStandardFormats)
    }

    private fun standardFormatKey(excludeStandardFormats: Boolean): String? {
        var result: String? = null

        // Excluding standard formats skips the size groups and returns only the page's stored id.
        if (excludeStandardFormats)
            return explicitFormatId

        // Unlike standardFormatLabel, the first group with a matching size wins even if later
        // groups also match.
        for (group in Dorderio.sharedSizeRepository.standardGroups) {
            val page = findMatchingPage(group)
            result = page?.formatStringId

            if (page != null)
                break
        }

        return result ?: explicitFormatId
    }

    private val explicitFormatId: String?
        get() {
            // Both an empty string and "0" count as no stored id.
            return formatId.takeIf { it.isNotEmpty() && it != "0" }
        }

    /**
     * Uses the same rules as getFormatLabel but keeps only a stringId, and goes into nested
     * sections by recursion instead of tracking the section.
     */
    @Suppress("SpellCheckingInspection")
    fun findFormatId(
        isCompanyFlow: Boolean,
        categories: List<FormatSection>,
        project: Project,
        projectFormat: String? = null,
        byPredefinedFormatOnly: Boolean = false,
        byIdOnly: Boolean = false,
        approximateSize: Boolean = false
    ): String? {
        val pdf = project.isPdf
        var stringId = project.layoutFormat?.takeIf { it.matchesFormat(pdf, byPredefinedFormatOnly, byIdOnly, approximateSize) }?.stringId

        for (section in if (isCompanyFlow) categories else categories.reversed()) {
            if (section !is LayoutFormat)
                // Nested sections are searched recursively; their result fills an empty stringId
                // or replaces an earlier one when it is the wanted projectFormat.
                stringId = findFormatId(isCompanyFlow, section.formats, project, projectFormat, byPredefinedFormatOnly, byIdOnly, approximateSize)?.takeIf { stringId == null || it == projectFormat } ?: stringId
            else if (projectFormat != null && (section.stringId == projectFormat || section.formatId.toString() == projectFormat) && section.matchesFormat(
                    pdf,
                    byPredefinedFormatOnly,
                    byIdOnly,
                    approximateSize = true
                ) || stringId == null && section.matchesFormat(
                    pdf,
                    byPredefinedFormatOnly,
                    byIdOnly,
                    approximateSize
                )
            )
                stringId = section.stringId

            // Stops at the first id found, or, when a projectFormat is given, only once that exact
            // id is reached.
            if (stringId != null && (projectFormat == null || stringId == projectFormat))
                break
        }

        return stringId
    }

    override fun toString(): String {
        return "pageId = $pageId, projectId = $projectId"
    }

    /**
     * The id and id() members both return pageId.
     */
    val id: Long get() = pageId

    fun id(): Long = pageId

    /** The stored format id of the page, if any */
    val formatKey: String? get() = explicitFormatId

    fun formatName(project: Project): String = getFormatName(project)

    /** The format name with the page size, as shown under a page */
    fun formatDescription(project: Project): String = getFormatName(project, addSize = true)

    /**
     * skipCache is passed on as the fallback flag of getSizedThumbnailUrl, so it turns off the
     * rewrite of the path prefix.
     */
    fun thumbnailUrl(size: String, project: Project? = null, skipCache: Boolean = project == null): String =
        getSizedThumbnailUrl(size, project, skipCache)

    fun getPreviewUrl() : String {
        // Called with no project, so the URL is never rewritten, and pages with a ratio under 0.4
        // get /344/ in place of /877/.
        return getSizedThumbnailUrl("/877/")
    }

    companion object {
        /**
         * Thresholds on width divided by height. They are used by getSizedThumbnailUrl to pick a
         * smaller image size for narrow pages.
         */
        const val SMALL_RATIO_LIMIT = 0.2
        const val MEDIUM_RATIO_LIMIT = 0.4

        @Suppress("SpellCheckingInspection")
        fun svgFile(pageId: Long) = java.io.File(Project.pagesDirectory, "$pageId.svg")
    }
}
