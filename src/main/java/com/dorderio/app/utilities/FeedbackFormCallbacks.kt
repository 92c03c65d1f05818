package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Country
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.test.feedback
import com.dorderio.businesscards.R
import com.dorderio.core.base.chromeVersion
import com.dorderio.core.base.findActivity
import com.dorderio.core.base.focusAndShowKeyboard
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.twitchFocus
import com.dorderio.core.util.addAfterTextChangedListener
import com.dorderio.core.util.addOnTextChangedListener
import com.dorderio.core.util.clearError
import com.dorderio.core.util.dialogTag
import com.dorderio.core.util.error
import com.dorderio.core.util.findFragmentActivity
import com.dorderio.core.util.input
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setErrorFromResource
import com.dorderio.core.util.setErrorText
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.showToastOnUiThread
import com.dorderio.core.util.showToastOnView
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.showToastResOnView
import com.dorderio.core.util.trimmedOrNull
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import org.rm3l.maoni.common.contract.Handler as FeedbackHandler
import org.json.JSONObject
import org.rm3l.maoni.common.model.Feedback

/**
 * Acts as the form handler, the country spinner's selection listener and its touch listener at
 * once. countryOptions is written in place at index 1 in onViewCreated, so it needs at least two
 * entries.
 */
class FeedbackFormCallbacks(
    val support: Support,
    val claimTitle: String,
    val countryLabel: String,
    val typeLabel: String,
    val ownerText: String,
    val infringementOptions: Array<String>,
    val activity: Activity,
    val countryOptions: Array<String>,
    val suppressKeyboard: Boolean,
    val consentText: String,
    val emailHint: String,
    val defaultEmail: String?,
    val fabTint: Int,
    val messageRes: Int?,
    val network: String?,
    val userName: String?,
    val extraData: ((JSONObject) -> Unit)?,
    val pageData: JSONObject,
    val project: Project?,
    val prefs: SharedPreferences,
    val screenshot: File?
) : FeedbackHandler, AdapterView.OnItemSelectedListener, View.OnTouchListener {
    /**
     * Set in onViewCreated; every later use goes through get(), so once the context is collected
     * those steps become no-ops.
     */
    var contextRef: WeakReference<Context>? = null

    var etEmail: EditText? = null
    var cbProjectConsent: CheckBox? = null

    var etClaimNotes: EditText? = null
    var sClaimCountry: Spinner? = null
    var sInfringementType: Spinner? = null
    var cbValidClaim: CheckBox? = null
    /**
     * Holds the chosen country code, or "GLOBAL", or null while nothing valid is chosen;
     * showCountryPicker resets it to null.
     */
    var claimCountry: String? = null

    /**
     * Runs the email check, the comment-length check and the claim checks in that order; the first
     * failure marks its view and returns false.
     */
    override fun validateForm(view: View): Boolean {
        val maoniContent = view.findViewById<View>(R.id.maoni_content) as? TextView
        val etMaoniContent = maoniContent?.input
        // JSON content only needs a shorter minimum length
        val limit = if (etMaoniContent != null && etMaoniContent.isJson) 20 else 50

        etEmail?.let {
            val emailAddress = it.input
            // Only a non-null input that fails isValidEmail is rejected; an input that reads as
            // null passes here.
            if (emailAddress != null && !emailAddress.isValidEmail) {
                etEmail!!.setErrorFromResource(R.string.please_enter_a_valid_email_address)
                it.focusAndShowKeyboard()

                return false
            }
        }

        // Skipped when support.value is true or when the form shows the unsupported-printing-size
        // message; the field must also exist.
        if (!support.value && messageRes != R.string.we_dont_support_printing_this_size_yet_etc && maoniContent != null) {
            val comment = maoniContent.input

            if (comment != null && comment.length < limit) {
                // The error shows two lines: the request to be specific, then the minimum count
                // filled in with limit.
                maoniContent.setErrorText("${getStringRes(R.string.please_be_as_specific_as_possible)}\n${getStringWithArgs(R.string.at_least_d_characters, limit)}")
                contextRef?.get()?.twitchFocus(maoniContent)
                maoniContent.clearFocus()

                return false
            }
        }

        // The claim checks run only when the spinners were bound; the !! below relies on
        // sInfringementType and cbValidClaim being set together with sClaimCountry.
        if (support == Support.COPYRIGHT && sClaimCountry != null) {
            val country = claimCountry

            if (country == null) {
                sClaimCountry!!.showToastResOnView(R.string.select_an_option)

                return false
            }

            // Position 0 of infringementOptions counts as "nothing chosen".
            if (sInfringementType!!.selectedItemPosition == 0) {
                sInfringementType!!.showToastResOnView(R.string.select_an_option)

                return false
            }

            if (!cbValidClaim!!.isChecked) {
                // The flag is never reset, so onSubmit reports it even if the box is ticked on a
                // later attempt.
                attemptedInvalidClaim = true
                activity.showToastRes(R.string.only_the_owner_or_representative_can_make_a_claim_for_infringement)

                return false
            }
        }

        return true
    }

    /**
     * Builds the request JSON, sends it, and then shows the matching toast; every path that
     * reaches the end hides the keyboard and returns true.
     */
    override fun onSubmit(form: Feedback?): Boolean {
        if (form != null) {
            val formData = JSONObject(feedbackJson(form))

            if (support == Support.COPYRIGHT && etClaimNotes != null) {
                // With claim notes "N" and comment "C", comment becomes "N\n\nC", while
                // requested_action keeps only "C".
                formData.put("comment", "${etClaimNotes!!.input}\n\n${form.userComment}")
                formData.put("requested_action", form.userComment)

                formData.put("claim_notes", etClaimNotes!!.input)
                formData.put("claim_country", claimCountry)
                // Stored as the position followed by the item in brackets, e.g. "2 (X)" when X is
                // at position 2.
                formData.put("infringement_type", "${sInfringementType!!.selectedItemPosition} (${sInfringementType!!.selectedItem})")
                formData.put("valid_claim", "${cbValidClaim!!.isChecked}")

                if (attemptedInvalidClaim)
                    formData.put("attempted_invalid_claim", "true")
            } else {
                formData.put("comment", form.userComment)
            }

            // Later puts replace earlier keys of the same name, and extraData runs last of these,
            // so it can add or override any of them.
            formData.addDefaultData()

            formData.put("network", network)
            formData.put("chrome_version", chromeVersion)
            formData.put("name", userName ?: getDefault().getString("username", null))

            extraData?.invoke(formData)

            // A missing consent box gives null, and null == false is false, so only a present,
            // unticked box blocks saving.
            val doNotSave = cbProjectConsent?.isChecked == false

            // When saving is not allowed, the project and page keys and crashed_pdf are dropped;
            // in either case project_consent records the choice.
            if (formData.has("project_id") || formData.has("page_id") || pageData.has("page_ids") || project != null) {
                if (doNotSave) {
                    formData.remove("project_id")
                    formData.remove("page_id")
                    formData.remove("page_ids")
                    formData.remove("crashed_pdf")
                }

                formData.put("project_consent", if (doNotSave) "forbidden" else "allowed")
            }

            // Added only for a company admin whose stored preference grants rights to all current
            // and future PDF fonts.
            if (isCompanyAdmin() && prefs.getBoolean("prefsKeyHasAllFuturePdfFontsRights"))
                formData.put("confirmed_rights_to_all_used_and_future_pdf_fonts", true)

            // The title falls back to support.title when messageRes is null or is the
            // unsupported-size message. The email is the trimmed typed address, then defaultEmail,
            // then the stored user_email. The form's screenshot is sent only when its box is
            // ticked, and the constructor screenshot is withheld when saving is not allowed.
            sendFeedback(
                activity,
                formData,
                support,
                getStringRes(messageRes.takeIf { it != R.string.we_dont_support_printing_this_size_yet_etc } ?: support.title),
                etEmail?.input?.trimmedOrNull() ?: defaultEmail ?: getDefault().getString("user_email"),
                if (form.includeScreenshot) form.screenshotFile else null,
                if (doNotSave) null else screenshot,
                project
            )

            // Feature requests get their own follow-up. Otherwise the two-line toast that promises
            // a reply needs no messageRes, a non-crash report, and either a purchase report or a
            // paid user; every other case gets the short thanks.
            if (support == Support.FEATURE_REQUEST) {
                onFeatureRequestSent(activity)
            } else if (messageRes == null && support != Support.CRASH && (support == Support.PURCHASE || isPaidUser())) {
                activity.showToastOnUiThread("${getStringRes(R.string.thank_you_for_giving_us_feedback)}\n${getStringRes(R.string.our_team_will_be_in_touch_within_1_2_business_days)}")
            } else {
                activity.showToastRes(R.string.thank_you_for_giving_us_feedback)
            }
        } else {
            error(Exception("Feedback object null"))
        }

        // Runs after sending, so the keyboard closes even when the form was null.
        contextRef?.get()?.let { it.findActivity().hideKeyboard() }

        return true
    }

    /** What the feedback form itself holds, as JSON text; the fields of the screen are added to it. */
    private fun feedbackJson(form: Feedback): String =
        JSONObject()
            .put("feedback_id", form.id)
            .put("include_screenshot", form.includeScreenshot)
            .toString()

    /** The app version and the device the feedback is sent from, as support requests carry them. */
    private fun JSONObject.addDefaultData() {
        // Any failure while reading the package info leaves app_version as an empty string instead
        // of stopping the send.
        val version = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        put("app_version", version ?: "")
        put("android", Build.VERSION.RELEASE)
        // Manufacturer and model joined by one space.
        put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
    }

    /**
     * Sends the filled-in form to support. The request carries text only, so the screenshot and the
     * project go along as their path and id.
     */
    private fun sendFeedback(
        activity: Activity,
        formData: JSONObject,
        support: Support,
        title: String,
        email: String?,
        screenshotFile: File?,
        screenshot: File?,
        project: Project?
    ) {
        // The form keys are copied first, so the email, screenshot and project_id added after them
        // replace any same-named key from formData.
        activity.sendSupportRequest(support, message = title) { data ->
            for (key in formData.keys())
                data.put(key, formData.get(key))
            email?.let { data.put("email", it) }
            (screenshotFile ?: screenshot)?.let { data.put("screenshot", it.path) }
            project?.let { data.put("project_id", it.id) }
        }
    }

    /**
     * Stores the context first, because the delayed keyboard call and the spinner callbacks reach
     * the activity only through contextRef.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        contextRef = WeakReference(view.context)

        (view.findViewById<View>(R.id.maoni_content) as EditText).also { etMaoniContent ->
            if (support == Support.COPYRIGHT && isSignedIn()) {
                etMaoniContent.setMinLines(0)
                view.findViewById<TextInputLayout>(R.id.tilClaimNotes).hint = claimTitle
                view.findViewById<TextView>(R.id.tvCountry).text = countryLabel
                view.findViewById<TextView>(R.id.tvType).text = typeLabel

                etClaimNotes = view.findViewById(R.id.etClaimNotes)
                sClaimCountry = view.findViewById(R.id.sClaimCountry)
                sInfringementType = view.findViewById(R.id.sInfringementType)
                cbValidClaim = view.findViewById<CheckBox>(R.id.cbValidClaim).also { cb ->
                    cb.text = ownerText
                }

                // Gives the infringement spinner its options; validateForm treats position 0 as
                // unchosen.
                sInfringementType!!.run {
                    adapter = ArrayAdapter(view.context, R.layout.item_spinner, infringementOptions).apply {
                        setDropDownViewResource(R.layout.item_spinner_dropdown)
                    }
                }

                // Registers this object, so onEventMainThread receives the picked country.
                registerForEvents(this)
                val code = currentCountryCode()
                if (code != null) {
                    // With a known country code, the spinner's options get that country's name at
                    // index 1. The adapter is only set when the lookup finds the country.
                    activity.countryDetailsFor(code) { country ->
                        countryOptions[1] = country.countryName

                        sClaimCountry?.run {
                            contextRef?.get()?.let { ctx ->
                                adapter = ArrayAdapter(ctx, R.layout.item_spinner, countryOptions).apply {
                                    setDropDownViewResource(R.layout.item_spinner_dropdown)
                                }
                            }
                        }
                    }
                } else {
                    // Without a country code, the options are used exactly as passed in.
                    sClaimCountry?.run {
                        adapter = ArrayAdapter(view.context, R.layout.item_spinner, countryOptions).apply {
                            setDropDownViewResource(R.layout.item_spinner_dropdown)
                        }
                    }
                }

                // The touch listener arms ignoreNextSelection before the selection fires, so only
                // selections that follow a touch are acted on.
                sClaimCountry!!.setOnTouchListener(this)
                sClaimCountry!!.onItemSelectedListener = this
            } else {
                etMaoniContent.addAfterTextChangedListener {
                    etMaoniContent.clearError()
                }

                if (!suppressKeyboard)
                    // Shows the keyboard 100 ms after the field is laid out, unless
                    // suppressKeyboard is set.
                    etMaoniContent.onLaidOut {
                        runDelayed(100L) {
                            contextRef?.get()?.findActivity()?.showKeyboard(this@onLaidOut)
                        }
                    }

                cbProjectConsent = (view.findViewById<View>(R.id.cbProjectConsent) as? CheckBox)?.also { it.text = consentText }

                // The box starts unticked where GDPR may apply and ticked elsewhere; the answer
                // can arrive later through the callback.
                view.context.gdprMayApply { gdprMayApply ->
                    cbProjectConsent?.isChecked = !gdprMayApply
                }
            }
        }

        (view.findViewById<View>(R.id.tilEmail) as? TextInputLayout)?.hint = emailHint

        etEmail = view.findViewById<View>(R.id.etEmail) as? EditText

        // Prefills the email from defaultEmail, or from the stored user_email when the user is
        // signed in.
        if (defaultEmail != null || isSignedIn())
            etEmail?.setText(defaultEmail ?: getDefault().getString("user_email"))

        etEmail?.addOnTextChangedListener { _, _, _, _ ->
            etEmail?.clearError()
        }

        (view.findViewById<View>(R.id.maoni_fab) as? FloatingActionButton)?.run {
            setImageTint(fabTint)
        }

        // Each view goes into the matching feedback slot, including the ones that are null for
        // this form.
        feedback.button.submit.set(view.findViewById<View>(R.id.maoni_fab) as? FloatingActionButton)
        feedback.button.screenshot.set(view.findViewById<View>(R.id.maoni_screenshot))
        feedback.checkBox.includeScreenshot.set(view.findViewById<View>(R.id.maoni_include_screenshot))
        feedback.textField.comment.set(view.findViewById<View>(R.id.maoni_content) as EditText)
        feedback.textField.email.set(etEmail)
        feedback.checkBox.projectConsent.set(cbProjectConsent)
        feedback.textField.claimNotes.set(etClaimNotes)
        feedback.checkBox.claimAsOwnerOrRepresentative.set(cbValidClaim)
        feedback.dropDown.countryClaimedIssue.set(sClaimCountry)
        feedback.dropDown.typeOfIssue.set(sInfringementType)
    }

    /**
     * Closing the form hides the keyboard the same way onSubmit does.
     */
    override fun onDismiss() {
        contextRef?.get()?.let { it.findActivity().hideKeyboard() }
    }

    /**
     * Called on the main thread for bus events; only cmdCountrySelected is handled.
     */
    @Suppress("unused")
    fun onEventMainThread(event: BusEvent) {
        if (event.command == "cmdCountrySelected") {
            // For this command, event.data must be a Country or the cast throws.
            val country = event.data as Country
            claimCountry = country.countryCode

            // Rebuilds the spinner as placeholder, picked country, global, and selects index 1.
            // That selection is acted on only if a touch has armed ignoreNextSelection.
            contextRef?.get()?.let { ctx ->
                sClaimCountry!!.run {
                    adapter = ArrayAdapter(ctx, R.layout.item_spinner, arrayOf(
                        getStringRes(R.string.select_an_option),
                        country.countryName,
                        getStringRes(R.string.global)
                    )).apply {
                        setDropDownViewResource(R.layout.item_spinner_dropdown)
                    }
                    setSelection(1)
                }
            }
        }
    }

    /**
     * Set by validateForm when the owner box is unticked, and read by onSubmit.
     */
    var attemptedInvalidClaim = false
    /**
     * Set true by onTouch; while true, onItemSelected acts on the selected position.
     */
    var ignoreNextSelection = false

    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Only selections that follow a touch on the spinner are handled
        if (ignoreNextSelection) {
            // Position 0, the placeholder, opens the picker; 1 is the shown country; 2 sets
            // GLOBAL.
            when (position) {
                0 -> {
                    showCountryPicker()
                }
                1 -> {
                    // Index 1 only changes anything when no country is set yet or GLOBAL was
                    // chosen. It then falls back to the current country code, or to the picker
                    // when there is none.
                    if (claimCountry == null || claimCountry == "GLOBAL") {
                        val code = currentCountryCode()
                        if (code != null) {
                            claimCountry = code

                            contextRef?.get()?.let { ctx ->
                                ctx.countryDetailsFor(code) { country ->
                                    sClaimCountry!!.run {
                                        adapter = ArrayAdapter(parent.context, R.layout.item_spinner, arrayOf(
                                            getStringRes(R.string.select_an_option),
                                            country.countryName,
                                            getStringRes(R.string.global)
                                        )).apply {
                                            setDropDownViewResource(R.layout.item_spinner_dropdown)
                                        }
                                        setSelection(1)
                                    }
                                }
                            }
                        } else {
                            showCountryPicker()
                        }
                    }
                }
                2 -> {
                    claimCountry = "GLOBAL"
                }
            }
        }

        // Cleared after every selection event, so one touch handles at most one selection.
        ignoreNextSelection = false
    }

    override fun onNothingSelected(parent: AdapterView<*>) = Unit

    /**
     * Returns false so the spinner still handles the touch and opens; the flag is set first so the
     * next selection counts.
     */
    override fun onTouch(v: View?, event: MotionEvent?) = false.also {
        ignoreNextSelection = true

        v?.performClick()
    }

    fun showCountryPicker() {
        // Clears the choice first, so validateForm rejects the claim until a cmdCountrySelected
        // event supplies a new code.
        claimCountry = null

        contextRef?.get()?.findFragmentActivity()?.let { fragmentActivity ->
            val screen = DialogScreen.COUNTRY_PICKER
            val fragment = screen.create()
            val tag = screen.dialogTag
            // The dialog tag stops a second picker from opening while one is already shown.
            if (fragmentActivity.supportFragmentManager.findFragmentByTag(tag) == null) {
                try {
                    fragment.show(fragmentActivity.supportFragmentManager, tag)
                } catch (e: Throwable) {
                    // Cancellation and any other non-IllegalStateException are rethrown; an
                    // IllegalStateException from show is only logged, so the picker just does not
                    // appear.
                    if (e is CancellationException) throw e
                    if (e !is IllegalStateException) throw e
                    logThrowable(6, e)
                }
            }
        }
    }
}

/** Whether the text is a JSON object or array. */
private val String.isJson: Boolean
    get() = trim().let { it.startsWith("{") && it.endsWith("}") || it.startsWith("[") && it.endsWith("]") }

/** Finds the country with [code] in the country list and passes it to [callback]; nothing when the list has none. */
private fun Context.countryDetailsFor(code: String, callback: (Country) -> Unit) {
    (Country.getCountries() ?: Country.loadCountries(this))
        ?.firstOrNull { it.countryCode.equals(code, ignoreCase = true) }
        ?.let(callback)
}
