/*
 * Keeps credit pack screen state in a StateFlow and sends purchase requests to observers as
 * one-off events through a SharedFlow. The setters replace state fields through update, and
 * purchase() reads the selection current at emit time, so a pack is expected to be selected first.
 * latestPurchaseDate reads the stored subscriptions, parses each next-update timestamp and formats
 * the latest one as a long date in the app locale.
 */
package com.dorderio.app.viewmodel.credits

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.model.UserSubscription
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.userSubscriptions
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class CreditPacksViewModel @Inject constructor(
    application: Application
) : AndroidViewModel(application) {
    companion object {
        private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.US)

        /**
         * Returns null instead of throwing when the date text can't be parsed, so mapNotNull drops
         * that subscription.
         */
        private fun UserSubscription.parsePurchaseDate(): Date? {
            return try {
                // Falls back to UTC when the subscription's time zone can't be resolved
                timestampFormat.timeZone = try {
                    TimeZone.getTimeZone(nextUpdate.timezone)
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t

                    TimeZone.getTimeZone("UTC")
                }

                timestampFormat.parse(nextUpdate.date)
            } catch (t: Throwable) {
                // Cancellation is rethrown so the catch-all doesn't swallow it.
                if (t is CancellationException) throw t

                null
            }
        }
    }

    private val mutableState = MutableStateFlow(CreditPacksState())
    val state = mutableState.asStateFlow()

    /**
     * With no replay or buffer, an event emitted while nothing collects is lost.
     */
    private val mutableEvents = MutableSharedFlow<CreditPacksEvent>()
    val events = mutableEvents.asSharedFlow()

    /**
     * Recomputed on each read; null when there are no subscriptions or none of their dates parse.
     */
    val latestPurchaseDate: String?
        get() = userSubscriptions()?.asSequence()
            ?.mapNotNull { it.parsePurchaseDate() }
            ?.maxOrNull()
            ?.let { DateFormat.getDateInstance(DateFormat.LONG, appLocale()).format(it) }

    /**
     * The emitted pack may be null if none was selected.
     */
    fun purchase() = viewModelScope.launch {
        mutableEvents.emit(CreditPacksEvent.Purchase(state.value.selectedCreditPack))
    }

    fun setComparisonProduct(product: SkuDetails?) {
        mutableState.update { it.copy(comparisonProduct = product) }
    }

    fun selectCreditPack(creditPack: String?, creditPackPrice: String?) {
        mutableState.update {
            it.copy(
                selectedCreditPack = creditPack,
                selectedCreditPackPrice = creditPackPrice
            )
        }
    }
}
