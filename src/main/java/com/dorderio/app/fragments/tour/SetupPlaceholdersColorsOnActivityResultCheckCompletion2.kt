/*
 * Runs once both the content load and the colors load have finished, then turns the chosen color
 * into a brand kit change for the placeholder named by key. The Ref.BooleanRef flags are shared
 * with the code that sets them, so their current values are read each time this lambda is invoked.
 * On error it hides the progress view and shows an error. Otherwise it PATCHes the linked existing
 * color, creates a new color through addNewAndUpdateOrAdd, or, when color is zero, only hides the
 * progress view.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import com.dorderio.app.ApiEnvironment
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.getBrandKitColors
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.doNotAppendCredentials
import com.dorderio.app.utilities.hexColor
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.core.util.changeVisibility
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SetupPlaceholdersColorsOnActivityResultCheckCompletion2(private val contentLoaded: Ref.BooleanRef, private val colorsLoaded: Ref.BooleanRef, private val error: Ref.BooleanRef, private val setup: SetupPlaceholdersColors, private val key: String, private val color: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If either flag is still false, another load is outstanding, so nothing happens and a
        // later invocation can finish the work.
        if (contentLoaded.element && colorsLoaded.element) {
            if (error.element) {
                setup.progressView?.changeVisibility(View.GONE)

                setup.showError()
            } else {
                val content = setup.brandKitContext.findContent(key)
                // The existing brand kit color linked to this content, if any
                val update = if (content != null) {
                    setup.brandKitContext.getBrandKitColors()!!.firstOrNull { it.id == content.libraryResourceId }
                } else null

                // The URL embeds the existing color's id and is used only in the PATCH branch
                // below, where update is non-null.
                val url = "${BrandKitAssetType.COLOR.apiPath(setup.brandKitContext.owner)}/${update?.id}"

                if (update != null && color != 0) {
                    // A clone carries the new hex code, so the cached update object keeps its old
                    // value until the server confirms.
                    val newColor = update.clone().apply {
                        colorCode = color.hexColor
                    }

                    setup.progressView?.changeVisibility(View.VISIBLE)

                    FirestarterK<JSONObject>(
                        endpoint = url,
                        params = newColor.toJson().toJsonBody(),
                        env = ApiEnvironment.forBrandKit(),
                        method = MethodType.PATCH,
                        doNotAppendCredentials = doNotAppendCredentials(),
                        parseErrorResponse = false,
                        ignore403 = false,
                        doubleTimeouts = false,
                        grabRedirectUrl = false,
                        cookies = null
                    ) { response ->
                        setup.progressView?.changeVisibility(View.GONE)

                        if (response.result != null) {
                            // Only after a non-null result is the cached color changed, and then
                            // the placeholder is refreshed through updateOrAddAsset.
                            update.colorCode = newColor.colorCode

                            setup.updateOrAddAsset(update, key)
                        } else
                            setup.showError()
                    }
                } else if (color != 0) {
                    val newColor = BrandKitColor().apply {
                        colorCode = color.hexColor
                    }

                    setup.addNewAndUpdateOrAdd(newColor, key)
                } else
                    setup.progressView?.changeVisibility(View.GONE)
            }
        }
    }
}
