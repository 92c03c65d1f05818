package com.dorderio.app.fragments.create

import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.model.OurAd
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.network.model.LegacySuccessChangedCallback
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.core.util.addArgument
import com.dorderio.core.util.startActivityForResult
import com.dorderio.core.util.toolbarActivity
import com.google.gson.reflect.TypeToken

/**
 * With more format sections the company id is not used; otherwise the cached sections are scoped
 * to it.
 */
suspend fun Create.fillPagerIsEmptyCache(
    useMoreFormatSections: Boolean
) = if (useMoreFormatSections) formatsRepository.cachedMoreFormatSections() else formatsRepository.cachedFormatSections(getCompanyIdString())

private suspend fun Create.onCreateViewRefresh() {
    refreshFromNetworkDefault()
}

private suspend fun Create.onTabSelectedAction(addOwnFormat: Boolean) {
    val result = sizeRepository.fetchStandardSizes()

    setMainProgressVisibility(View.GONE)

    // The progress indicator is hidden before this check, so it clears whether the fetch succeeds
    // or fails.
    if (!result.success)
        showErrorToast()
    else {
        if (addOwnFormat) {
            toolbarActivity?.showDialog(DialogScreen.ADD_FORMAT.create().apply {
                if (templateCollection != null) addArgument("argTemplatesCollection" to templateCollection!!.ordinal)
            })
        } else {
            // With no template collection, -1 is passed in place of an ordinal.
            startActivityForResult<FormatOrderActivity>(6001,
                "argCreateFlow" to true,
                "argTemplatesCollection" to (templateCollection?.ordinal ?: -1)
            )
        }
    }
}

/**
 * Each size becomes a "widthxheight" string followed by its group key, so 85 by 55 under key "mm"
 * gives "85x55mm".
 */
private suspend fun Create.getPrintSizesStructure() = sizeRepository.loadPrintSizes().toMap().entries.flatMap { group ->
    group.value.map {
        "${it.widthValue}x${it.heightValue}${group.key}"
    }
}

private suspend fun Create.refreshFromNetworkAds(sortedNewResponse: List<OurAd>, voluntaryRefresh: Boolean, response: LegacySuccessChangedCallback) {
    handleRefreshed(voluntaryRefresh, response.changed, true)
}

class RestrictedTemplateTypeToken : TypeToken<RestrictedTemplate>()

class AnyTypeToken : TypeToken<Any>()
