/*
 * Collects the shipping or billing address for a print order, either from a single autocomplete
 * field or from separate address fields, then saves it to the server and re-prices the order.
 * onCreate restores the order, address, shipping method and mode flags, and onCreateView wires the
 * fields and calls selectCountry. selectCountry loads the country's states and then either
 * re-prices the order or fetches saved addresses, which leads to a picker dialog or a prefilled
 * form. Choosing a suggestion or pressing continue validates the input, switching to manual entry
 * on any problem; otherwise updateAddressAndOrder saves the address, updateOrder saves the order,
 * and the subclass hooks take over. countryField.tag holds the chosen country code and
 * stateField.tag holds the chosen state code, and the validation and save paths read both in place
 * of the visible text.
 */
package com.dorderio.app.activity.main

import app.ui.TextMatcher
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.view.marginEnd
import androidx.core.view.updatePaddingRelative
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Address
import com.dorderio.app.model.PostalAddress
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.model.OrderShipping
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.isNetworkFailure
import com.dorderio.app.utilities.AddressFormats
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.asJsonBody
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.loadCountry
import com.dorderio.app.utilities.loadStates
import com.dorderio.app.utilities.showErrorWithSupport
import com.dorderio.app.utilities.showNetworkError
import com.dorderio.app.utilities.userFirstName
import com.dorderio.businesscards.R
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.getStringPref
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.runOnMain
import com.dorderio.core.base.str
import com.dorderio.core.base.strFormat
import com.dorderio.core.base.userPrefs
import com.dorderio.core.util.FieldErrors
import com.dorderio.core.util.addAfterTextChangedListener
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.addTextFormatter
import com.dorderio.core.util.applyVisibility
import com.dorderio.core.util.asStateKey
import com.dorderio.core.util.clearError
import com.dorderio.core.util.getParsed
import com.dorderio.core.util.getParsedExtra
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.parseJson
import com.dorderio.core.util.putArgs
import com.dorderio.core.util.putJson
import com.dorderio.core.util.reportException
import com.dorderio.core.util.reportMessage
import com.dorderio.core.util.selector
import com.dorderio.core.util.setErrorRes
import com.dorderio.core.util.setErrorText
import com.dorderio.core.util.setOnDoneAction
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.setTypingEnabled
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.spacesRegex
import com.dorderio.core.util.textString
import com.dorderio.core.util.toCountryCode
import com.dorderio.core.util.toTypedJson
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastMessage
import com.dorderio.core.util.WeakRefHolder
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputLayout
import java.lang.ref.WeakReference
import java.text.Collator
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Subclasses decide how an address is written into the order (applyAddress), what follows a
 * confirmed address (proceedWithOrder), and how address selection and updates are reflected. The
 * recycler base supplies progress handling and the dialog screens used here. No list rows are
 * built by this class.
 */
abstract class OrderPrintAddressActivity : RecyclerActivity<ShippingMethod>() {

    /**
     * When true, tax-ID visibility follows the country's billing rules, updateOrder leaves the
     * order's country alone, the labels read as billing, a shipping method is not required, and
     * the saved billing address id is passed to the picker as the one that cannot be deleted.
     */
    open val billingMode: Boolean = false

    /**
     * When false, toggleFullAddress hides every part of the form, and refreshExistingAddresses
     * only hides the progress indicator without fetching saved addresses.
     */
    open val autocompleteAvailable: Boolean = true

    /**
     * Passed with discountPercent to bindPriceDetails for the summary. Both values are kept across
     * recreation through onSaveInstanceState.
     */
    var discountCode: String? = null

    var discountPercent = 0

    /**
     * Assigned in onCreate, and replaced wholesale by the parsed server reply after each
     * successful updateOrder.
     */
    lateinit var order: PrintOrder

    /**
     * The address last confirmed through updateOrder. Null means none is saved yet, so
     * hasAddressChanged reports a change and validateAndSubmit always saves.
     */
    var address: Address? = null

    /**
     * Taken from saved state or the intent, or else the cheapest option on the order.
     * validateAndSubmit requires it unless billingMode is set.
     */
    var shippingMethod: ShippingMethod? = null

    /**
     * True while the separate address fields are shown in place of the autocomplete field. It is
     * saved and restored, so the mode survives recreation.
     */
    private var enteringFullAddress = false

    /**
     * When set, returnToAutocomplete keeps manual entry and lets the back press go on. Every
     * enterFullAddress call overwrites it with its own argument.
     */
    private var preventReturnToAutocomplete = false

    /**
     * While true, setProgressVisibility ignores GONE, so other requests finishing first cannot
     * hide the indicator during the saved-address fetch.
     */
    private var loadingAddresses = false

    /**
     * Set by showAddress just before it writes addressField programmatically, so the next text
     * change starts no search. The text listener clears it after skipping once.
     */
    private var suppressAutocomplete = false

    /**
     * Cleared whenever the country changes, because it belongs to the previous country.
     */
    internal var location: LatLng? = null

    /**
     * The list behind the current dropdown. Item clicks index into it by position, and it is
     * cleared when the country changes.
     */
    internal var suggestions: List<PostalAddress>? = null

    /**
     * The only filter watcher on the state field. setState removes it before installing a new one,
     * so two watchers never rewrite the text at once.
     */
    private var stateFilterWatcher: TextWatcher? = null

    /**
     * The state code restored from a saved instance. It is the first default for setState and is
     * cleared after the first state list loads, so it applies only once after recreation.
     */
    private var restoredStateCode: String? = null

    open val includeCompanyDetails: Boolean = false

    /**
     * Maps state code to state name for the current country. An empty map turns the state field
     * into free text; a non-empty map makes it pick-only.
     */
    private var states: Map<String, String> = emptyMap()

    companion object {
        // Typing starts a search only when the text is unchanged once this delay has passed, so
        // each pause in typing makes at most one request.
        const val SEARCH_DELAY_MS = 1000L

        // Splits on runs of spaces that may follow a comma. For example, "North Bay, East" splits
        // into "North", "Bay" and "East".
        val SEPARATOR_REGEX by lazy { Regex(",? +") }

        // Bundle keys written in onSaveInstanceState and read back in onCreate.
        const val KEY_ENTERING_FULL_ADDRESS = "ENTERING_FULL_ADDRESS"
        const val KEY_PREVENT_RETURN_TO_AUTOCOMPLETE = "PREVENT_RETURN_TO_AUTOCOMPLETE"
        const val KEY_STATE_CODE = "STATE_CODE"
        const val KEY_DISCOUNT_CODE = "DISCOUNT_CODE"
        const val KEY_DISCOUNT_PERCENT = "DISCOUNT_PERCENT"
    }

