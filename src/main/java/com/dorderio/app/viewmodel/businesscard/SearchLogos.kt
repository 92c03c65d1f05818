/*
 * Launches a coroutine in the view model scope that searches logos for a brand while a progress
 * event is shown. On failure it sets an error and hands the optional callback an empty list with a
 * null count. On success it limits the logos, logs an analytics event, clears progress, stores the
 * limited list in state and passes it to the callback with the full result count.
 */
package com.dorderio.app.viewmodel.businesscard

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.dorderio.app.model.CompanyLogo
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.getLogoLimit
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.isNetworkAvailable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun DigitalCardViewModel.searchLogos(context: Context, brand: String, callback: (suspend (List<CompanyLogo>, Int?) -> Unit)? = null) {
    viewModelScope.launch {
        val applicationContext = context.applicationContext
        mutableEvents.emit(CardCreationResult.ProgressState(true))
        val (status, companyLogos) = repository.searchLogo(brand)
        if (companyLogos == null) {
            val key = "logo_dev_$status"
            val description = if (applicationContext.isNetworkAvailable())
                getStringWithArgs(R.string.please_try_again_later_or_contact_support_at_s, getStringRes(R.string.support_at_app_com))
            else
                getStringRes(R.string.please_check_your_internet_connection_and_try_again)

            setErrorState(key, description)
            // A null count separates failure from a successful search that found nothing, which
            // reports a count of 0.
            callback?.invoke(emptyList(), null)
            return@launch
        }

        val limitedLogos = limitLogos(companyLogos, getLogoLimit())
        Analytics.logEvent("Auto Detect Logo", mapOf("brand" to brand))
        // Progress is cleared only on the success path; the failure branch returns before this
        // line.
        mutableEvents.emit(CardCreationResult.ProgressState(false))

        mutableState.update { currentState ->
            currentState.copy(
                logos = limitedLogos
            )
        }

        // The count is the size before limiting: 12 results limited to 5 invoke the callback with
        // 5 logos and 12.
        callback?.invoke(limitedLogos, companyLogos.size)
    }
}
