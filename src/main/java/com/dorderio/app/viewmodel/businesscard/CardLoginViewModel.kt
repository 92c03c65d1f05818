/*
 * Holds the state of a business-card onboarding form in a StateFlow of CardOnBoardingState and
 * sends one-shot actions (Next, Finish) to the screen over a SharedFlow. Each setter replaces one
 * field through a copy of the state. Only setAgreed, setReady and setCardType also call saveState,
 * which writes the whole state as JSON into the SavedStateHandle. prefill must run before the form
 * is shown: it restores a pending card from default preferences or the saved-state snapshot, or
 * else fills empty fields from user details, partner config and a stored profile picture, and then
 * marks the form ready. start records the chosen card type and flow, then emits Next or Finish.
 */
package com.dorderio.app.viewmodel.businesscard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CardType
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isPartnerAccount
import com.dorderio.app.utilities.isPremiumAccount
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getString
import com.dorderio.core.base.gson
import com.dorderio.core.base.putString2
import com.dorderio.core.util.analyticsValue
import com.dorderio.core.util.error
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.toJson
import com.dorderio.core.util.warn
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hilt supplies the SavedStateHandle, which keeps the JSON snapshot written by saveState under
 * CARD_CREATION_STATE_KEY, so prefill can read it back in a new instance.
 */
