package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Country
import com.dorderio.app.model.Language
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.needsExplicitConsent
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.putValue
import com.dorderio.core.util.makeFocusable
import java.util.Locale

/**
 * The part the registration screens (email and social) share: the consent boxes with their terms
 * and privacy rows, the language and country fields (each field's tag holds the chosen code) and
 * the submit button, which hands the chosen codes and the e-mail consent to [submitRegistration].
 * Where consent must be asked for explicitly, submitting needs the terms and privacy boxes ticked.
 */
interface Registration {
    val activity: ToolbarActivity

    val emailCheckBox: CheckBox

    val termsCheckBoxView: CheckBox

    val termsContainer: View

    val termsTextView: TextView

    val privacyCheckBoxView: CheckBox

    val privacyContainer: View

    val privacyTextView: TextView

    val languageFieldView: EditText

    val countryFieldView: EditText

    val submitButton: Button

    fun submitRegistration(languageCode: String, countryCode: String, emailConsent: Boolean, validationCode: String?)

    /** Applies the locale picked for the new account; by default it is kept for the sign-in. */
    fun applyLanguageAndCountry(languageCode: String, countryCode: String) = savePreSignInLocale(languageCode, countryCode)

    /** Keeps the picked locale until the account is signed in. */
    fun savePreSignInLocale(languageCode: String, countryCode: String) {
        putValue(defaultPrefs(), "prefsKeyPreSignInLanguageCode", languageCode)
        putValue(defaultPrefs(), "prefsKeyPreSignInCountryCode", countryCode)
    }

    fun setFieldsFocusable(focusable: Boolean) {
        languageFieldView.makeFocusable(focusable)
        countryFieldView.makeFocusable(focusable)
    }

    /**
     * The boxes and codes come from the saved state, else from the screen that started this one,
     * else unticked with the app's locale.
     */
    fun setUpViews(savedInstanceState: Bundle?) {
        val intent = activity.intent
        emailCheckBox.isChecked = savedInstanceState?.getBoolean(KEY_CONSENT_EMAIL) ?: intent.getBooleanExtra(KEY_CONSENT_EMAIL, false)
        termsCheckBoxView.isChecked = savedInstanceState?.getBoolean(KEY_CONSENT_TERMS) ?: intent.getBooleanExtra(KEY_CONSENT_TERMS, false)
        privacyCheckBoxView.isChecked = savedInstanceState?.getBoolean(KEY_CONSENT_PRIVACY) ?: intent.getBooleanExtra(KEY_CONSENT_PRIVACY, false)

        setLanguageCode(savedInstanceState?.getString(KEY_LANGUAGE_CODE) ?: intent.getStringExtra(KEY_LANGUAGE_CODE) ?: appLocale().language)
        setCountryCode(savedInstanceState?.getString(KEY_COUNTRY_CODE) ?: intent.getStringExtra(KEY_COUNTRY_CODE) ?: appLocale().country)

        languageFieldView.setOnClickListener { activity.showDialogScreen(DialogScreen.LANGUAGE_PICKER) }
        countryFieldView.setOnClickListener { activity.showDialogScreen(DialogScreen.COUNTRY_PICKER) }

        termsTextView.setOnClickListener { termsCheckBoxView.toggle() }
        privacyTextView.setOnClickListener { privacyCheckBoxView.toggle() }
        termsCheckBoxView.setOnCheckedChangeListener { _, _ -> updateSubmitEnabled() }
        privacyCheckBoxView.setOnCheckedChangeListener { _, _ -> updateSubmitEnabled() }
        updateSubmitEnabled()

        submitButton.setOnClickListener {
            if (consentGiven())
                submitRegistration(
                    languageFieldView.tag?.toString() ?: appLocale().language,
                    countryFieldView.tag?.toString() ?: appLocale().country,
                    emailCheckBox.isChecked,
                    null
                )
        }
    }

    /**
     * Runs [block] with the language and country picked in the fields (the app's locale where none
     * is picked) for the account of [email], keeping them until it is signed in.
     */
    fun requireLanguageAndCountry(email: String?, block: (languageCode: String, countryCode: String) -> Unit) {
        val languageCode = languageFieldView.tag?.toString() ?: appLocale().language
        val countryCode = countryFieldView.tag?.toString() ?: appLocale().country
        savePreSignInLocale(languageCode, countryCode)
        block(languageCode, countryCode)
    }

    fun consentGiven(): Boolean = !needsExplicitConsent || (termsCheckBoxView.isChecked && privacyCheckBoxView.isChecked)

    fun updateSubmitEnabled() {
        submitButton.isEnabled = consentGiven()
    }

    fun setLanguageCode(code: String) {
        languageFieldView.tag = code
        val locale = Locale(code)
        languageFieldView.setText(locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) })
    }

    fun setCountryCode(code: String) {
        countryFieldView.tag = code
        countryFieldView.setText(Locale("", code).displayCountry)
    }

    /** Takes the language and country picked in the pickers. */
    fun handleEvent(event: BusEvent) {
        when (event.command) {
            "cmdLanguageSelected" -> (event.data as? Language)?.let { setLanguageCode(it.code) }
            "cmdCountrySelected" -> (event.data as? Country)?.let { setCountryCode(it.code) }
        }
    }

    fun saveLanguageAndCountry(outState: Bundle) {
        outState.putBoolean(KEY_CONSENT_EMAIL, emailCheckBox.isChecked)
        outState.putBoolean(KEY_CONSENT_TERMS, termsCheckBoxView.isChecked)
        outState.putBoolean(KEY_CONSENT_PRIVACY, privacyCheckBoxView.isChecked)
        outState.putString(KEY_LANGUAGE_CODE, languageFieldView.tag?.toString())
        outState.putString(KEY_COUNTRY_CODE, countryFieldView.tag?.toString())
    }

    companion object {
        const val KEY_CONSENT_EMAIL = "CONSENT_EMAIL"
        const val KEY_CONSENT_TERMS = "CONSENT_TERMS"
        const val KEY_CONSENT_PRIVACY = "CONSENT_PRIVACY"
        const val KEY_LANGUAGE_CODE = "language_code"
        const val KEY_COUNTRY_CODE = "country_code"
    }
}
