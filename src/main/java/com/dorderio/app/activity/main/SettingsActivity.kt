/*
 * Builds and drives the settings screen: setupPreferences looks up preferences by key, fills in
 * their summaries and click handlers, and removes items that don't fit a guest, a company user or
 * the user's subscription state. Events posted on the bus arrive in onEventMainThread and either
 * update a single summary or rebuild the screen through reload(). Deleting or deactivating the
 * account goes through a confirmation dialog, then blockedBySubscription, then executeDelete,
 * whose network completion leads to completeAccountDeletion or to the handler built by deleteUser.
 * A language change sets the companion flag restartNeeded, so finish() then ends the whole
 * process.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import com.dorderio.app.AppConfig
import com.dorderio.app.LandingActivity
import com.dorderio.app.DialogScreen
import com.dorderio.app.ServerEnv
import com.dorderio.app.activity.OpenSourceLicensesActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.model.UnitFilter
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import org.json.JSONObject
import com.dorderio.app.network.ApiResponse
import androidx.annotation.StringRes
import com.dorderio.app.network.Repository
import com.dorderio.app.network.fetchBillingManagementUrl
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.defaultPrefs
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.test.editProfile
import com.dorderio.app.utilities.test.settings
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.*
import com.dorderio.core.util.*
import com.dorderio.core.util.toast
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.LibsBuilder
import com.mikepenz.aboutlibraries.util.withContext as withLibraryDefinitions
import dagger.hilt.android.AndroidEntryPoint
import de.greenrobot.event.EventBus
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.system.exitProcess

@AndroidEntryPoint
class SettingsActivity : Hilt_SettingsActivity() {

    companion object {
        /**
         * Intent extra read in onCreate; when true, the screen opens straight into the
         * delete-account confirmation.
         */
        const val EXTRA_DELETE_ACCOUNT = "DELETE_ACCOUNT"

        /**
         * Set once a change made here (the language) takes full effect only in a new process; kept
         * across the recreations that reload() does.
         */
        private var restartNeeded = false
    }

    /** Address of the web page where the user manages their e-mail preferences. */
    internal fun emailPreferencesUrl(emailToken: String, email: String? = null): String? {
        // Picks the site root in this order: the workspace subdomain, then the default web address
        // for non-white-label builds, then the support site. The path is appended directly after
        // it, so the root is expected to end with a slash.
        val baseUrl = when {
            isCompanySubdomain() -> {
                val parts = ServerEnv.webUrl.split("://")
                if (parts.size < 2) ServerEnv.webUrl
                else "${parts[0]}://${activeCompany()?.subdomain}.${parts[1]}"
            }
            !isWhiteLabel -> ServerEnv.webUrl
            else -> SupportContact.siteUrl()
        }
        // When no e-mail is passed, the address stored in the default preferences under
        // "user_email" is used.
        return "${baseUrl}email-preferences/$emailToken/${email ?: getString(defaultPrefs(), "user_email")}?app=1"
    }

    /**
     * Reads the companion flag, which stays set for the rest of the process once a language is
     * applied.
     */
    private fun needsRestart(): Boolean = restartNeeded

    /** A delete or deactivate request failed: the progress is taken down before explaining why. */
    internal fun onDeleteFailure() {
        hideProgress()
    }

    /** The completion of the account delete or deactivate request, handled by [handleDeleteResult]. */
    internal fun deleteUser(deactivateOnly: Boolean, baseReason: String, @StringRes errorMessage: Int): (ApiResponse<JSONObject>) -> Unit =
        { result -> lifecycleScope.launch { handleDeleteResult(result, deactivateOnly, baseReason, errorMessage) } }

    /** Stores the picked language with [countryCode] and rebuilds the screen in it. */
    private fun applyLanguage(languageCode: String, countryCode: String?) {
        // The order matters: the locale is stored first, the restart flag is then set so a later
        // finish() ends the process, and only then is the screen rebuilt in the new language.
        setAppLocale(languageCode, countryCode)
        restartNeeded = true
        reload()
    }

    /** Looks up the language with [code] off the main thread; an unknown code leaves [onLoaded] uncalled. */
    private fun loadLanguage(code: String, onLoaded: (Language) -> Unit) {
        lifecycleScope.launch {
            // The lookup runs on the I/O dispatcher, but the callback runs back on the lifecycle
            // scope's thread, so it may touch preference views directly.
            withContext(ioDispatcher) { Language.findByCode(code, this@SettingsActivity) }?.let(onLoaded)
        }
    }

    /** Hands the device's language and country to [block], for users who picked no language. */
    private fun withDeviceLanguage(block: (languageCode: String, countryCode: String) -> Unit) =
        Locale.getDefault().let { block(it.language, it.country) }

    /** Loads the user's details again, then runs [then] with the answer. */
    private fun fetchProfile(then: (UserDetailsResponse) -> Unit) {
        // The answer is passed on whether it is a success or a failure, so [then] has to tell the
        // two apart itself.
        lifecycleScope.launch { then(userRepository.fetchUserDetails()) }
    }

    /** The workspace has its own address under the web site. */
    private fun isCompanySubdomain(): Boolean = !currentCompany()?.subdomain.isNullOrEmpty()

    /** The workspace is still in its customization trial. */
    private fun isCustomizationTrial(): Boolean = currentCompany()?.hasTrialExpiry == true

    /** Opens the store's subscription management for this app. */
    private fun openPlaySubscriptions() =
        openUrl("https://play.google.com/store/account/subscriptions?package=$packageName")

    /** Opens the store's subscription management for [app]; [reason] names why, for the logs. */
    private fun openAppSubscription(app: App, reason: String) {
        // The store link is built from the target app's package name, not this app's, so the user
        // lands on the subscription they actually bought.
        Analytics.track("Open app subscription", mapOf("app" to app.toKey(), "reason" to reason))
        openUrl("https://play.google.com/store/account/subscriptions?package=${app.packageName}")
    }

    /** A credit pack was bought: the payment subscriptions name a credit plan. */
    private fun hasCreditPack(): Boolean = defaultPrefs().getBoolean("prefsKeyCreditPlan", false)

    /** The account roles the server granted, as stored from the user's details. */
    private fun accountRoles(): Set<String> = defaultPrefs().stringSet("prefsKeyRoles")

    /**
     * The role strings are matched exactly against the set stored under "prefsKeyRoles"; an empty
     * set makes these checks false.
     */
    private fun hasDorderioPremium(): Boolean = "ROLE_PREMIUM" in accountRoles()

    private fun hasPdfEditorPro(): Boolean = "ROLE_PDF" in accountRoles()

    private fun hasVideoEditorPro(): Boolean = "ROLE_VIDEO" in accountRoles()

    /**
     * Counts as subscribed when the server granted the role or Pro was unlocked locally.
     */
    private fun hasThisAppPro(): Boolean = "ROLE_PRO" in accountRoles() || isProUnlocked()

    /** Micro apps whose Pro was unlocked on this account. */
    private fun subscribedMicroApps(): List<MicroApp> =
        MicroApp.values().filter { prefs().getBoolean("prefsKeyProUnlockedForApp_${it.name}") }

    /** Mails the user a link to set a new password, with [progressView] shown meanwhile. */
    private fun sendPasswordReset(progressView: View?) {
        // The progress view is shown before the request and hidden after it whatever the result.
        // The alive check comes after the suspension because the activity may have been closed in
        // the meantime.
        lifecycleScope.launch {
            progressView?.visibility = View.VISIBLE
            // The reset goes to the address stored under "user_email", not to one typed into the
            // dialog.
            val result = userRepository.requestPasswordReset(getString(defaultPrefs(), "user_email"))
            progressView?.visibility = View.GONE
            if (!isAlive())
                return@launch
            if (result.success)
                toast(R.string.finished)
            else
                showGenericError()
        }
    }

    /** Store subscriptions are cancelled in the store, the others in billing management. */
    private fun openSubscriptionCancellation() {
        // Any Android order id means a store purchase, which only the store can cancel.
        if (androidOrderIds().isNotEmpty())
            openPlaySubscriptions()
        else
            openBillingManagement()
    }

    /**
     * Injected by Hilt before onCreate runs, so using it before then throws.
     */
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var repository: Repository

    /**
     * super.finish() runs first so the activity closes normally. When a language was applied in
     * this process, exitProcess(0) then ends the process, so the next launch starts fresh with the
     * new locale.
     */
    override fun finish() {
        super.finish()
        if (needsRestart())
            exitProcess(0)
    }

    /**
     * The preference XML for this screen; setupPreferences looks up its items by key.
     */
    override fun preferencesResId(): Int = R.xml.settings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.settings)

        // The toolbar shadow is hidden unless the toolbar is elevated and the activity isn't
        // floating.
        if (!hasElevatedToolbar() || isFloating)
            appBarLayout()?.hideShadow()

        // A user who is neither signed in nor a guest has no settings to show, so the screen
        // closes at once.
        if (!isSignedIn() && !isGuest()) {
            finish()
        } else {
            // A deep link whose data ends in "profile" opens the profile editor. The early return
            // then skips the delete-account extra for that launch.
            if (intent.data != null && intent.dataString!!.endsWith("profile")) {
                startActivity(createIntent(this, EditProfileActivity::class.java))
                return
            }
            if (intent.getBooleanExtra(EXTRA_DELETE_ACCOUNT, false))
                deleteAccount()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The cancel-subscription item is disabled only when request 1123 came back OK and the
        // user is still signed in. Request 7002 instead reloads the user's details and reports
        // only a failed reload.
        if (requestCode == 1123 && resultCode == RESULT_OK && isSignedIn())
            findPreference(R.string.key_cancel_subscription)?.isEnabled = false
        else if (requestCode == 7002) {
            lifecycleScope.launch {
                if (userRepository.fetchUserDetails() is UserDetailsResponse.Fail)
                    showGenericError()
            }
        }
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdLanguageSelected" -> {
                val language = event.payload as Language
                if (language.code != appLanguageCode()) {
                    if (isGuest()) {
                        // A guest has no profile, so the code is stored in the default preferences
                        // under a pre-sign-in key instead.
                        putValue(defaultPrefs(), "prefsKeyPreSignInLanguageCode", language.code)
                        applyLanguage(language.code, userCountryCode())
                    } else if (!isBusinessAccount() && !isTeamAccount() && !isEnterpriseUser() && !isCompanyAdmin() &&
                        Cache.fieldErrors()?.get("language_code").isNullOrEmpty() &&
                        getBoolean2(userPrefs(), "prefsKeyNew")
                    ) {
                        // New users without a saved profile keep the language locally until the profile is created
                        putValue(userPrefs(), "prefsKeyPendingLanguageCode", language.code)
                        applyLanguage(language.code, userCountryCode())
                    } else {
                        // Progress is shown and a ProcessingEvent posted before the server update,
                        // so the toolbar can reflect the pending save.
                        showProgress(R.string.processing)
                        EventBus.getDefault().post(ToolbarActivity.ProcessingEvent())
                        updateUserDetails("language_code" to language.code, onFailure = { _ -> isAlive() })
                    }
                }
            }
            "cmdEditorJsBaseUrlChanged" ->
                findPreference(R.string.key_editor_js_base_url)?.summary = getString(defaultPrefs(), "prefsKeyEditorJsBaseUrl")
            "cmdNotifyCreditChanged" ->
                findPreference(R.string.key_credits)?.summary = formatNumber(creditBalance())
            "cmdNotifyProfileChanged" -> {
                // The language summary is reloaded asynchronously; the e-mail summary is updated
                // at once from preferences.
                appLanguageCode()?.let { code ->
                    loadLanguage(code) {
                        preference(R.string.key_change_language, R.string.language)?.summary = it.nativeName
                    }
                }
                findPreference(R.string.key_email_notifications)?.summary = getString(defaultPrefs(), "user_email")
            }
            "cmdNotifyProUnlocked" -> reload()
            "cmdUnitFilterSelected" ->
                findPreference(R.string.key_paper_measurement_unit)?.summary = (event.payload as UnitFilter).title
        }
    }

    /**
     * Dialog requests posted on the event bus are shown on the main thread.
     */
    fun onEventMainThread(dialog: DialogScreen) {
        showDialog(dialog)
    }

    /**
     * [fromConfigurationChange] is true when the screen is rebuilt after a configuration change; a
     * signed-in user's details are then not fetched again.
     */
    override fun setupPreferences(fromConfigurationChange: Boolean) {
        val guest = isGuest()

        // The account group may be absent from the XML, so every removal from it below is guarded
        // by a null check.
        val account = preference(R.string.key_account, R.string.account) as PreferenceGroup?
        val company = preference(R.string.key_company, R.string.log_in_as_user_of)

        // Only non-admin company users see the company item. Its click handler reports true only
        // when a reload was triggered.
        if (isCompanyUser() && !isCompanyAdmin()) {
            company?.summary = activeCompany().name
            setOnClick(company) {
                switchCompany {
                    if (needsRestart()) {
                        reload()
                        true
                    } else false
                }
            }
        } else if (account != null) {
            // The company item is removed for everyone else, as long as the account group exists.
            removePreference(account, company)
        }

        // Profile
        setOnClick(preference(R.string.key_edit_profile, R.string.edit_profile)) {
            startActivity(createIntent(this, EditProfileActivity::class.java))
        }

        val changeLanguage = preference(R.string.key_change_language, R.string.language)
        // The summary reads as loading until a language lookup finishes, and the flag below makes
        // clicks on the item do nothing until then.
        changeLanguage?.setSummary(R.string.loading)
        var languageLoading = true

        val userLanguage = appLanguageCode()

        // && binds tighter than ||, so the outer branch is taken for a signed-in user on a fresh
        // build, or whenever no language is stored. For example, a guest without a stored language
        // falls to the device locale, and a guest with one goes to the last branch.
        if (!guest && !fromConfigurationChange || userLanguage == null) {
            if (!guest && !fromConfigurationChange) {
                lifecycleScope.launch {
                    // The user's details are refreshed first, but the language shown is still the
                    // code read before the refresh.
                    userRepository.fetchUserDetails()
                    if (userLanguage != null) {
                        loadLanguage(userLanguage) {
                            changeLanguage?.summary = it.nativeName
                            languageLoading = false
                        }
                    } else {
                        // No stored language for a signed-in user leaves the summary empty and
                        // enables the item right away.
                        changeLanguage?.summary = null
                        languageLoading = false
                    }
                }
            } else {
                withDeviceLanguage { languageCode, _ ->
                    loadLanguage(languageCode) {
                        changeLanguage?.summary = it.nativeName
                        languageLoading = false
                    }
                }
            }
        } else {
            loadLanguage(userLanguage) {
                changeLanguage?.summary = it.nativeName
                languageLoading = false
            }
        }

        setOnClick(changeLanguage) {
            if (!languageLoading)
                showDialog(DialogScreen.LANGUAGE_PICKER)
        }

        val emailNotifications = preference(R.string.key_email_notifications, R.string.email_notifications)
        emailNotifications?.summary = getString(defaultPrefs(), "user_email")
        setOnClick(emailNotifications) {
            // With the detached auth API an e-mail token can be requested directly. Otherwise the
            // profile is reloaded first and the token requested after that. A missing token shows
            // a generic error instead of opening a page.
            if (usesDetachedAuthApi()) {
                lifecycleScope.launch {
                    val url = userRepository.getEmailToken().first?.let { emailPreferencesUrl(it) }
                    if (url != null) openUrl(url) else showGenericError()
                }
            } else {
                fetchProfile { _ ->
                    lifecycleScope.launch {
                        val url = userRepository.getEmailToken().first?.let { emailPreferencesUrl(it) }
                        if (url != null) openUrl(url) else showGenericError()
                    }
                }
            }
        }

        // Created for its default behaviour only; it gets no handler here.
        preference(R.string.key_private_profile, R.string.private_profile)
        setOnClick(preference(R.string.key_deactivate_profile, R.string.deactivate_profile)) {
            deactivateProfile()
        }
        setOnClick(preference(R.string.key_delete_account, R.string.delete_account)) {
            deleteAccount()
        }

        // A company plan name or a business role sends the payment section down the company branch
        // below; otherwise the personal branches run.
        val companyPlan = currentCompany()?.planName()
        val apps = subscribedApps().second

        // Payment
        val payment = preference(R.string.key_payment, R.string.payment) as PreferenceGroup?

        val plan: Preference?
        if (isCustomizationTrial()) {
            // The trial and regular plan items share one slot: exactly one of the two stays in the
            // payment group.
            removePreference(payment, findPreference(R.string.key_plan))
            plan = preference(R.string.key_plan_customization_trial, R.string.plan)
        } else {
            removePreference(payment, findPreference(R.string.key_plan_customization_trial))
            plan = preference(R.string.key_plan, R.string.plan)
        }
        // Declared var because it is set to null once removed, so the later branches skip removing
        // it a second time.
        var creditsPref = preference(R.string.key_credits, R.string.credits)
        val upgrade = preference(R.string.key_upgrade, R.string.upgrade)
        val cancelSubscription = preference(R.string.key_cancel_subscription, R.string.cancel_subscription)

        // A click goes to upgrade during a customization trial, to the store when there are store
        // orders and either a personal plan or a business product bought in the store, and to
        // billing management for other subscriptions. Otherwise it does nothing.
        setOnClick(plan) {
            if (isCustomizationTrial()) {
                showUpgrade("Secure from settings", skipTrialOffer = true)
            } else if (androidOrderIds().isNotEmpty() &&
                (companyPlan == null && !hasBusinessRole() || purchasedProducts.any { it.contains(".business.") })
            ) {
                openPlaySubscriptions()
            } else if (hasSubscription()) {
                openBillingManagement()
            }
        }

        // Credits show only for builds that use them, with the balance formatted as the summary.
        if (usesCredits) {
            creditsPref?.summary = formatNumber(creditBalance())
        } else if (creditsPref != null) {
            if (payment != null)
                removePreference(payment, creditsPref)
            creditsPref = null
        }

        // Personal branch. The checks run in order: a subscription here, then App.DORDERIO,
        // App.PDF_EDITOR and App.VIDEO_EDITOR, then any other subscribed app, and finally the free
        // plan.
        if (companyPlan == null && !hasBusinessRole()) {
            if (hasSubscription()) {
                setOnClick(cancelSubscription) {
                    openSubscriptionCancellation()
                }

                // Plan status
                if (plan != null) {
                    val summary: String
                    // A member invited onto someone else's plan doesn't pay for it. With the
                    // detached API that is read from paysOwnPlan; otherwise from an owner id of
                    // "0". Such members lose the cancel item and see the invited label.
                    if ((if (usesDetachedAuthApi()) !paysOwnPlan() else planOwnerId() == "0") && invitedPlans().isNotEmpty()) {
                        if (payment != null)
                            removePreference(payment, cancelSubscription)
                        summary = stringFormat(R.string.s1_s2_in_brackets, string(R.string.invited), string(R.string.pro_plus))
                    } else if (isProPlus()) {
                        // When the owner is not yet known, the Pro Plus summary is set now and the
                        // subscription info is refreshed in the background. If the refresh shows
                        // an invited member, the summary is overwritten and the cancel item
                        // removed.
                        if (planOwnerId() == null && !usesDetachedAuthApi()) {
                            lifecycleScope.launch {
                                if (repository.refreshSubscriptionInfo(true).isSuccessful() && planOwnerId() == "0" &&
                                    invitedPlans().isNotEmpty()
                                ) {
                                    try {
                                        if (payment != null)
                                            removePreference(payment, cancelSubscription)
                                        plan?.summary = stringFormat(
                                            R.string.s1_s2_in_brackets,
                                            string(R.string.invited),
                                            string(R.string.pro_plus)
                                        )
                                    } catch (e: Throwable) {
                                        // Cancellation is rethrown so the coroutine still stops
                                        // when the screen goes away; other failures are only
                                        // logged.
                                        if (e is CancellationException) throw e
                                        log(6, e)
                                    }
                                }
                            }
                        }
                        summary = string(R.string.pro_plus)
                    } else {
                        summary = "${AppConfig.appName()} ${if (isCompanyUser() && !isCompanyAdmin()) string(R.string.premium) else string(R.string.pro)}"
                    }
                    plan.summary = summary
                }

                // Credits
                if (creditsPref != null && !hasCreditPack() && payment != null)
                    removePreference(payment, creditsPref)

                // Upgrade
                if (isProPlus()) {
                    if (payment != null)
                        removePreference(payment, upgrade)
                } else {
                    setOnClick(upgrade) {
                        openUpgrade("Settings", skipTrialOffer = true)
                    }
                }
            } else if (App.DORDERIO in apps) {
                // Subscription checks go in a fixed order (this app, then Dorderio, PDF editor,
                // video editor, then any other app). Only the first match sets the plan summary
                // and actions.
                plan?.summary = "Acme Studio ${if (isProPlus()) string(R.string.pro_plus) else string(R.string.premium)}"

                if (creditsPref != null && !hasCreditPack() && payment != null)
                    removePreference(payment, creditsPref)

                setOnClick(cancelSubscription) {
                    openAppSubscription(App.DORDERIO, "downgrade")
                }
                setOnClick(upgrade) {
                    openUpgrade("Settings", skipTrialOffer = true)
                }
            } else if (App.PDF_EDITOR in apps) {
                plan?.summary = "${string(R.string.app_pdf_editor)} ${string(R.string.pro)}"

                if (creditsPref != null && !hasCreditPack() && payment != null)
                    removePreference(payment, creditsPref)

                setOnClick(cancelSubscription) {
                    lifecycleScope.launchCatching {
                        openAppSubscription(App.PDF_EDITOR, "downgrade")
                    }
                }
                setOnClick(upgrade) {
                    openUpgrade("Settings", skipTrialOffer = true)
                }
            } else if (App.VIDEO_EDITOR in apps) {
                plan?.summary = "${string(R.string.app_video_editor)} ${string(R.string.pro)}"

                if (creditsPref != null && !hasCreditPack() && payment != null)
                    removePreference(payment, creditsPref)

                setOnClick(cancelSubscription) {
                    openAppSubscription(App.VIDEO_EDITOR, "downgrade")
                }
                setOnClick(upgrade) {
                    openUpgrade("Settings", skipTrialOffer = true)
                }
            } else if (apps.isNotEmpty()) {
                // A Set keeps no guaranteed order, so which app is reported when several fall
                // through to this branch depends on the set's iteration order.
                val subscribedApp = apps.first()

                // The label comes from a string resource named "app_<lowercase name>_full". When
                // no such resource is found the error is logged and the plan summary and actions
                // stay as they were.
                val appName = try {
                    string("app_${subscribedApp.lowercaseName()}_full".resourceId("string"))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    log(6, e)
                    null
                }

                if (appName != null) {
                    plan?.summary = "$appName ${string(R.string.pro)}"

                    if (creditsPref != null && !hasCreditPack() && payment != null)
                        removePreference(payment, creditsPref)

                    setOnClick(cancelSubscription) {
                        openAppSubscription(subscribedApp, "downgrade")
                    }
                    setOnClick(upgrade) {
                        openUpgrade("Settings", skipTrialOffer = true)
                    }
                }
            } else {
                // No subscription at all: the free label depends on whether the build is
                // white-label, the cancel item goes away, and the upgrade keeps its trial offer.
                plan?.setSummary(if (isWhiteLabel) R.string.free else R.string.free_forever)

                if (payment != null)
                    removePreference(payment, cancelSubscription)

                setOnClick(upgrade) {
                    openUpgrade("Settings")
                }
            }
        } else {
            // With no company plan name, the highest stored role labels the plan in the order
            // Ultimate, Enterprise, Business, with Pro Plus as fallback.
            plan?.summary = companyPlan ?: run {
                val roles = defaultPrefs().stringSet("prefsKeyRoles")
                when {
                    "ROLE_ULTIMATE" in roles -> "Ultimate"
                    "ROLE_ENTERPRISE" in roles -> "Enterprise"
                    "ROLE_BUSINESS" in roles -> "Business"
                    else -> string(R.string.pro_plus)
                }
            }

            // A company plan always hides credits; a business role alone hides them only when no
            // credit pack was bought.
            if (creditsPref != null && (companyPlan != null || !hasCreditPack()) && payment != null)
                removePreference(payment, creditsPref)

            setOnClick(cancelSubscription) {
                // Business products bought in the store are cancelled there; everything else goes
                // to billing management.
                if (androidOrderIds().isNotEmpty() && purchasedProducts.any { it.contains(".business.") })
                    openPlaySubscriptions()
                else
                    openBillingManagement()
            }

            if (payment != null)
                removePreference(payment, upgrade)
        }

        // App
        val appGroup = preference(R.string.key_app, R.string.app) as PreferenceGroup?
        val baseVersion = stringFormat(R.string.app_version_s_v_s_d, AppConfig.appName(), "6.1.5", 678)
        // Non-production builds add the environment on a second line; an override also shows the
        // stored override value.
        val version = if (ServerEnv.isProduction) baseVersion else when {
            ServerEnv.isStaging -> "$baseVersion\nstaging"
            ServerEnv.hasOverride -> "$baseVersion\n${if (ServerEnv.isQa) "QA team" else "local dev"} (${getString(defaultPrefs(), "prefsKeyEnvironmentOverride")})"
            ServerEnv.isQa -> "$baseVersion\nQA (tap here to see environment setup in browser)"
            ServerEnv.isQc -> "$baseVersion\nQC (tap here to see environment setup in browser)"
            else -> "$baseVersion\ndev"
        }

        // Outside production a placeholder line is shown until the status request below replaces
        // it with the server's API version.
        val versionPref = preferenceTitled(
            R.string.key_version_code,
            version + if (!ServerEnv.isProduction) "\nAPI version: checking…" else ""
        )
        setOnClick(versionPref) {
            // The copied text is the title, which holds the version and environment lines but not
            // the API version in the summary.
            copyToClipboard(versionPref!!.title.toString(), R.string.text_copied_to_clipboard, R.string.error)
            if (ServerEnv.isQa || ServerEnv.isQc)
                openUrl(ServerEnv.webUrl)
        }

        if (!ServerEnv.isProduction) {
            FirestarterK(
                scope = lifecycleScope,
                url = ServerEnv.apiUrl(),
                path = "status",
                method = MethodType.GET,
                anonymous = !isSignedIn()
            ) {
                versionPref?.summary = "$version\nAPI version: ${it.result}"
            }
        }

        val editorJsBaseUrl = preference(R.string.key_editor_js_base_url, R.string.setting_editor_js_base_url)
        if (editorJsBaseUrl != null) {
            // The change listener is attached before the item is removed from the app group.
            setOnChange(editorJsBaseUrl) {
                editorJsBaseUrl.summary = it.toString()
            }
            if (appGroup != null)
                removePreference(appGroup, editorJsBaseUrl)
        }

        val sessionInvalidate = findPreference(R.string.key_session_invalidate)
        if (sessionInvalidate != null && appGroup != null)
            removePreference(appGroup, sessionInvalidate)

        val theme = preference(R.string.prefsKeyTheme, R.string.app_theme) as ListPreference?
        theme?.setEntries(resources.getStringArray(R.array.app_themes_names))
        setOnChange(theme) {
            Analytics.track("App theme", mapOf("night_mode" to it.toString()))
            // The list values are parsed as ints, so each entry value in the theme array must be
            // numeric or this throws.
            val nightMode = it.toString().toInt()
            AppCompatDelegate.setDefaultNightMode(nightMode)
            // On SDK 21, or for the value -1, the app is restarted 300 ms after the night mode is
            // set.
            if (Build.VERSION.SDK_INT == 21 || nightMode == -1)
                runDelayed(300L) {
                    restart()
                }
        }

        // Measurement unit for paper sizes
        val unitPref = preferenceTitled(
            R.string.key_paper_measurement_unit,
            stringFormat(R.string.s1_s2_in_brackets, string(R.string.paper_size), string(R.string.measurement_unit))
        )
        if (unitPref != null) {
            // The summary shows the current unit even when the item is about to be removed.
            unitPref.summary = getSelectedUnitFilter().title
            // A fixed unit can't be changed, so its item is removed instead of opening the picker.
            if (isUnitFixed()) {
                if (appGroup != null)
                    removePreference(appGroup, unitPref)
            } else {
                setOnClick(unitPref) {
                    showDialog(DialogScreen.UNIT_FILTER_PICKER)
                }
            }
        }

        setOnChange(preference(R.string.prefsKeyUploadInOriginal, R.string.upload_in_original_quality)) {
            Analytics.track("Upload original", mapOf("enabled" to it.toString()))
        }

        // Licenses and Logout / Login
        val licenses = preference(R.string.key_licenses, R.string.open_source_licenses)
        val logOutPref = preference(R.string.key_log_out, R.string.log_out)
        val logInPref = preference(R.string.key_log_in, R.string.sign_in)

        setOnClick(licenses) {
            showLicenses()
        }

        // For a guest the language item moves from the account group to the app group. The three
        // items are removed and re-added so they follow in the order language, licenses, sign-in,
        // and log-out is left out.
        if (guest) {
            if (account != null)
                removePreference(account, changeLanguage)
            if (appGroup != null) {
                removePreference(appGroup, licenses)
                removePreference(appGroup, logOutPref)
                removePreference(appGroup, logInPref)
                addPreference(appGroup, changeLanguage)
                addPreference(appGroup, licenses)
                addPreference(appGroup, logInPref)
            }
            setOnClick(logInPref) {
                startActivity(Intent(this@SettingsActivity, LandingActivity::class.java))
            }
        } else {
            setOnClick(logOutPref) {
                logOut(LogOutFlow.ACTIVE)
            }
            if (logInPref != null && appGroup != null)
                removePreference(appGroup, logInPref)
        }

        val screen = findPreferenceGroup(R.string.key_preference_screen)
        // The spacer item is dropped when the toolbar is elevated in a non-floating window, and
        // always for guests.
        if ((hasElevatedToolbar() && !isFloating || guest) && screen != null)
            removePreference(screen, findPreference(R.string.key_spacing))

        // Account
        if (guest) {
            // Guests lose the account group, and the payment group too unless they hold Pro Plus.
            if (screen != null)
                removePreference(screen, account)
            if (!isProPlus() && screen != null)
                removePreference(screen, payment)
        }
    }

    fun deleteAccount() {
        // When the deletion was already confirmed in the app, the dialog is skipped and the flow
        // goes straight to completion.
        if (getBoolean2(userPrefs(), "prefsKeyDeletedInApp"))
            completeAccountDeletion()
        else {
            // White-label builds drop the first line of the warning, so only the data-loss
            // sentence and the question remain.
            val intro = if (isWhiteLabel) ""
            else string(R.string.this_account_will_be_completely_deleted_from_dorderio_etc) + "\n"
            alertCompat(
                intro + string(R.string.all_your_projects_designs_imported_images_and_your_brand_kit_will_also_be_deleted_etc),
                string(R.string.are_you_sure_you_want_to_delete_your_account_q)
            ) {
                positiveButton(R.string.delete_account) {
                    // A subscription that blocks deletion shows its own dialog and stops the flow
                    // here.
                    if (!blockedBySubscription())
                        executeDelete()
                }
                cancelButton { }
            }.showWithTestKeys(settings.button.deleteAccount.key)
        }
    }

    internal fun completeAccountDeletion() {
        // A business-linked profile first sees a message with the support site link; the user is
        // logged out once it is dismissed.
        if (hasBusinessRole()) {
            val dialog = alertCompat {
                val view = this@SettingsActivity.inflate(R.layout.dialog_text) as TextView
                view.text = stringFormat(
                    R.string.thanks_for_confirming_as_your_profile_is_linked_to_a_business_account_etc_s,
                    SupportContact.siteUrl()
                ).fromHtml()
                SelectableLinkMovementMethod.applyTo(this@SettingsActivity, view)
                setCustomView(view)
                okButton { }
            }.showWithTestKeys()

            // When no dialog could be shown, the user is logged out at once so the flow still
            // ends.
            if (dialog != null)
                dialog.setOnDismissListener {
                    logOut(LogOutFlow.ACTIVE, true)
                }
            else
                logOut(LogOutFlow.ACTIVE, true)
        } else {
            // Other users see a toast and are logged out right away.
            toast(R.string.thanks_for_confirming_your_account_will_be_fully_deleted_within_72_hours)
            logOut(LogOutFlow.ACTIVE, true)
        }
    }

    fun editEditorJsBaseUrl() {
        // The input dialog is prefilled with the stored base URL.
        showInputDialog(
            R.string.setting_editor_js_base_url_input,
            R.string.base_url,
            text = getString(defaultPrefs(), "prefsKeyEditorJsBaseUrl"),
            inputType = 16
        ) { null }
    }

    private fun executeDelete(deactivateOnly: Boolean = false, password: String? = null) {
        // The progress dialog can't be dismissed by touch or back, so the user can't leave while
        // the request runs.
        showProgress(R.string.loading)
        progress?.setCanceledOnTouchOutside(false)
        progress?.setCancelable(false)

        if (!getBoolean2(userPrefs(), "prefsKeyCancelledInApp"))
            resetSupport()

        // The first request removes the payment profile; its completion decides between reporting,
        // deactivation and deletion.
        FirestarterK(
            url = ServerEnv.apiUrl(),
            path = "payment/profiles/me",
            method = MethodType.DELETE,
            anonymous = isGuest()
        ) {
            // Deactivation and deletion send the same request first. Deactivation then sends the
            // account request, with the password when one was asked for (the server checks it);
            // only deletion goes on to the confirmation step. A request that got no answer or
            // failed on the server is reported (and the progress taken down) instead; any other
            // answer, such as 404 for a user without a payment profile, goes on as before.
            if (it.retryable)
                deleteUser(deactivateOnly, if (deactivateOnly) "deactivate" else "delete", R.string.error)(it)
            else if (deactivateOnly)
                // Builds with an external API use its own address and path for deactivation. The
                // password is sent in the body only when one was given.
                FirestarterK(
                    url = if (hasExternalApi()) AppConfig.externalApiUrl() else AppConfig.apiUrl(),
                    path = if (hasExternalApi()) "business/user/deactivate" else "business/users/me",
                    method = MethodType.DELETE,
                    params = password?.let { newJsonObject().put("password", it).toJsonRequestBody() },
                    completion = deleteUser(true, "deactivate_account", R.string.could_not_deactivate_account)
                )
            else
                completeAccountDeletion()
        }
    }

    fun showLicenses() {
        // The about icon and version are hidden and the license texts shown.
        val builder = LibsBuilder()
        builder.withAboutIconShown(false)
        builder.withAboutVersionShown(false)
        builder.withLicenseShown(true)
        // AboutLibraries 11 takes the library list (with its exclusions and additions) from the
        // definitions bundled in the app's resources, not from lists given here.
        isStandaloneApp()
        builder.withActivityTitle(string(R.string.open_source_licenses))
        builder.withLibs(Libs.Builder().withLibraryDefinitions(this).build())
        // The builder's intent is pointed at OpenSourceLicensesActivity, so the list opens in this
        // app's own screen.
        startActivity(builder.intent(this).setClass(this, OpenSourceLicensesActivity::class.java))
    }

    // Returns true when an active subscription has to be downgraded before the account can be closed
    private fun blockedBySubscription(): Boolean {
        val prefs = userPrefs()
        // Order ids from the store, cancelled, foreign and account-hold purchases are combined;
        // each set comes from the user's preferences.
        val orderIds = androidOrderIds() + prefs.stringSet("prefsKeyCancelledOrderIds") +
                prefs.stringSet("prefsKeyForeignOrderIds") +
                prefs.stringSet("prefsKeyAccountHoldOrderIds")

        // Blocking needs both an order id and a subscribed app. For example, a store order with no
        // subscribed app gives false after the toast, so the caller still goes on with the
        // deletion.
        val blocked = orderIds.isNotEmpty() && subscribedApps().second.isNotEmpty()

        if (blocked) {
            alertCompat(
                R.string.downgrade_to_the_free_forever_plan_before_deactivating_or_deleting_your_account,
                R.string.you_have_an_active_subscription
            ) {
                positiveButton(R.string.keep) { }
                // The negative button leads to the cancellation page, and the neutral-looking keep
                // button just closes the dialog.
                negativeButton(R.string.downgrade) {
                    openSubscriptionCancellation()
                }
            }.showWithTestKeys(settings.button.keep.key, settings.button.downgrade.key)
        } else if (orderIds.isNotEmpty()) {
            toast(R.string.you_will_be_now_taken_to_the_play_store_where_you_can_cancel_your_subscription)
            openPlaySubscriptions()
        }

        return blocked
    }

    /**
     * The first value lists the micro apps with Pro unlocked. The second is the set of paid apps:
     * Pro Plus counts only as App.THIS, while the other roles each add their own app. The apps
     * linked to micro apps are added last, and duplicates collapse in the set.
     */
    fun subscribedApps(): Pair<List<MicroApp>, Set<App>> {
        val microApps = subscribedMicroApps()

        val purchasables = mutableSetOf<App>().also {
            if (isProPlus()) {
                it += App.THIS
            } else {
                if (hasDorderioPremium())
                    it += App.DORDERIO

                if (hasPdfEditorPro())
                    it += App.PDF_EDITOR

                if (hasVideoEditorPro())
                    it += App.VIDEO_EDITOR

                if (hasThisAppPro())
                    it += App.THIS
            }
        }

        purchasables += microApps.mapNotNull { it.app }

        return Pair(microApps, purchasables)
    }

    /**
     * The returned Job lets callers wait for or cancel the lookup. Nothing is opened if the
     * activity was closed before the URL arrived.
     */
    fun openBillingManagement(): Job = lifecycleScope.launch {
        showProgress(R.string.loading)
        val url = repository.fetchBillingManagementUrl()
        if (isAlive()) {
            if (url != null)
                // The package names of the known apps are passed along with the URL.
                openUrl(url, extraArgs = *App.packageNames())
            else
                showGenericError()
        }
    }

    fun deactivateProfile() {
        // With the detached API the dialog asks for the password, which the server checks, and
        // offers a reset; without it a plain confirmation is shown.
        if (usesDetachedAuthApi()) {
            lifecycleScope.launch {
                val dialogView = inflate(R.layout.dialog_password)
                val password = dialogView.findViewById<View>(R.id.etPassword) as EditText
                // Registers the password field for the test helpers.
                editProfile.textField.currentPassword.set(password)
                val progressView = dialogView.findViewById<View>(R.id.progressMain)

                val dialog = alertCompat(
                    stringFormat(R.string.deactivate_s_account_are_you_sure_q, AppConfig.appName()),
                    string(R.string.deactivate_account_q)
                ) {
                    setCustomView(dialogView)
                    positiveButton(R.string.deactivate_action) {
                        if (!blockedBySubscription())
                            // The typed password is read only when the button is pressed, so the
                            // value sent is whatever the field holds at that moment.
                            executeDelete(true, password.textString())
                    }
                    cancelButton { }
                    neutralButton(R.string.reset_password) { }
                }.showWithTestKeys(settings.button.deactivate.key, neutralKey = settings.button.resetPassword.key)

                // Keeps the dialog open while the password reset is requested
                dialog?.getButton(DialogInterface.BUTTON_NEUTRAL)?.setOnClickListener {
                    sendPasswordReset(progressView)
                }
            }
        } else {
            alertCompat(
                stringFormat(R.string.deactivate_s_account_are_you_sure_q, AppConfig.appName()),
                string(R.string.deactivate_account_q)
            ) {
                positiveButton(R.string.deactivate_action) {
                    if (!blockedBySubscription())
                        executeDelete(true)
                }
                cancelButton { }
            }.showWithTestKeys(settings.button.deactivate.key)
        }
    }
}
