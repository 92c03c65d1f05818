/*
 * Decides how the print order screen reacts when selected pages cannot be printed, by running the
 * first matching branch of one when. The branches are tried in this order: send a small px project
 * back to the editor for repair, contact support when every selected page is unsupported, offer
 * Auto fix for px pages, explain size mismatches with the format, and otherwise contact support.
 * Each branch finishes the activity at once or shows a dialog whose dismissal finishes it, unless
 * the shared autofixing flag was set.
 */
package com.dorderio.app.activity.main

import android.app.Activity.RESULT_OK
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.convertToPixels
import com.dorderio.app.utilities.isAutoFixDisabled
import com.dorderio.businesscards.R
import com.dorderio.core.base.format
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.setCancelButton
import com.dorderio.core.util.setOkButton
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.warn
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * autofixing is a BooleanRef, so the code that builds this object can see it change when Auto fix
 * is chosen.
 */
private class OrderPrintNotSupportedCoroutine(
    private val format: LayoutFormat?,
    private val activity: OrderPrintActivity,
    private val pagesWithBrokenData: List<ProjectPage>,
    private val unsupportedSelectedPages: List<Int>,
    private val supportType: Support,
    private val dpi: Float,
    private val tolerance: Float,
    private val autofixing: Ref.BooleanRef
) {
    fun execute() {
        val format = format
        // This branch needs a known format, at most two selected pages and at least one broken
        // page. Each broken page must be in px, with its width and height within tolerance of the
        // format size converted at dpi. The argPrintRepairProject extra must not already be true.
        // format.unit must be non-null here, or the !! throws.
        when {
            // Pages that only differ because they are in px can be repaired by the editor
            format != null && activity.pages.size.let { it <= 2 } && pagesWithBrokenData.any() &&
                pagesWithBrokenData.all { page ->
                    page.unit == "px" &&
                        abs(convertToPixels(format.width, format.unit!!, dpi) - page.width) < tolerance &&
                        abs(convertToPixels(format.height, format.unit!!, dpi) - page.height) < tolerance
                } &&
                !activity.intent.getBooleanExtra("argPrintRepairProject", false) -> {
                warn("All unsupported selected pages can be autofixed by reopening in the editor and saving them")
                activity.orderSubmitted = true
                // Returns the project to the caller with the repair flag and the selected pages.
                // The editor opens at the last selected index plus one, so pages [0, 3] give 4.
                activity.setResult(
                    RESULT_OK,
                    activity.intentFor<DesignEditorActivity>(
                        "argProject" to activity.project.toJson(),
                        "argPrintRepairProject" to true,
                        "argPrintPages" to activity.pages,
                        "argEditorCurrentPage" to activity.pages.last() + 1
                    )
                )
                activity.finish()
            }

            // Also taken when both lists are empty, since 0 equals 0.
            unsupportedSelectedPages.size == activity.pages.size -> {
                warn("All selected pages are unsupported for printing")
                activity.contactSupport(
                    type = supportType,
                    fromPrintOrder = true,
                    extraDescription = activity.supportDetails,
                )
                activity.finish()
            }

            // Each unsupported entry is used as an index into the project's pages, so it must be
            // in range.
            unsupportedSelectedPages.any { activity.project.pages[it].unit == "px" } -> {
                val dialog = showCompat(
                    alertCompat(
                        activity,
                        message = getStringRes(R.string.at_least_one_page_is_sized_in_pixels_etc) + if (isAutoFixDisabled()) "" else "\n${getStringRes(R.string.tap_auto_fix_to_automatically_copy_your_whole_project_etc)}",
                        setup = {
                            warn("Some selected pages are unsupported for printing because they are in px")

                            if (isAutoFixDisabled()) {
                                setOkButton {}
                                neutralButton(R.string.contact_s.format(SupportContact.contactName())) {
                                    activity.showSupportDialog()
                                }
                            } else {
                                positiveButton(R.string.auto_fix) {
                                    // The flag is set before the fix starts, so the dismiss
                                    // listener below keeps the activity open.
                                    autofixing.element = true
                                    activity.autoFixForPrint(unsupportedSelectedPages)
                                }
                                setCancelButton {}
                            }
                        }
                    )
                )
                // Dismissal closes the activity unless Auto fix was chosen. If showCompat returns
                // null, no listener is set and the activity stays open.
                dialog?.setOnDismissListener {
                    if (!autofixing.element)
                        activity.finish()
                }
            }

            format != null && unsupportedSelectedPages.isNotEmpty() -> {
                warn("Some selected pages are unsupported for printing because they have different dimensions than the project")

                // The label is the name with the size in brackets, or only the size label when the
                // name is null or empty.
                val compatibleFormats = format.name.let { name ->
                    if (!name.isNullOrEmpty())
                        R.string.s1_s2_in_brackets.format(name, format.sizeLabel)
                    else
                        format.sizeLabel
                }
                // The second branch already caught equal sizes, so isSubset is true here and
                // isLast depends only on whether auto fix is disabled.
                val isSubset = unsupportedSelectedPages.size != activity.pages.size
                val isLast = isSubset && !isAutoFixDisabled()
                val message =
                    R.string.some_of_your_selected_pages_are_sized_differently_from_your_projects_format_s_etc.format(
                        compatibleFormats
                    ) + if (isLast) "\n${getStringRes(R.string.tap_auto_fix_to_automatically_copy_your_whole_project_etc)}" else ""

                val dialog = showCompat(
                    alertCompat(
                        activity,
                        message = message,
                        setup = {
                            setOkButton {}
                            if (isLast) {
                                negativeButton(R.string.auto_fix) {
                                    autofixing.element = true
                                    activity.autoFixForPrint(unsupportedSelectedPages)
                                }
                            } else {
                                neutralButton(R.string.contact_s.format(SupportContact.contactName())) {
                                    activity.showSupportDialog()
                                }
                            }
                        }
                    )
                )
                dialog?.setOnDismissListener {
                    if (!autofixing.element)
                        activity.finish()
                }
            }

            else -> {
                // Reached when no unsupported page is in px and either the format is null or no
                // selected page is unsupported.
                warn("All selected pages are supported for printing, but it's still not possible to print")
                activity.contactSupport(
                    type = supportType,
                    fromPrintOrder = true,
                    extraDescription = activity.supportDetails,
                )
                activity.finish()
            }
        }
    }
}
