/*
 * Lets the user pick a new size for one page of a project and applies it. The activity reads the
 * project and a 1-based page number from its intent and gives up if the project has no id or no
 * pages. If the format list or the size limits are empty, it first fetches the standard sizes
 * behind a progress dialog, then shows the format selection screen. Selections come back as bus
 * events; each is compared with the page's current format, and an unchanged size is confirmed
 * through a dialog before resizeProject runs.
 */
package com.dorderio.app.activity

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.utilities.findFormatsForSize
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.app.utilities.resizeProject
import com.dorderio.app.utilities.showToast
import com.dorderio.businesscards.R
import com.dorderio.core.util.alert
import com.dorderio.core.util.cancelButton
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchTask
import com.dorderio.core.util.showDialog
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class ResizeActivity : Hilt_ResizeActivity() {
    private lateinit var project: Project

    @Inject
    lateinit var formatsRepository: FormatsRepository

    @Inject
    lateinit var sizeRepository: SizeRepository

    /**
     * The page number is 1-based; it is turned into an index with currentPage - 1 when the page is
     * read.
     */
    private var currentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.resize)

        // The empty Project fallback has no id, so the check below finishes the activity.
        project = intent.projectFromIntent() ?: Project()
        currentPage = intent.getIntExtra("argEditorCurrentPage", 1)

        lifecycleScope.launchTask {
            if (project.id.isEmpty())
                return@launchTask finish()
            if (project.pages.isEmpty())
                return@launchTask finish()

            // Both repositories are read on the IO dispatcher, and the fetch runs if either the
            // format list or the size limits are empty.
            val formatsMissing = withContext(ioDispatcher()) {
                formatsRepository.getFormats().isEmpty() || sizeRepository.limits.isEmpty()
            }

            if (!formatsMissing) {
                // The selection screen is shown only on a fresh start, not when the activity is
                // recreated from saved state.
                if (savedInstanceState == null)
                    showScreen(Screen.FORMAT_SELECTION)

                return@launchTask
            }

            // Formats or size limits are not available yet, fetch them before showing the selection
            showProgress(R.string.loading)
            // While loading, dismissing the dialog finishes the activity, so backing out of the
            // spinner closes the screen.
            progressDialog?.setOnDismissListener { finish() }

            sizeRepository
                .fetchStandardSizes()
                .let { response ->
                    if (response.success) {
                        // The listener is cleared on success so dismissing the dialog here does not
                        // also finish the activity.
                        progressDialog?.setOnDismissListener(null)
                        hideProgress()

                        // The screen or the error toast appears only while the activity is
                        // resumed; otherwise the result is dropped silently.
                        if (resumed)
                            showScreen(Screen.FORMAT_SELECTION)
                    } else if (resumed) {
                        showToast()
                    }
                }
        }
    }

    private fun resize(layoutFormat: LayoutFormat, unit: String, allFormats: List<LayoutFormat>) {
        // The last argument is 0 for static or uncategorised formats. Otherwise it is the id of
        // the first format in allFormats with the same category, falling back to the selected
        // format's own id. For example, if the selected id is 7 and the first format in its
        // category has id 3, then 3 is passed.
        resizeProject(project, currentPage, layoutFormat.width, layoutFormat.height, unit,
            if (!layoutFormat.isStatic && !layoutFormat.category.isNullOrEmpty())
                allFormats.find { it.category == layoutFormat.category }?.id ?: layoutFormat.id
            else 0
        )
    }

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdEditorCloseAndGo" -> finish()

            else -> lifecycleScope.launchTask {
                // Only selections tagged with this activity's hash code (a listed format's as its
                // number, the custom size row's as its id) are handled, so events aimed at another
                // instance are ignored.
                if (event.command == "cmdFormatSelected" && this@ResizeActivity.hashCode().let { it == event.number || it == event.id }) {
                    val allFormats = formatsRepository.getAllFormats()

                    val selectedFormat = event.data as LayoutFormat
                    val unit = selectedFormat.unit ?: "px"

                    val page = project.pages[currentPage - 1]
                    val formatKey = page.getFormatKey(project)
                    // A page whose format key matches a category uses that format; otherwise the
                    // first format matching the page's width, height and unit is used, and the
                    // result may be null.
                    val currentFormat = (if (formatKey != null)
                        allFormats.find { it.category == formatKey }
                    else
                        null) ?: findFormatsForSize(Size(page.width, page.height), page.unit, allFormats).firstOrNull()

                    // A selection equal in width, height and unit to the current format asks
                    // before resizing; the positive button still resizes, as a duplicate.
                    if (currentFormat != null &&
                        currentFormat.width == selectedFormat.width &&
                        currentFormat.height == selectedFormat.height &&
                        currentFormat.unit == unit
                    ) {
                        alert(R.string.the_design_is_already_of_this_size_etc) {
                            positiveButton(R.string.action_duplicate) { resize(selectedFormat, unit, allFormats) }
                            cancelButton { }
                        }.showDialog()
                    } else {
                        resize(selectedFormat, unit, allFormats)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 9100 sets RESULT_OK and finishes whatever resultCode was returned.
        if (requestCode == 9100) {
            setResult(RESULT_OK)
            finish()
        }
    }
}
