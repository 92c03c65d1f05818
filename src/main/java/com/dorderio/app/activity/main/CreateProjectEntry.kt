/*
 * Creates new design projects and opens the design editor on them. A given size becomes either a
 * matching fixed layout format or a custom width, height and unit format. The animation path picks
 * a random template ID from config and refetches config remotely when the cached list is empty.
 * Both paths pass JSON parameters to createProjectFrom, and its callback posts cmdDestroyEditor
 * before starting DesignEditorActivity with the project, its ID and its folder ID.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Size
import com.dorderio.app.postEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.cookieAppName
import com.dorderio.app.utilities.defaultParams
import com.dorderio.app.utilities.isTrialExhausted
import com.dorderio.app.utilities.limitedMode
import com.dorderio.app.utilities.matchingLayoutFormats
import com.dorderio.app.utilities.showError
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.warn
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.random.Random

interface CreateProjectEntry : CustomFormatSelection {

    fun createProjectWithSize(width: Double, height: Double, unit: String, flowFlagName: String) {
        val size = Size(width, height)

        val fixedFormat = matchingLayoutFormats(size, unit).firstOrNull()

        val joParams = JSONObject().apply {
            // Only the first matching format is used, and a format ID of 0 counts as no match, so
            // such a size falls through to the custom_format object.
            if (fixedFormat != null && fixedFormat.formatId != 0L)
                put("format", fixedFormat.formatId)
            else
                put("custom_format", JSONObject()
                        .put("width", width)
                        .put("height", height)
                        .put("unit", unit)
                )
        }

        // The project may be null in the callback, so it is serialized with a safe call.
        createProjectFrom(joParams) { project, projectId, spaceId ->
            BusEvent("cmdDestroyEditor").postDelayed()

            getActivity()?.run {
                // The caller's flowFlagName becomes an extra set to true, so each entry point
                // picks the flag the editor sees; the size is also sent as JSON for the blank
                // preview.
                startActivity(intentFor<DesignEditorActivity>(
                        "argProjectId" to projectId,
                        "argProject" to project?.toJson(),
                        "argFolderId" to spaceId,
                        "argPreviewBlankSize" to size.toJsonString(),
                        flowFlagName to true
                ))
            }
        }
    }

    fun ScreenFragment.createProjectForAnimation() {
        Analytics.logSimpleEvent("Try animation")

        lifecycleScope.launch {
            // With the trial exhausted or limited mode on, template lookup is skipped and a blank
            // 1024 by 1024 px project flagged argShowcaseAnimation is created instead.
            if (isTrialExhausted || limitedMode) {
                createProjectWithSize(1024.0, 1024.0, "px", "argShowcaseAnimation")
                return@launch
            }

            showProgress(R.string.processing)

            val flavor = cookieAppName

            // Template IDs per app flavor, falling back to the "default" list
            var jaTemplateIds = Dorderio.config?.optJSONObject("templates")?.optJSONObject("try_animation_ids")?.let { configJo ->
                configJo.optJSONArray(flavor) ?: configJo.optJSONArray("default")
            }

            if ((jaTemplateIds?.length() ?: 0) == 0) {
                // Runs only when the cached config has no IDs for this flavor or for "default";
                // the first element of the fetch result is read as the config JSON.
                jaTemplateIds = Dorderio.configRepository().fetchRemote(false)?.first?.optJSONObject("templates")?.optJSONObject("try_animation_ids")?.let { configJo ->
                    configJo.optJSONArray(flavor) ?: configJo.optJSONArray("default")
                }
            }

            if ((jaTemplateIds?.length() ?: 0) == 0) {
                warn("Could not load config try animation template IDs")
                // The error is shown only when dismissProgressDialog returns true.
                if (dismissProgressDialog())
                    showError()
                return@launch
            }

            // Pick a random non-zero template ID from the configured list
            val templateId = (0 until jaTemplateIds!!.length()).asSequence()
                    .map { jaTemplateIds.optLong(it) }
                    .filter { it != 0L }
                    .toList()
                    .randomOrNull(Random)

            // optLong gives 0 for entries that are not numbers, so a list like [0, "abc"] filters
            // down to nothing and randomOrNull returns null.
            if (templateId == null) {
                warn("Corrupt config try animation template IDs: $jaTemplateIds")
                if (dismissProgressDialog())
                    showError()
                return@launch
            }

            if (dismissProgressDialog()) {
                // The chosen ID is added as "template" to defaultParams(), and the project is
                // created only when dismissProgressDialog returns true.
                val joParams = defaultParams().put("template", templateId)
                createProjectFrom(joParams) { project, projectId, spaceId ->
                    "cmdDestroyEditor".postEvent()

                    // The qualified this resolves getActivity on the interface rather than on the
                    // ScreenFragment receiver.
                    this@CreateProjectEntry.getActivity()?.run {
                        startActivity(intentFor<DesignEditorActivity>(
                                "argProjectId" to projectId,
                                "argProject" to project?.toJson(),
                                "argFolderId" to spaceId,
                                "cmdShowAnimation" to true
                        ))
                    }
                }
            }
        }
    }
}