    /**
     * Views are looked up on first use, on the main thread only, so the lazy delegates skip
     * synchronization.
     */
    val companyNameField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etCompanyName) }
    private val firstNameField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etFirstName) }
    private val lastNameField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etLastName) }
    private val emailField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etEmail) }
    val phoneField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etPhoneNumber) }
    val federalTaxIdField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etFederalTaxId) }
    val stateTaxIdField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etStateTaxId) }
    val addressLine1Field by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etAddressLine1) }
    val addressLine2Field by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etAddressLine2) }
    val cityField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etCity) }
    val stateField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etState) }
    val postcodeField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etPostcode) }
    val countryField by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.etCountry) }
    val addressField by lazy(LazyThreadSafetyMode.NONE) { findViewById<AutoCompleteTextView>(R.id.etAddress) }

    val companyNameLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextInputLayout>(R.id.tilCompanyName) }
    val firstNameLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextInputLayout>(R.id.tilFirstName) }
    val lastNameLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextInputLayout>(R.id.tilLastName) }
    val emailLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextInputLayout>(R.id.tilEmail) }
    val phoneLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextInputLayout>(R.id.tilPhoneNumber) }
    val federalTaxIdLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextInputLayout>(R.id.tilFederalTaxId) }
    val stateTaxIdLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextInputLayout>(R.id.tilStateTaxId) }
    val addressLine1Layout by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextInputLayout>(R.id.tilAddressLine1) }
    val addressLine2Layout by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextInputLayout>(R.id.tilAddressLine2) }
    val cityLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextInputLayout>(R.id.tilCity) }
    val stateLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextInputLayout>(R.id.tilState) }
    val postcodeLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextInputLayout>(R.id.tilPostcode) }
    val countryLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextInputLayout>(R.id.tilCountry) }

    val enterFullAddressButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bEnterFullAddress) }
    val autocompleteProgress by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.progressAutocomplete) }

    private val continueButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.bContinue) }

    private val quantityView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvQuantity) }
    private val descriptionView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDescription) }
    val addressLabelView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvAddressLabel) }
    val businessCheckBox by lazy(LazyThreadSafetyMode.NONE) { findViewById<CompoundButton>(R.id.cbBusiness) }
    private val productPriceView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvProductPrice) }
    private val shippingPriceView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvShippingPrice) }
    val totalPriceView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvTotalPrice) }
    private val discountView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDiscount) }
    private val discountAmountView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDiscountAmount) }
    private val taxAmountView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvTaxAmount) }
    private val taxView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvTax) }
    private val shippingMethodView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvShippingMethod) }
    private val shippingTimeView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvShippingTime) }
    private val priceView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPrice) }
    val personalDetailsLabelView by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.tvPersonalDetailsLabel) }

    val addressContainer by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.rlAddress) }
    val nameContainer by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llName) }
    val fullAddressContainer by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llFullAddress) }

    /**
     * Read-only view of the manual-entry flag for subclasses and other callers.
     */
    val isEnteringFullAddress: Boolean get() = enteringFullAddress

    /**
     * Rebuilds the tax, business and state setup only when the code differs from the country
     * currently held in countryField.tag. Calling it again for the same country only reapplies the
     * state field. The full path ends by loading states and then re-pricing the order or fetching
     * saved addresses.
     */
    fun selectCountry(code: String) {
        if (code != countryField.tag) {
            // Location and suggestions belong to the previous country's search, so both are
            // dropped.
            location = null

            suggestions = null

            // The tag is set at once; the visible country name arrives later through loadCountry.
            countryField.tag = code

            // Locks the state field and removes the old picker until the new country's states
            // load. setState then unlocks it or attaches a new picker.
            stateField.setTypingEnabled(false)
            stateField.isLongClickable = false
            stateField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            stateField.setOnTouchListener(null)

            // Countries without an entry get a default TaxRequirement.
            val countryInfo = SupportContact.taxRequirements[code] ?: Address.TaxRequirement()

            // Whether the federal tax ID is asked for depends on whether this is a billing or a
            // delivery address.
            federalTaxIdLayout.isVisible = if (billingMode) countryInfo.forBilling else countryInfo.forDelivery

            // The business checkbox appears only when a tax ID is asked for and the country treats
            // businesses differently, so isBusiness is false whenever it is hidden.
            businessCheckBox.isVisible = federalTaxIdLayout.isVisible && countryInfo.specifyIfBusiness

            val isBusiness = businessCheckBox.isVisible && businessCheckBox.isChecked

            // The hint joins the generic label with the country's own name for the ID when one
            // exists; otherwise the generic label alone is used.
            federalTaxIdLayout.hint = (if (isBusiness) countryInfo.federalTaxIdNameForBusiness else countryInfo.federalTaxIdName)?.let {
                strFormat(R.string.s1_s2_in_brackets, str(R.string.federal_tax_id), it)
            } ?: str(R.string.federal_tax_id)

            stateTaxIdLayout.hint = countryInfo.stateTaxIdName?.let {
                strFormat(R.string.s1_s2_in_brackets, str(R.string.state_tax_id), it)
            } ?: str(R.string.state_tax_id)

            // The state tax ID is asked for only together with the federal one, and whether it
            // applies depends on business versus individual.
            stateTaxIdLayout.isVisible = federalTaxIdLayout.isVisible &&
                    if (isBusiness) countryInfo.stateBasedForBusiness else countryInfo.stateBasedForIndividual

            // Hint priority: registration state when a state tax ID is shown, then optional
            // wording for countries that do not require a state, then the US wording, then the
            // generic required wording.
            stateLayout.hint = str(when {
                stateTaxIdLayout.isVisible -> R.string.registration_state
                code !in AddressFormats.countriesRequiringState -> R.string.address_label_region_generic_optional
                code == Locale.US.country -> R.string.state
                else -> R.string.address_label_region_generic
            })

            if (businessCheckBox.isVisible) {
                // Repeats the hint and visibility rules for the new checkbox value. The federal
                // check can be skipped because the checkbox is only visible while the federal
                // field is. Setting the listener replaces the one from an earlier country.
                businessCheckBox.setOnCheckedChangeListener { _, isChecked ->
                    federalTaxIdLayout.hint = (if (isChecked) countryInfo.federalTaxIdNameForBusiness else countryInfo.federalTaxIdName)?.let {
                        strFormat(R.string.s1_s2_in_brackets, str(R.string.federal_tax_id), it)
                    } ?: str(R.string.federal_tax_id)

                    stateTaxIdLayout.isVisible = if (isChecked) countryInfo.stateBasedForBusiness else countryInfo.stateBasedForIndividual

                    stateLayout.hint = str(when {
                        stateTaxIdLayout.isVisible -> R.string.registration_state
                        code !in AddressFormats.countriesRequiringState -> R.string.address_label_region_generic_optional
                        code == Locale.US.country -> R.string.state
                        else -> R.string.address_label_region_generic
                    })
                }
            } else {
                // Drops the previous country's listener so its rules cannot fire for this country.
                businessCheckBox.setOnCheckedChangeListener(null)
            }

            // Shown here and hidden by the load-error path, by refreshExistingAddresses, or by the
            // end of a fetch or order update.
            setProgressVisibility(View.VISIBLE)

            loadCountry(code) { showCountryName(it) }

            // The first callback handles a failed load; the second receives the states, which may
            // be null.
            loadStates(
                code,

                {
                    setProgressVisibility(View.GONE)
                    reportLoadError(it)
                },

                { loadedStates ->
                    states = loadedStates ?: LinkedHashMap()

                    // Called without a state, so it defaults to the restored code, then the tag,
                    // then the current text.
                    stateField.setState()

                    restoredStateCode = null

                    // If the new country differs from the order's, the order is re-priced first
                    // with no address; updateOrder takes the country from countryField.tag. Saved
                    // addresses are fetched only after that succeeds.
                    if (code != order.countryCode)
                        updateOrder(null, andDo = { refreshExistingAddresses(code) })
                    else
                        refreshExistingAddresses(code)
                }
            )
        } else {
            // Same country: the states are already loaded, so only the state text and tag are
            // normalised again.
            stateField.setState()
        }
    }

    /** Keeps what the server reply does not carry over: the design's thumbnails and PDF flag. */
    private fun copyTransientFields(from: PrintOrder, to: PrintOrder) {
        // Thumbnails from the reply win when present; parsedPdf always comes from the order that
        // was sent.
        to.project?.thumbnails = to.project?.thumbnails ?: from.project?.thumbnails
        to.project?.parsedPdf = from.project?.parsedPdf
    }

    private fun showCountryName(it: Country) {
        countryField.text = it.countryName
    }

    private fun reportLoadError(e: Throwable) {
        showErrorWithSupport(error = e)
    }

    /**
     * In billing mode the order's billing address id goes to the picker as the one that must not
     * be deleted.
     */
    private fun refreshExistingAddresses(country: String) {
        if (autocompleteAvailable)
            fetchExistingAddresses(country, if (billingMode) order.billingAddressId else null)
        else
            setProgressVisibility(View.GONE)
    }

    /**
     * Meant for the state field: it shares stateFilterWatcher and the states map. With states
     * loaded, any text written is resolved to a state through the watcher, and the tag becomes the
     * matching code or null. Without states, the field becomes free text. county and city are
     * given only by the suggestion-click path, and only then does partial word matching run.
     */
    fun EditText.setState(
        state: String? = restoredStateCode ?: tag?.toString() ?: textString(),
        county: String? = null,
        city: String? = null
    ) {
        // Removes the previous watcher first, so watchers do not pile up over repeated calls.
        stateFilterWatcher?.let { removeTextChangedListener(it) }

        if (states.isNotEmpty()) {
            setTypingEnabled(false)

            isLongClickable = false
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

            // PRIMARY strength ignores case and accents when comparing, so "quebec" matches
            // "Québec".
            val collator = Collator.getInstance(appLocale())
            collator.decomposition = Collator.NO_DECOMPOSITION
            collator.strength = Collator.PRIMARY

            // Resolves any text written into the field. An exact code key comes first; for
            // example, with {"CA" → "California"}, setting "CA" gives tag "CA" and text built from
            // "California" and "CA". Next is a whole-name collator match, then, for suggestions
            // only, any capitalised word of a state name equal to any capitalised word of the
            // text. With no match, the tag and text are cleared.
            stateFilterWatcher = addAfterTextChangedListener { s ->
                val watcher = stateFilterWatcher ?: return@addAfterTextChangedListener
                val name = s.toString()
                val nameParts = SEPARATOR_REGEX.split(name, 0)

                // The watcher is detached while it rewrites the text, so its own setText calls do
                // not run it again; it is re-attached afterwards.
                removeTextChangedListener(watcher)

                if (name.isNotEmpty() && states.containsKey(name)) {
                    tag = name

                    setText(strFormat(R.string.s1_s2_in_brackets, states.getValue(name), name))
                } else if (name.isNotEmpty()) {
                    // Match the typed name first as a whole and then by its capitalized words
                    val match = states.entries.firstOrNull { collator.equals(it.value, name) }
                        ?: if (county != null) {
                            // For example, a state named "West Coast" matches the text "Coast
                            // Region", because both contain the capitalised word "Coast".
                            states.entries.firstOrNull { state ->
                                SEPARATOR_REGEX.split(state.value, 0).any { localNamePart ->
                                    localNamePart.getOrNull(0)?.isUpperCase() == true &&
                                            nameParts.any { namePart ->
                                                namePart.getOrNull(0)?.isUpperCase() == true &&
                                                        collator.equals(localNamePart, namePart)
                                            }
                                }
                            }
                        } else {
                            null
                        }

                    if (match != null) {
                        tag = match.key
                        setText(strFormat(R.string.s1_s2_in_brackets, match.value, match.key))
                    } else {
                        tag = null
                        setText(null)
                    }
                } else {
                    tag = null
                    setText(null)
                }

                addTextChangedListener(watcher)
            }

            // Each setText runs the watcher, so a null tag afterwards means that candidate matched
            // nothing. For UK addresses the city is tried first, then the county, then the state;
            // elsewhere the county comes first, then the state.
            if (county != null) {
                if (city != null && order.countryCode == Locale.UK.country) {
                    setText(city)

                    if (tag == null)
                        setText(county)
                } else {
                    setText(county)
                }

                if (tag == null)
                    setText(state)
            } else {
                // A null state clears the text and, through the watcher, the tag.
                setText(state)
            }

            // Tapping opens a list of every state as name with code, in map order; typing is
            // disabled.
            setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    val options = states.entries.toList()

                    // Uses the same title priority as the field hint, without the optional
                    // wording.
                    val title = str(
                        if (stateTaxIdLayout.isVisible)
                            R.string.registration_state
                        else if (order.countryCode == Locale.US.country)
                            R.string.state
                        else
                            R.string.address_label_region_generic
                    )

                    this@OrderPrintAddressActivity.selector(title, options.map { strFormat(R.string.s1_s2_in_brackets, it.value, it.key) }) { index ->
                        val selected = options[index]

                        // The chosen code is stored and the text is written with the watcher
                        // detached, since the code and text are already resolved.
                        tag = selected.key

                        stateFilterWatcher?.let { watcher ->
                            removeTextChangedListener(watcher)
                            setText(strFormat(R.string.s1_s2_in_brackets, selected.value, selected.key))
                            addTextChangedListener(watcher)
                        }
                    }.showSafely()

                    // Reports the consumed touch as a click. Only the UP event is consumed; other
                    // events return false and reach the view as usual.
                    v.performClick()

                    true
                } else {
                    false
                }
            }
        } else {
            // No state list for this country, so any text is accepted and the tag is left as it
            // is.
            setTypingEnabled(true)
            isLongClickable = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
        }
    }

    private fun setLoadingAddresses(loadingAddresses: Boolean) {
        this.loadingAddresses = loadingAddresses
    }

    /**
     * Defaults to the current mode. enter=true swaps the autocomplete row for the separate fields.
     * When autocomplete is unavailable, every section listed here is hidden, including the
     * separate fields.
     */
    fun toggleFullAddress(enter: Boolean = enteringFullAddress) {
        val available = autocompleteAvailable

        personalDetailsLabelView.isVisible = available
        addressLabelView.isVisible = available

        enterFullAddressButton.isVisible = !enter && available
        addressContainer.isVisible = !enter && available

        nameContainer.isVisible = available

        emailLayout.isVisible = available
        phoneLayout.isVisible = available
        countryLayout.isVisible = available

        fullAddressContainer.isVisible = enter && available
    }

    /**
     * GONE is dropped while saved addresses load. fetchExistingAddresses clears the flag before
     * its own GONE, so that GONE takes effect.
     */
    override fun setProgressVisibility(visibility: Int) {
        if (visibility != View.GONE || !loadingAddresses)
            super.setProgressVisibility(visibility)
    }

    /**
     * Any call throws; this screen never creates list rows.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<ShippingMethod> =
        throw UnsupportedOperationException()

    override fun refresh() {}

    /**
     * Compares only the company, contact and tax-ID fields with the saved address, treating null
     * as an empty string; the address lines are compared separately in validateAndSubmit. With no
     * saved address it always returns true.
     */
    fun hasAddressChanged(): Boolean = address == null ||
            companyNameField.textString() != (address?.companyName ?: "") ||
            firstNameField.textString() != (address?.firstName ?: "") ||
            lastNameField.textString() != (address?.lastName ?: "") ||
            emailField.textString() != (address?.email ?: "") ||
            phoneField.textString() != (address?.phone ?: "") ||
            federalTaxIdField.textString() != (address?.federalTaxId ?: "") ||
            stateTaxIdField.textString() != (address?.stateTaxId ?: "")

    /**
     * Fills every field from the given address, or from createDefaultAddress when none is given.
     * By default the saved address is used only if its country matches the selected one (the tag,
     * else the order's). It then calls selectCountry with the address's country, which does a full
     * reload only when the country changes.
     */
    fun showAddress(
        formattedAddress: String? = null,
        address: Address? = if (this.address?.countryCode == (countryField.tag ?: order.countryCode)) this.address else null
    ) {
        // The programmatic setText below must not start a search.
        suppressAutocomplete = true

        addressField.setText(formattedAddress ?: address?.toAddressLines())

        val shown = address ?: createDefaultAddress()

        companyNameField.setText(shown.companyName)
        firstNameField.setText(shown.firstName)
        lastNameField.setText(shown.lastName)
        emailField.setText(shown.email)
        phoneField.setText(shown.phone)
        federalTaxIdField.setText(shown.federalTaxId)
        stateTaxIdField.setText(shown.stateTaxId)
        addressLine1Field.setText(shown.addressLine1)
        addressLine2Field.setText(shown.addressLine2)
        cityField.setText(shown.city)
        // Passes the code explicitly so it overrides the restored or tagged default.
        stateField.setState(shown.stateCode)
        postcodeField.setText(shown.postcode)

        // Throws if neither the shown address nor the order has a country code.
        selectCountry(shown.countryCode ?: order.countryCode!!)

        // Ticked only when a real address is shown, and then if it was already ticked or the
        // address is a business one; defaults always untick it.
        businessCheckBox.isChecked = address != null && (businessCheckBox.isChecked || shown.isBusiness)
    }

    /**
     * Saves the address (POST when new, PUT when it has an id), then passes the server's copy to
     * updateOrder. fallbackState is the suggestion's own state name; it is used only by the UK
     * retry below. uid and continueWithOrder are passed on to updateOrder unchanged.
     */
    fun updateAddressAndOrder(
        address: Address,
        formattedAddress: String? = null,
        fallbackState: String? = null,
        uid: String? = null,
        continueWithOrder: Boolean = false
    ) {
        // Removing the adapter closes the suggestion dropdown while saving.
        addressField.setAdapter(null)

        setProgressVisibility(View.VISIBLE)

        // The form's contact fields replace the address's only when they differ from the saved
        // address. Tax IDs are sent only while their fields are visible and are nulled otherwise.
        if (hasAddressChanged()) {
            address.companyName = companyNameField.textString()
            address.firstName = firstNameField.textString()
            address.lastName = lastNameField.textString()
            address.email = emailField.textString()
            address.phone = phoneField.textString()
            address.federalTaxId = if (federalTaxIdLayout.isVisible) federalTaxIdField.textString() else null
            address.stateTaxId = if (stateTaxIdLayout.isVisible) stateTaxIdField.textString() else null
        }

        // Runs in the app-wide scope, not the activity's lifecycleScope.
        FirestarterK<JSONObject>(
            Dorderio.appScope,
            if (address.id != null) "business/address/${address.id}" else "business/address",
            address.toJsonBody().asJsonBody(),
            method = if (address.id != null) MethodType.PUT else MethodType.POST,
            parseErrorResponse = true
        ) { result ->
            val savedAddress = if (result.status < 300) result.result.toString().parseJson<Address>() else null

            if (savedAddress != null) {
                updateOrder(savedAddress, formattedAddress, uid, continueWithOrder)
                return@FirestarterK
            }

            val state = address.stateCode

            // The server may reject UK state codes that differ from its own, so retry with the matching country codes
            if (result.status == 412 && result.result != null && state != null &&
                result.result.optString("error").contains(state) &&
                states.containsKey(state) && address.countryCode == "GB"
            ) {
                // Narrows states to these four entries, re-keyed by their names through
                // asStateKey. That replaced map stays in use until states are next loaded. If the
                // rejected code is one of the four, it is swapped for its name and the save is
                // retried.
                val ukCountries = setOf("ENG", "SCT", "WLS", "NIR")
                val previousStates = states

                states = previousStates.filter { it.key in ukCountries }.mapKeys { it.value.asStateKey() }

                if (state in ukCountries) {
                    address.stateCode = previousStates.getValue(state)
                    updateAddressAndOrder(address, formattedAddress, fallbackState, uid, continueWithOrder)
                    return@FirestarterK
                }

                // Otherwise the suggestion's state name is matched case-insensitively against the
                // narrowed names, and the save is retried with that key and no further fallback.
                if (fallbackState != null) {
                    val match = states.entries.firstOrNull { it.value.equals(fallbackState, ignoreCase = true) }

                    if (match != null) {
                        address.stateCode = match.key
                        updateAddressAndOrder(address, formattedAddress, null, uid, continueWithOrder)
                        return@FirestarterK
                    }
                }

                // No retry applies: the form opens in manual mode with no way back to
                // autocomplete, and the state is cleared and marked as required.
                setProgressVisibility(View.GONE)
                showAddress(formattedAddress, address)
                enterFullAddress("workaround_for_incorrect_web_uk_state_codes", true)
                address.stateCode = null
                stateField.setState(null)
                stateField.setErrorRes(R.string.select_a_state)
                return@FirestarterK
            }

            if (result.isNetworkFailure) {
                setProgressVisibility(View.GONE)
                showNetworkError()
            } else {
                setProgressVisibility(View.GONE)
                reportMessage("${result.status} for address ${address.toJsonBody()}")
                showErrorWithSupport(
                    "print_address_${result.status}",
                    Exception("${result.result ?: result.status} for address ${if (address.id != null) "update" else "creation"}")
                )
            }
        }
    }

    /**
     * Clones the order, applies the address through the subclass hook, and PUTs the clone. A given
     * uid sets the shipping choice and sends hard=false; without one, hard=true. On success the
     * reply replaces order and address, the form and summary refresh, and when continueWithOrder
     * is set the flow goes on to proceedWithOrder. andDo runs only after a successful parse.
     */
    fun updateOrder(
        address: Address?,
        formattedAddress: String? = null,
        uid: String? = null,
        continueWithOrder: Boolean = false,
        andDo: (() -> Unit)? = null
    ) {
        setProgressVisibility(View.VISIBLE)

        val clone = order.clone()

        // In billing mode the order's country stays as it is; only a delivery address moves the
        // order to the selected country.
        if (!billingMode)
            clone.countryCode = countryField.tag?.toString() ?: clone.countryCode

        clone.applyAddress(address)

        if (uid != null)
            clone.shipping = OrderShipping(uid)

        // Captured before the request, because the order's shipping options are replaced by the
        // reply.
        val originalShippingMethod = shippingMethod

        FirestarterK<JSONObject>(
            Dorderio.appScope,
            "business/print-order/${order.id}?product-options=true&hard=${uid == null}",
            clone.toJsonObject().asJsonBody(),
            method = MethodType.PUT
        ) { result ->
            result.result?.remove("product_options")

            val updatedOrder = result.result.toString().parseJson<PrintOrder>()

            setProgressVisibility(View.GONE)

            if (updatedOrder != null) {
                // The payment reference is carried over from the previous order onto the reply.
                updatedOrder.payment?.reference = order.payment?.reference

                copyTransientFields(clone, updatedOrder)

                order = updatedOrder
                // Assigned before showAddress, whose default argument reads this.address and its
                // country.
                this@OrderPrintAddressActivity.address = address

                showAddress(formattedAddress)

                onAddressUpdated(address)

                refreshOrderSummary()

                if (continueWithOrder) {
                    // The previous choice is looked up among the new order's options. When there
                    // is no match, or no address, the user is asked to pick shipping details.
                    val method = updatedOrder.options?.shippingMethods?.firstOrNull { it.matches(originalShippingMethod) }

                    if (address != null && method != null)
                        proceedWithOrder(address, method)
                    else
                        toastMessage(R.string.please_enter_shipping_details)
                }

                andDo?.invoke()
            } else if (result.result != null) {
                showErrorWithSupport(error = Exception("Unable to parse print order: ${result.result}"))
            } else {
                showNetworkError()
            }
        }
    }

    /**
     * GETs all saved addresses, then keeps those in the given country, leaving out the current
     * one. None left: the form is reset to defaults as a new address. Some left: the picker dialog
     * opens, and its choice comes back as a "cmdAddressSelected" event.
     */
    fun fetchExistingAddresses(
        countryCode: String = countryField.tag?.toString() ?: order.countryCode!!,
        preventDeletionOfId: Long? = null
    ) {
        loadingAddresses = true

        setProgressVisibility(View.VISIBLE)

        FirestarterK<List<Address>>(
            lifecycleScope,
            "business/address",
            method = MethodType.GET
        ) { result ->
            val addresses = result.result ?: if (result.status == 204) emptyList() else null
            val addressesForCountry = addresses?.filter {
                // Skip the currently selected address and addresses in other countries
                it.id != address?.id && it.countryCode == countryCode
            }

            if (addressesForCountry != null && addressesForCountry.isEmpty()) {
                onAddressSelected(null, true)
                showAddress()
            } else if ((addressesForCountry?.size ?: 0) > 0) {
                val dialog = DialogScreen.ADDRESS_PICKER.create()

                dialog.putArgs(
                    "argAddresses" to addressesForCountry!!.toTypedJson(),
                    "argPreventDeletionOfAddressId" to (preventDeletionOfId ?: 0L)
                )

                showDialogScreen(dialog)
            } else if (result.result != null) {
                showErrorWithSupport()
            } else {
                showNetworkError()
            }

            // Cleared before hiding the progress, so the GONE below is not ignored.
            setLoadingAddresses(false)

            setProgressVisibility(View.GONE)
        }
    }

    /**
     * Switches to the separate fields once, hiding the keyboard and tracking the reason. Later
     * calls change only preventReturnToAutocomplete, so a call with false lifts an earlier ban on
     * returning.
     */
    fun enterFullAddress(reason: String, preventReturnToAutocomplete: Boolean = false) {
        this.preventReturnToAutocomplete = preventReturnToAutocomplete

        if (!enteringFullAddress) {
            enteringFullAddress = true

            hideKeyboard(addressField)

            toggleFullAddress(true)

            Analytics.track("Print manual address input", mapOf("reason" to reason))
        }
    }

    override fun getItemLayoutId(viewType: Int): Int = getLayoutResId(viewType)

    /**
     * Recomputes every price line from the order, the chosen shipping method and the discount. It
     * is called after each order update.
     */
    fun refreshOrderSummary() {
        order.bindPriceDetails(
            shippingMethod,
            discountCode,
            discountPercent,
            productPriceView,
            discountAmountView,
            discountView,
            taxAmountView,
            taxView,
            shippingMethodView,
            shippingPriceView,
            shippingTimeView,
            priceView,
            totalPriceView
        )
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        toggleFullAddress(enteringFullAddress)

        if (!enteringFullAddress) {
            // Checks the remote config. Only an explicit false for the flag switches to manual
            // entry for good; a missing key counts as enabled.
            lifecycleScope.launch {
                if (Dorderio.configRepository().withConfig() != true)
                    return@launch

                val config = Dorderio.configRepository().fetchLocal()

                if (config?.optJSONObject("print")?.optBoolean("developer_here_api_enabled", true) == false)
                    enterFullAddress("autocomplete_disabled", true)
            }
        }

        if (billingMode) {
            addressLabelView.setTextRes(R.string.billing_address)
            continueButton.setTextRes(R.string.confirm_and_pay)
        }

        // Fills the quantity and description lines once; they are not refreshed after later order
        // updates.
        order.bindQuantityAndDescription(quantityView, descriptionView)

        refreshOrderSummary()

        // An error on a tax-ID field clears as soon as something is typed into it.
        federalTaxIdField.addOnTextChangedListener { federalTaxId, _, _, _ ->
            if (federalTaxId.isNotEmpty())
                federalTaxIdField.clearError()
        }

        stateTaxIdField.addOnTextChangedListener { stateTaxId, _, _, _ ->
            if (stateTaxId.isNotEmpty())
                stateTaxIdField.clearError()
        }

        // These limits become each layout's counterMaxLength, which the validation below compares
        // lengths against.
        setupLengthLimit(companyNameField, 60)

        setupLengthLimit(firstNameField, 25)
        setupLengthLimit(lastNameField, 25)

        setupLengthLimit(phoneField, 25)

        setupLengthLimit(addressLine1Field, 35)
        setupLengthLimit(addressLine2Field, 35)

        setupLengthLimit(cityField, 30)

        setupLengthLimit(stateField, 35)

        setupLengthLimit(postcodeField, 15)

        // Matches every character that is not a digit or a space.
        val phoneNumberCharactersToRemove = Regex("[^0-9 ]")

        phoneField.addTextFormatter {
            formatPhoneNumber(phoneNumberCharactersToRemove, it)
        }

        // Requires the order to carry a country code; the first call always does the full setup,
        // since the country tag starts empty.
        selectCountry(order.countryCode!!)

        // The choice returns as a "cmdCountrySelected" event, handled in onEventMainThread.
        countryField.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val dialog = DialogScreen.COUNTRY_PICKER.create()

                dialog.putArgs("argRemoveOtherCountryOption" to true)

                showDialogScreen(dialog)

                v.performClick()

                true
            } else {
                false
            }
        }

        // Searches as the user types. A programmatic change is skipped once; fewer than 3
        // characters close the list; text equal to a listed suggestion starts no search. Cached
        // results for language, country and query show at once, for example key "en_US_12 Mai";
        // otherwise a delayed background search runs.
        addressField.addOnTextChangedListener { addressInput, _, _, _ ->
            val query = addressInput.toString().trim()

            if (suppressAutocomplete) {
                suppressAutocomplete = false
            } else if (query.length < 3) {
                addressField.setAdapter(null)
            } else {
                if (suggestions?.any { it.toString() == query } == true)
                    return@addOnTextChangedListener

                val country = countryField.tag?.toString() ?: order.countryCode!!

                val cached = Cache.addressSuggestions["${appLocale().language}_${country}_$query"]

                if (cached != null) {
                    try {
                        suggestions = cached
                        addressField.setAdapter(TextMatcher(this, query, cached))
                        addressField.showDropDown()
                    } catch (e: Throwable) {
                        // Cancellation is re-thrown so coroutine cancellation still works; other
                        // failures while showing the list are only logged.
                        if (e is CancellationException)
                            throw e

                        logThrowable(6, e)
                    }
                } else {
                    runDelayed(SEARCH_DELAY_MS) {
                        // Runs only if the text is unchanged after the delay, so intermediate
                        // keystrokes do not search.
                        if (query == addressField.textString()) {
                            autocompleteProgress.applyVisibility(View.VISIBLE)

                            // Leave room for the progress indicator and the full address button
                            addressField.setPaddingRelative(
                                addressField.paddingStart,
                                addressField.paddingTop,
                                enterFullAddressButton.width + enterFullAddressButton.marginEnd +
                                        autocompleteProgress.width + autocompleteProgress.marginEnd,
                                addressField.paddingBottom
                            )

                            // Checks the cache again on the IO dispatcher. If still missing, the
                            // suggestion coroutine is given a weak reference to this activity and
                            // shows its own results.
                            launchSafely(scope = lifecycleScope, dispatcher = ioDispatcher) {
                                val found = Cache.addressSuggestions["${appLocale().language}_${country}_$query"]

                                // Still not cached: the address search shows its own result
                                if (found == null)
                                    AddressSuggestionCoroutine(query, this@OrderPrintAddressActivity, country).invoke(WeakRefHolder(WeakReference(this@OrderPrintAddressActivity)))
                                else withContext(Dispatchers.Main) {
                                    autocompleteProgress.applyVisibility(View.GONE)

                                    // Results are shown only if the text still equals the query
                                    // they were found for.
                                    if (found != null && query == addressField.textString()) {
                                        suggestions = found
                                        addressField.setAdapter(TextMatcher(this@OrderPrintAddressActivity, query, found))
                                        addressField.showDropDown()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Moves the dropdown up by the field's height, so it opens over the field.
        addressField.onLaidOut {
            dropDownVerticalOffset = -height
        }

        // Builds an address from the chosen suggestion on a clone of the saved address, so the
        // saved one is untouched. It checks each part and records only the first problem as the
        // reason for manual entry. Any problem shows the filled form with errors; otherwise the
        // address is saved.
        addressField.setOnItemClickListener { _, _, position, _ ->
            val selectedSuggestion = suggestions?.getOrNull(position) ?: return@setOnItemClickListener
            val addressCopy = address?.clone() ?: Address()

            addressCopy.addressLine1 = selectedSuggestion.street
            addressCopy.addressLine2 = null
            // The district is used as the city only when it appears in the formatted address;
            // otherwise the suggestion's city is used.
            addressCopy.city = selectedSuggestion.district?.takeIf { selectedSuggestion.formattedAddress.contains(it) } ?: selectedSuggestion.city
            addressCopy.stateCode = selectedSuggestion.state ?: selectedSuggestion.county

            if (stateTaxIdLayout.isVisible)
                // With a state tax ID shown, the registration state follows the address state.
                addressCopy.registrationStateCode = selectedSuggestion.state ?: selectedSuggestion.county

            addressCopy.postcode = selectedSuggestion.postcode

            if (addressCopy.countryCode == null)
                addressCopy.countryCode = countryField.tag?.toString() ?: order.countryCode

            // Contact details are prefilled only for a new address; a cloned address keeps its
            // own.
            if (address == null) {
                addressCopy.email = Cache.brandKitValues?.get("company_email")?.lastOrNull()
                    ?: Cache.brandKitValues?.get(BrandKitField.EMAIL.key)?.lastOrNull()
                    ?: userPrefs().getStringPref("user_email")

                addressCopy.phone = Cache.brandKitValues?.get("company_phone_number")?.lastOrNull()
                    ?: Cache.brandKitValues?.get(BrandKitField.PHONE.key)?.lastOrNull()
            }

            FieldErrors.clear(firstNameField, lastNameField, addressLine1Field, cityField, stateField, postcodeField)

            var error = false

            val line1 = addressCopy.addressLine1

            if (line1.isNullOrEmpty()) {
                enterFullAddress("autocomplete_line1_empty")
                addressLine1Field.setErrorRes(R.string.please_specify)
                error = true
            } else if (line1.length > addressLine1Layout.counterMaxLength) {
                enterFullAddress("autocomplete_line1_too_long")
                error = true
            }

            val city = addressCopy.city

            if (city.isNullOrEmpty()) {
                if (!error)
                    enterFullAddress("autocomplete_city_empty")

                cityField.setErrorRes(R.string.please_specify)
                error = true
            } else if (city.length > cityLayout.counterMaxLength) {
                if (!error)
                    enterFullAddress("autocomplete_city_too_long")

                error = true
            }

            // Passing the county and city lets partial word matching resolve a state name that
            // does not match exactly. A resolved tag becomes the code below.
            stateField.setState(addressCopy.stateCode, selectedSuggestion.county, selectedSuggestion.city)

            if (stateField.tag != null) {
                addressCopy.stateCode = stateField.tag.toString()

                if (stateTaxIdLayout.isVisible)
                    addressCopy.registrationStateCode = addressCopy.stateCode
            } else if (addressCopy.countryCode!! in AddressFormats.countriesRequiringState && stateField.textString().isEmpty()) {
                if (!error)
                    enterFullAddress("autocomplete_state_${if (addressCopy.stateCode.isNullOrEmpty()) "empty" else "invalid"}")

                stateField.setErrorRes(R.string.address_region_generic_required)
                error = true
            } else if (stateField.textString().length > stateLayout.counterMaxLength) {
                if (!error)
                    enterFullAddress("autocomplete_state_too_long")

                error = true
            }

            val postcode = addressCopy.postcode

            if (postcode.isNullOrEmpty()) {
                if (!error)
                    enterFullAddress("autocomplete_postcode_empty")

                postcodeField.setErrorRes(R.string.address_postal_code_invalid)
                error = true
            } else {
                // Countries without a pattern get only the length check.
                val countryPostcodePattern = AddressFormats.postcodePatterns[addressCopy.countryCode!!]

                if (countryPostcodePattern != null && !countryPostcodePattern.matches(postcode)) {
                    if (!error)
                        enterFullAddress("autocomplete_postcode_invalid")

                    postcodeField.setErrorRes(R.string.address_postal_code_invalid)
                    error = true
                } else if (postcode.length > postcodeLayout.counterMaxLength) {
                    if (!error)
                        enterFullAddress("autocomplete_postcode_too_long")

                    error = true
                }
            }

            if (error) {
                showAddress(selectedSuggestion.toString(), addressCopy)
            } else {
                updateAddressAndOrder(
                    addressCopy,
                    selectedSuggestion.toString(),
                    if (selectedSuggestion.state != addressCopy.stateCode) selectedSuggestion.state else null
                )
            }
        }

        addressField.setOnDoneAction { validateAndSubmit() }
        postcodeField.setOnDoneAction { validateAndSubmit() }

        enterFullAddressButton.setOnClickListener {
            enterFullAddress("user_action")
        }

        // Leaves end padding for the full-address button; the search path widens it further when
        // the spinner shows.
        enterFullAddressButton.onLaidOut {
            addressField.updatePaddingRelative(end = addressField.paddingStart + width + marginEnd)
        }

        continueButton.setOnClickListener {
            validateAndSubmit()
        }

        findViewById<View>(R.id.bClose).setOnClickListener {
            // Closing returns RESULT_OK, just like a finished order.
            setResult(Activity.RESULT_OK)

            finish()
        }
    }

    /**
     * Works on either the parent or the grandparent TextInputLayout of the field. A field with a
     * tag gets a max of 0 and no counter; the state checks compare lengths only when the tag is
     * null. The counter appears once the text reaches the limit: with a limit of 25, 24 characters
     * show none and 25 show it.
     */
    fun setupLengthLimit(text: EditText, limit: Int) {
        val layout = text.parent as? TextInputLayout ?: text.parent?.parent as? TextInputLayout

        layout?.counterMaxLength = if (text.tag == null) limit else 0

        text.addOnTextChangedListener { s, _, _, _ ->
            if (s.isNotEmpty() && layout != null && (layout.error != null || layout.isErrorEnabled)) {
                layout.error = null
                layout.isErrorEnabled = false
            }

            layout?.counterMaxLength = if (text.tag == null) limit else 0
            layout?.isCounterEnabled = s.length >= limit && text.tag == null
        }
    }

    /**
     * Replaces every character that is neither a digit nor a space with a space, joins runs
     * matched by spacesRegex, and drops one leading space. It then removes characters from the
     * front until at most 15 digits remain and adds a "+". A lone "+" becomes empty, so deleting
     * back to it clears the field. The cursor is moved to the end afterwards.
     */
    private fun formatPhoneNumber(nonCharacterGroups: Regex, it: String): String {
        var plainDigitPhoneNumber =
            if (it == "+") {
                ""
            } else {
                spacesRegex()
                    .replace(it.replace(nonCharacterGroups, " "), " ")
                    .removePrefix(" ")
            }

        while (plainDigitPhoneNumber.count { c -> c.isDigit() } > 15)
            plainDigitPhoneNumber = plainDigitPhoneNumber.drop(1)

        if (plainDigitPhoneNumber.isNotEmpty()) {
            plainDigitPhoneNumber = "+$plainDigitPhoneNumber"

            runOnMain {
                phoneField.setSelection(phoneField.length())
            }
        }

        return plainDigitPhoneNumber
    }

    /**
     * Checks every field, marks errors, and switches to manual entry on the first address or
     * contact problem. Without errors, a changed address is saved with continueWithOrder, which
     * ends in proceedWithOrder; an unchanged address goes straight to proceedWithOrder.
     */
    open fun validateAndSubmit() {
        if (!isContentReady())
            return

        FieldErrors.clear(
            firstNameField,
            lastNameField,
            emailField,
            phoneField,
            federalTaxIdField,
            stateTaxIdField,
            addressLine1Field,
            addressLine2Field,
            cityField,
            stateField,
            postcodeField
        )

        val firstName = firstNameField.textString()
        val lastName = lastNameField.textString()

        val email = emailField.textString()

        val phoneNumber = phoneField.textString()

        val addressLine1 = addressLine1Field.textString()
        val addressLine2 = addressLine2Field.textString()
        val city = cityField.textString()
        // A picked state gives its code; free text is used as typed.
        val stateCode = stateField.tag?.toString() ?: stateField.textString()
        val postcode = postcodeField.textString()
        val countryCode = countryField.tag?.toString() ?: order.countryCode!!

        var error = false

        // Set once a reason for switching to manual address entry has been reported
        var manualEntryError = false

        if (companyNameField.textString().length > companyNameLayout.counterMaxLength) {
            enterFullAddress("company_name_too_long")

            error = true
            manualEntryError = true
        }

        if (firstName.isEmpty()) {
            firstNameField.setErrorRes(R.string.please_enter_a_first_name)

            error = true
        } else if (firstName.length > firstNameLayout.counterMaxLength) {
            // Too long is marked only by the visible counter; no error text is set.
            error = true
        }

        if (lastName.isEmpty()) {
            lastNameField.setErrorRes(R.string.please_enter_a_last_name)

            error = true
        } else if (lastName.length > lastNameLayout.counterMaxLength) {
            error = true
        }

        if (email.isEmpty()) {
            if (!manualEntryError)
                enterFullAddress("selection_email_empty")

            emailField.setErrorRes(R.string.please_enter_your_email)

            error = true
            manualEntryError = true
        } else if (!email.isValidEmail()) {
            if (!manualEntryError)
                enterFullAddress("selection_email_invalid")

            emailField.setErrorRes(R.string.please_enter_a_valid_email_address)

            error = true
            manualEntryError = true
        }

        // The phone is optional, but 1 to 3 characters is an error; for example "+12" fails.
        if (phoneNumber.isNotEmpty() && phoneNumber.length < 4) {
            if (!manualEntryError)
                enterFullAddress("selection_phone_too_short")

            phoneField.setErrorText(strFormat(R.string.at_least_d_characters, 4))

            error = true
            manualEntryError = true
        } else if (phoneNumber.length > phoneLayout.counterMaxLength) {
            if (!manualEntryError)
                enterFullAddress("selection_phone_too_long")

            error = true
            manualEntryError = true
        }

        if (federalTaxIdLayout.isVisible && federalTaxIdField.textString().isEmpty()) {
            federalTaxIdField.setErrorRes(R.string.please_specify)

            error = true
        }

        if (stateTaxIdLayout.isVisible && stateTaxIdField.textString().isEmpty()) {
            stateTaxIdField.setErrorRes(R.string.please_specify)

            error = true
        }

        if (addressLine1.isEmpty()) {
            if (!manualEntryError)
                enterFullAddress("selection_line1_empty")

            addressLine1Field.setErrorRes(R.string.please_specify)

            error = true
            manualEntryError = true
        } else if (addressLine1.length > addressLine1Layout.counterMaxLength) {
            if (!manualEntryError)
                enterFullAddress("selection_line1_too_long")

            error = true
            manualEntryError = true
        }

        if (addressLine2.length > addressLine2Layout.counterMaxLength) {
            if (!manualEntryError)
                enterFullAddress("selection_line2_too_long")

            error = true
            manualEntryError = true
        }

        if (city.isEmpty()) {
            if (!manualEntryError)
                enterFullAddress("selection_city_empty")

            cityField.setErrorRes(R.string.please_specify)

            error = true
            manualEntryError = true
        } else if (city.length > cityLayout.counterMaxLength) {
            if (!manualEntryError)
                enterFullAddress("selection_city_too_long")

            error = true
            manualEntryError = true
        }

        when {
            stateCode.isEmpty() && countryCode in AddressFormats.countriesRequiringState -> {
                if (!manualEntryError)
                    enterFullAddress("selection_state_empty")

                stateField.setErrorRes(R.string.address_region_generic_required)

                error = true
                manualEntryError = true
            }

            // Length applies only to free-text states; a picked state's text is built from its
            // name and code.
            stateField.tag == null && stateCode.length > stateLayout.counterMaxLength -> {
                if (!manualEntryError)
                    enterFullAddress("selection_state_too_long")

                error = true
                manualEntryError = true
            }
        }

        if (postcode.isEmpty()) {
            if (!manualEntryError)
                enterFullAddress("selection_postcode_empty")

            postcodeField.setErrorRes(R.string.address_postal_code_invalid)

            error = true
            manualEntryError = true
        } else {
            val countryPostcodePattern = AddressFormats.postcodePatterns[countryCode]

            if (countryPostcodePattern != null && !countryPostcodePattern.matches(postcode)) {
                if (!manualEntryError)
                    enterFullAddress("selection_postcode_invalid")

                postcodeField.setErrorRes(R.string.address_postal_code_invalid)

                error = true
                manualEntryError = true
            } else if (postcode.length > postcodeLayout.counterMaxLength) {
                if (!manualEntryError)
                    enterFullAddress("selection_postcode_too_long")

                error = true
                manualEntryError = true
            }
        }

        // Delivery orders cannot go on without a shipping method; billing orders can.
        if (shippingMethod == null && !billingMode) {
            toast(R.string.please_enter_shipping_details)

            error = true
        }

        if (!error && !manualEntryError) {
            val current = address

            // Unchanged means the contact fields, address lines, state (and registration state
            // when shown), postcode and country all match the saved address, and the chosen
            // shipping uid matches the order's. With no saved address it is never unchanged.
            val unchanged = !hasAddressChanged() &&
                    addressLine1 == (current?.addressLine1 ?: "") &&
                    addressLine2 == (current?.addressLine2 ?: "") &&
                    city == (current?.city ?: "") &&
                    stateCode == (current?.stateCode ?: "") &&
                    (!stateTaxIdLayout.isVisible || stateCode == (current?.registrationStateCode ?: "")) &&
                    postcode == (current?.postcode ?: "") &&
                    countryCode == (current?.countryCode ?: "") &&
                    shippingMethod?.uid == order.shipping?.uid

            if (!unchanged) {
                // A clone is edited and sent, so this.address changes only when updateOrder
                // succeeds.
                val updatedAddress = current?.clone() ?: Address()

                updatedAddress.addressLine1 = addressLine1
                updatedAddress.addressLine2 = addressLine2
                updatedAddress.city = city
                updatedAddress.stateCode = stateCode

                if (stateTaxIdLayout.isVisible)
                    updatedAddress.registrationStateCode = stateCode

                updatedAddress.postcode = postcode
                updatedAddress.countryCode = countryCode

                // Passing the uid makes updateOrder set the shipping choice and send hard=false.
                updateAddressAndOrder(updatedAddress, uid = shippingMethod?.uid, continueWithOrder = true)

                return
            }
        }

        if (!error) {
            val currentAddress = address
            val currentShippingMethod = shippingMethod

            // With nothing to save, the flow goes on only when both an address and a shipping
            // method exist; otherwise it stops silently.
            if (currentAddress != null && currentShippingMethod != null)
                proceedWithOrder(currentAddress, currentShippingMethod)
        }
    }

    /**
     * Returns true, consuming the back press, only when it actually leaves manual entry. It
     * returns false when manual entry is locked or not active.
     */
    fun returnToAutocomplete(): Boolean {
        var intercept = false

        if (enteringFullAddress) {
            if (!preventReturnToAutocomplete) {
                enteringFullAddress = false

                hideKeyboard()

                toggleFullAddress(false)

                Analytics.track("Print back to address autocomplete")
            }

            intercept = !preventReturnToAutocomplete
        }

        return intercept
    }

    open fun isContentReady(): Boolean = layoutResId != 0

    /**
     * The base class gets the back press first; only when it declines does it return the form from
     * manual entry to autocomplete.
     */
    override fun handleBackPress(): Boolean = super.handleBackPress() || returnToAutocomplete()

    override fun doInitialRefresh(): Boolean = false

    /**
     * Prefills a new address from the selected country, the user's name, and the last brand-kit
     * values, with company and address fields only when includeCompanyDetails is set. Without a
     * brand-kit last name, everything after the first space of the "username" preference is used,
     * for example "Alpha Beta Gamma" gives "Beta Gamma"; with no space it stays null.
     */
    open fun createDefaultAddress(): Address {
        val defaultAddress = Address()

        defaultAddress.countryCode = countryField.tag?.toString() ?: order.countryCode?.toCountryCode()
        defaultAddress.firstName = userFirstName
        defaultAddress.lastName = Cache.brandKitValues?.get(BrandKitField.LAST_NAME.key)?.lastOrNull()
            ?: userPrefs().getStringPref("username").let { if (it.contains(' ')) it.substringAfter(' ') else null }

        if (includeCompanyDetails) {
            defaultAddress.companyName = Cache.brandKitValues?.get("company_name")?.lastOrNull()
            defaultAddress.addressLine1 = Cache.brandKitValues?.get(BrandKitField.ADDRESS_LINE_1.key)?.lastOrNull()
            defaultAddress.city = Cache.brandKitValues?.get(BrandKitField.CITY.key)?.lastOrNull()
            defaultAddress.stateCode = Cache.brandKitValues?.get(BrandKitField.STATE.key)?.lastOrNull()
            defaultAddress.postcode = Cache.brandKitValues?.get(BrandKitField.POSTCODE.key)?.lastOrNull()
        }

        defaultAddress.email = Cache.brandKitValues?.get("company_email")?.lastOrNull()
            ?: Cache.brandKitValues?.get(BrandKitField.EMAIL.key)?.lastOrNull()
            ?: userPrefs().getStringPref("user_email")

        defaultAddress.phone = Cache.brandKitValues?.get("company_phone_number")?.lastOrNull()
            ?: Cache.brandKitValues?.get(BrandKitField.PHONE.key)?.lastOrNull()

        return defaultAddress
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // An OK result for request 9002 closes this screen with OK as well.
        if (requestCode == 9002 && resultCode == Activity.RESULT_OK) {
            setResult(resultCode)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state is tried first, then the intent extras; an empty order is the last resort.
        order = savedInstanceState?.getParsed<PrintOrder>("argPrintOrder")
            ?: intent.getParsedExtra<PrintOrder>("argPrintOrder")
            ?: PrintOrder()

        address = savedInstanceState?.getParsed<Address>("argPrintAddress")
            ?: intent.getParsedExtra<Address>("argPrintAddress")

        shippingMethod = savedInstanceState?.getParsed<ShippingMethod>("argPrintShippingMethod")
            ?: intent.getParsedExtra<ShippingMethod>("argPrintShippingMethod")
            ?: order.options?.shippingMethods?.minByOrNull { it.price ?: Double.MAX_VALUE }

        enteringFullAddress = savedInstanceState?.getBoolean(KEY_ENTERING_FULL_ADDRESS) == true
        preventReturnToAutocomplete = savedInstanceState?.getBoolean(KEY_PREVENT_RETURN_TO_AUTOCOMPLETE) == true
        restoredStateCode = savedInstanceState?.getString(KEY_STATE_CODE)
        discountCode = savedInstanceState?.getString(KEY_DISCOUNT_CODE)
        // getInt gives 0 for a missing key; with no saved state the current value stays.
        discountPercent = savedInstanceState?.getInt(KEY_DISCOUNT_PERCENT) ?: discountPercent

        super.onCreate(savedInstanceState)
    }

    override fun onEventMainThread(event: Event) {
        // Events are ignored while the screen is in the background.
        when (event.command) {
            "cmdCountrySelected" -> if (isInForeground) {
                selectCountry((event.item as Country).code)
            }

            "cmdAddressSelected" -> {
                val item = event.item

                if (item == null && isInForeground) {
                    // A null item means a new address: the form is reset to defaults, and the
                    // event flag says whether the user asked for it.
                    onAddressSelected(null, event.flag == true)
                    showAddress()
                } else if (isInForeground) {
                    val selectedAddress = item as Address

                    onAddressSelected(selectedAddress, false)
                    // A picked saved address goes straight into the order; the form is filled
                    // after the update succeeds.
                    updateOrder(selectedAddress)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putJson("argPrintOrder", order)

        val currentShippingMethod = shippingMethod

        if (currentShippingMethod != null)
            outState.putJson("argPrintShippingMethod", currentShippingMethod)
        else
            outState.remove("argPrintShippingMethod")

        val currentAddress = address

        if (currentAddress != null)
            outState.putJson("argPrintAddress", currentAddress)
        else
            outState.remove("argPrintAddress")

        // The picked state code is saved and comes back as restoredStateCode, which setState uses
        // after the states reload.
        val stateCode = stateField.tag?.toString()

        if (stateCode != null)
            outState.putString(KEY_STATE_CODE, stateCode)
        else
            outState.remove(KEY_STATE_CODE)

        outState.putBoolean(KEY_ENTERING_FULL_ADDRESS, enteringFullAddress)
        outState.putBoolean(KEY_PREVENT_RETURN_TO_AUTOCOMPLETE, preventReturnToAutocomplete)
        outState.putString(KEY_DISCOUNT_CODE, discountCode)
        outState.putInt(KEY_DISCOUNT_PERCENT, discountPercent)
    }

    /**
     * Writes the address, or its absence, into the order clone that updateOrder sends.
     */
    abstract fun PrintOrder.applyAddress(address: Address?)

    /**
     * Called after a confirmed address and a matching shipping method exist, from updateOrder or
     * directly from validateAndSubmit.
     */
    abstract fun proceedWithOrder(address: Address, shippingMethod: ShippingMethod)

    /**
     * Called when the saved-address flow ends with no address (null) or with a picked one. The
     * fetch path passes true for an empty list; by default any non-null address counts as the
     * user's choice.
     */
    abstract fun onAddressSelected(address: Address?, fromUserAction: Boolean = address != null)

    /**
     * Called after each successful order update with the address that was applied, which may be
     * null.
     */
    abstract fun onAddressUpdated(address: Address?)

}