@HiltViewModel
class CardLoginViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    private val configRepository: ConfigRepository,
    private val userRepository: UserRepository,
    application: Application
) : AndroidViewModel(application) {

    /**
     * With default settings the shared flow has no replay, so actions emitted while no collector
     * is subscribed are dropped; the screen must collect events before next or finish run.
     */
    private val eventFlow = MutableSharedFlow<CardOnBoardingAction>()
    val events = eventFlow.asSharedFlow()

    /**
     * Starts from the CardOnBoardingState defaults; each update swaps in a new copy rather than
     * mutating fields.
     */
    private val state = MutableStateFlow(CardOnBoardingState())
    val stateFlow = state.asStateFlow()

    /**
     * Read fresh from the current state on each access, so it reflects the latest hasCreatedCard
     * value.
     */
    val isFormValid: Boolean get() = stateFlow.value.hasCreatedCard

    /**
     * True once the state's prefilled flag is set; prefill uses it to decide whether a pending
     * card may replace the form.
     */
    val isDigitalCard get() = stateFlow.value.prefilled

    /**
     * Plain flag that callers set and clear; nothing in this class changes it.
     */
    var waitingForReturn = false

    val isWaitingForReturn: Boolean get() = waitingForReturn

    /**
     * Must be set before prefill runs; together with a non-digital card it makes prefill check the
     * pending card before the saved-state snapshot.
     */
    var isNewFlow = false

    /**
     * Evaluated once at construction; prefill calls isPremiumAccount() again rather than reading
     * this field.
     */
    var isPremium = isPremiumAccount()

    companion object {
        const val CARD_CREATION_STATE_KEY = "CARD_CREATION_STATE"
    }

    /**
     * These plain setters do not call saveState, so their values reach the SavedStateHandle only
     * when a later saveState runs.
     */
    fun setLogo(value: String?) {
        state.update { it.copy(logo = value) }
    }
    fun setCompanyPhone(value: String) {
        state.update { it.copy(phoneNumber = value) }
    }

    fun setProfilePicture(value: String?) {
        state.update { it.copy(profilePicture = value) }
    }

    /**
     * The state is serialized when the launched coroutine runs on the main dispatcher, so it
     * captures the latest value at that moment rather than at the call.
     */
    fun saveState() {
        viewModelScope.launch(mainDispatcher) {
            savedStateHandle[CARD_CREATION_STATE_KEY] = toJson(stateFlow.value)
        }
    }

    /** Records the onboarding page the user is on now. */
    fun setCurrentScreen(screen: Screen) = state.update { it.copy(currentScreen = screen) }

    fun setCompanyWebsite(value: String) {
        state.update { it.copy(companyWebsite = value) }
    }

    /**
     * Launched so callers need not suspend; refresh is passed through unchanged in the Finish
     * action.
     */
    fun finish(refresh: Boolean) = viewModelScope.launch {
        eventFlow.emit(CardOnBoardingAction.Finish(refresh))
    }

    fun next() = viewModelScope.launch {
        eventFlow.emit(CardOnBoardingAction.Next)
    }

    /**
     * Routing: ONBOARDING with DIGITAL emits Next; ONBOARDING with any other card type emits
     * Finish(false); any other flow emits Finish(false). The card type logged and stored is the
     * one already in the state.
     */
    fun start(flow: CardLoginFlow) {
        val cardType = stateFlow.value.cardType
        state.update { it.copy(cardLoginFlow = flow) }
        Analytics.logEvent("Card Type chosen", mapOf("type" to cardType.analyticsValue))
        Analytics.logEvent("Card Flow", mapOf("flow" to flow.analyticsValue))
        // Stores the enum constant names, so renaming a CardType or CardLoginFlow constant changes
        // the stored values.
        getDefault().putString2("prefsKeyCardType", cardType.name)
        getDefault().putString2("prefsKeyCardLoginFlow", flow.name)
        if (flow == CardLoginFlow.ONBOARDING) {
            when (cardType) {
                CardType.DIGITAL -> next()
                else -> finish(false)
            }
        } else {
            finish(false)
        }
    }

    /**
     * Sources are tried in order and the first that yields a state wins: a pending card (new flow
     * only), the saved-state snapshot, a pending card again, then field-by-field defaults.
     */
    suspend fun prefill() {
        if (isDigitalCard.not() && isNewFlow) {
            try {
                val pendingJson = getDefault().getString("prefsKeyPendingDigitalCard", null)

                // Both a missing value and an empty JSON object count as no pending card.
                if (pendingJson != null && pendingJson != "{}") {
                    val type = object : TypeToken<CardOnBoardingState>() {}.type
                    val pendingState = try {
                        gson.fromJson<CardOnBoardingState>(pendingJson, type)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        // On a duplicate-key error the text is parsed into a generic structure,
                        // written back with toJson and parsed again into the state; any other
                        // error, or a failed retry, is reported and yields null.
                        if (e is com.google.gson.JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                            warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", e))

                            // Fallback to do remove duplicate keys in the JSON
                            // If duplicate keys are the issue, this will filter them
                            try {
                                val jsonObject = gson.fromJson<Any>(pendingJson, object : TypeToken<Any>() {})
                                jsonObject?.let {
                                    val jsonContent = toJson(jsonObject)
                                    gson.fromJson<CardOnBoardingState>(jsonContent, type)
                                }
                            } catch (e2: CancellationException) {
                                throw e2
                            } catch (e2: Throwable) {
                                error(Exception("${CardOnBoardingState::class.java} cannot be deserialized from $pendingJson", e2))
                                null
                            }
                        } else {
                            error(Exception("${CardOnBoardingState::class.java} cannot be deserialized from $pendingJson", e))
                            null
                        }
                    }

                    // A parsed pending card replaces the whole state and ends prefill, so the
                    // snapshot and default-filling steps are skipped.
                    if (pendingState != null) {
                        state.update { pendingState }
                        setReady(true)
                        return
                    }
                }
            } catch (e: Throwable) {
                // Cancellation is rethrown so the calling coroutine stops; other failures are
                // logged and prefill continues with the snapshot.
                if (e is CancellationException) throw e
                logThrowable(6, e)
            }
        }


        val savedStateJson = savedStateHandle.get<String>(CARD_CREATION_STATE_KEY)

        if (savedStateJson != null) {
            // Parsing runs in a separately launched coroutine, so prefill returns before the state
            // is restored; ready is not set here and comes from the ready field stored in the
            // snapshot.
            viewModelScope.launch(mainDispatcher) {
                val type = object : TypeToken<CardOnBoardingState>() {}.type
                val prefilledState = try {
                    gson.fromJson<CardOnBoardingState>(savedStateJson, type)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    if (e is com.google.gson.JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                        // Report the warning that the main deserialization failed
                        warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", e))

                        // Fallback to do remove duplicate keys in the JSON
                        // If duplicate keys are the issue, this will filter them
                        try {
                            val jsonObject = gson.fromJson<Any>(savedStateJson, object : TypeToken<Any>() {})
                            jsonObject?.let {
                                val jsonContent = toJson(jsonObject)
                                gson.fromJson<CardOnBoardingState>(jsonContent, type)
                            }
                        } catch (e2: CancellationException) {
                            throw e2
                        } catch (e2: Throwable) {
                            error(Exception("${CardOnBoardingState::class.java} cannot be deserialized from $savedStateJson", e2))
                            null
                        }
                    } else {
                        error(Exception("${CardOnBoardingState::class.java} cannot be deserialized from $savedStateJson", e))
                        null
                    }
                }

                if (prefilledState != null) {
                    withContext(ioDispatcher) {
                        state.update { prefilledState }
                    }
                }
            }
            // Returns whenever a snapshot string exists, even if it later fails to parse, so the
            // remaining defaults are not applied in that case.
            return
        }

        // A prefilled digital card keeps its own values and gets no further defaults.
        if (isDigitalCard) return

        // Runs whatever isNewFlow is; when the first check already ran and found nothing, the same
        // preference is read and parsed again.
        try {
            val pendingJson = getDefault().getString("prefsKeyPendingDigitalCard", null)

            if (pendingJson != null && pendingJson != "{}") {
                val type = object : TypeToken<CardOnBoardingState>() {}.type
                val pendingState = try {
                    gson.fromJson<CardOnBoardingState>(pendingJson, type)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                        warn(
                            Exception(
                                "Duplicate JSON key, falling back to remove duplicates and retry",
                                e
                            )
                        )

                        // Fallback to do remove duplicate keys in the JSON
                        // If duplicate keys are the issue, this will filter them
                        try {
                            val jsonObject = gson.fromJson<Any>(pendingJson, object : TypeToken<Any>() {})
                            jsonObject?.let {
                                val jsonContent = toJson(jsonObject)
                                gson.fromJson<CardOnBoardingState>(jsonContent, type)
                            }
                        } catch (e2: CancellationException) {
                            throw e2
                        } catch (e2: Throwable) {
                            error(
                                Exception(
                                    "${CardOnBoardingState::class.java} cannot be deserialized from $pendingJson",
                                    e2
                                )
                            )
                            null
                        }
                    } else {
                        error(
                            Exception(
                                "${CardOnBoardingState::class.java} cannot be deserialized from $pendingJson",
                                e
                            )
                        )
                        null
                    }
                }

                if (pendingState != null) {
                    state.update { pendingState }
                    setReady(true)
                    return
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(6, e)
        }

        if (isPremiumAccount()) {
            // Cached details are used first; otherwise a fetch is made, and any response other
            // than Success gives null and skips this block.
            val details = Cache.details ?: ((userRepository.fetchUserDetails() as? UserDetailsResponse.Success)?.data)

            if (details != null) {
                // Each field is filled only while empty, so values the user already entered
                // survive; the first entry of the list under a key is used, for example a
                // company_name of ["Example Ltd"] sets the company only if it is still blank.
                if (stateFlow.value.firstName.isEmpty()) {
                    details["first_name"]?.firstOrNull()?.let {
                        setFirstName(it)
                    }
                }

                if (stateFlow.value.lastName.isEmpty()) {
                    details["last_name"]?.firstOrNull()?.let {
                        setLastName(it)
                    }
                }

                if (stateFlow.value.email.isEmpty()) {
                    details["company_email"]?.firstOrNull()?.let {
                        setCompanyEmail(it)
                    }
                }

                if (stateFlow.value.phoneNumber.isEmpty()) {
                    details["company_phone_number"]?.firstOrNull()?.let {
                        setCompanyPhone(it)
                    }
                }

                if (stateFlow.value.company.isEmpty()) {
                    details["company_name"]?.firstOrNull()?.let {
                        setCompanyName(it)
                    }
                }

                if (stateFlow.value.job.isEmpty()) {
                    details["occupation"]?.firstOrNull()?.let {
                        setOccupation(it)
                    }
                }

                if (stateFlow.value.companyWebsite.isEmpty()) {
                    details["company_website"]?.firstOrNull()?.let {
                        setCompanyWebsite(it)
                    }
                }

                // Logo is nullable rather than empty, so it is checked against null and filled
                // from the logo_primary_colour entry.
                if (stateFlow.value.logo == null) {
                    details["logo_primary_colour"]?.firstOrNull()?.let {
                        setLogo(it)
                    }
                }
            }
        }

        // Partner accounts get their company branding from the remote config
        if (configRepository.withConfig() == true && isPartnerAccount()) {
            // Company name and website get fixed values only when empty; the logo comes from the
            // digital_card object in the local config when it is still null.
            if (stateFlow.value.company.isEmpty()) {
                setCompanyName("Acme Realty")
            }

            if (stateFlow.value.companyWebsite.isEmpty()) {
                setCompanyWebsite("acmerealty.example")
            }

            if (stateFlow.value.logo == null) {
                setLogo(configRepository.fetchLocal()?.optJSONObject("digital_card")?.optStringOrNull("kw_logo"))
            }
            // Unlike the fields above, the cover image is always set, replacing any earlier value,
            // and becomes null when the config or key is missing.
            setCoverImage(configRepository.fetchLocal()?.optJSONObject("digital_card")?.optStringOrNull("kw_cover_image"))
        }

        // The stored picture is used only if it is non-empty and differs from the excluded default
        // URL, which push data can override and which otherwise falls back to a fixed URL.
        if (stateFlow.value.profilePicture == null) {
            val profilePicture =
                getDefault().getString("profile_picture").takeIf {
                    it.isNotEmpty() && it !=
                            (Dorderio.pushData?.optJSONObject("digital_card")
                                ?.optStringOrNull("excluded_default_profile_url")
                                ?: "https://static.cdn.example/assets/img/344x344/default.jpg")
                }

            if (profilePicture != null) {
                setProfilePicture(profilePicture)
            }
        }

        // Reached only when no pending card or snapshot ended prefill earlier; setReady also saves
        // the filled state.
        setReady(true)
    }

    /**
     * Saves right away so the agreement survives in the SavedStateHandle.
     */
    fun setAgreed(value: Boolean) {
        state.update { it.copy(agreed = value) }
        saveState()
    }

    fun setReady(value: Boolean) {
        state.update { it.copy(ready = value) }
        saveState()
    }

    /**
     * Skips the update and the save when the type is unchanged.
     */
    fun setCardType(type: CardType) {
        if (type != stateFlow.value.cardType) {
            state.update { state -> state.copy(cardType = type) }
            saveState()
        }
    }
    fun setCompanyName(value: String) {
        state.update { it.copy(company = value) }
    }

    fun setCoverImage(value: String?) {
        state.update { it.copy(coverImage = value) }
    }
    fun setCompanyEmail(value: String) {
        state.update { it.copy(email = value) }
    }
    fun setFirstName(value: String) {
        state.update { it.copy(firstName = value) }
    }
    /**
     * The occupation value is stored in the state's job field, which prefill also checks before
     * filling it from user details.
     */
    fun setOccupation(value: String) {
        state.update { it.copy(job = value) }
    }
    fun setLastName(value: String) {
        state.update { it.copy(lastName = value) }
    }
}
