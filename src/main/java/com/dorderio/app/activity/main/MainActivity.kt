/*
 * Hosts the app's main screen. It picks the first drawer item from intent extras and the kind of
 * app, runs the start flows in onCreate (workspace update, trial expiry, account setup, what's
 * new, team invite), keeps the bottom tabs, drawer and toolbar menu in step with the selected
 * item, and turns bus events into navigation. Intent extras become fragment arguments and are then
 * removed from the intent, so a later screen change does not replay them. Several pending fields
 * (startupFlowPending, workspaceFlowPending, createFlowPending, pendingAction, pendingMedia,
 * showcaseBusinessPending) carry a request from one callback to a later one. Because of that, the
 * order of lifecycle and result callbacks decides what the user sees.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.widget.SearchView
import androidx.compose.ui.platform.ComposeView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationBehavior
import com.dorderio.app.AppConfig
import com.dorderio.app.Config
import com.dorderio.app.BottomTab
import com.dorderio.app.Constants
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.activity.HelpCenterActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.activity.UpdateWorkspaceActivity
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.activity.businesscard.CardOnboardingActivity
import com.dorderio.app.feature.imageAi.AiScreenHandler
import com.dorderio.app.feature.imageAi.AiScreenHost
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.Media
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.DownloadAndOpenFileService
import com.dorderio.app.network.Repository
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.util.toast
import com.dorderio.core.util.loadDrawable
import com.dorderio.app.utilities.test.mainNavigationHeader
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.app.widget.BadgeView
import com.dorderio.app.widget.TemplateAutomationIntro
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.*
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.*
import com.dorderio.multiplatform.feature.core.model.UsageMode
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.onesignal.OneSignal
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import javax.inject.Inject

/**
 * Dismisses every dialog screen this manager shows over a screen; with [allowStateLoss] also after the state was saved.
 * Those the start opens before its first screen (the what's new) stay over that screen.
 */
private fun FragmentManager.dismissDialogScreens(allowStateLoss: Boolean) {
    if (findFragmentById(R.id.container) == null) return
    // filterIsInstance builds a new list first, so dismissing a fragment while looping does not
    // change the collection being iterated.
    for (fragment in fragments.filterIsInstance<DialogScreenFragment>())
        // dismissAllowingStateLoss is needed once onSaveInstanceState has run, because a plain
        // dismiss() commits a transaction that throws IllegalStateException after the state is
        // saved.
        if (allowStateLoss) fragment.dismissAllowingStateLoss() else fragment.dismiss()
}

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity(), Search, AiScreenHost {

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var userRepository: UserRepository

    @Inject
    lateinit var formatsRepository: FormatsRepository

    /**
     * Views are looked up on first use with LazyThreadSafetyMode.NONE, which skips locking. They
     * must be read only on the main thread and after the layout is set; a lookup that finds
     * nothing fails as soon as the non-null view is used.
     */
    val bottomNavigation by lazy(LazyThreadSafetyMode.NONE) { findViewById<AHBottomNavigation>(R.id.bottomNavigation) }
    val addFab by lazy(LazyThreadSafetyMode.NONE) { findViewById<FloatingActionButton>(R.id.bAddMain) }
    val addImageFab by lazy(LazyThreadSafetyMode.NONE) { findViewById<ExtendedFloatingActionButton>(R.id.bAddImage) }
    val scrollContainer by lazy(LazyThreadSafetyMode.NONE) { findViewById<FragmentContainerView>(R.id.scrollContainer) }
    /**
     * These four are declared nullable because the layout may lack them; every use goes through ?.
     * or a visibility check.
     */
    val drawerFooter: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.llDrawerFooter) }
    val drawerFooterContent by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llDrawerFooterContent) }
    val learnMoreButton: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bLearnMore) }
    val learnMoreImage: ImageView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.ivLearnMore) }
    val companyButton: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bCompany) }
    val moreCreditButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.bMoreCredit) }
    val moreCreditText by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvMoreCredit) }

    /**
     * State the Search interface reads and writes; initSearch in onCreate restores it and
     * onSaveInstanceState saves it.
     */
    override var placeholder: MenuItem? = null
    override var searchAction: MenuItem? = null
    override var searchView: SearchView? = null
    override var query = ""

    /**
     * Starts true, and onCreate clears it in every start branch except the workspace check at 252.
     * While it is still true, handleStartupIntents may open account setup, a setup dialog or an
     * incentive, and cmdNotifyCreditChanged retries that check.
     */
    private var startupFlowPending = true

    /**
     * Set whenever AccountSetupActivity or TemplateAutomationActivity is started with request
     * 7003, and cleared when that result arrives; while it is set, onStart leaves the first_auth
     * flag untouched.
     */
    var workspaceFlowPending = false

    /**
     * Filled from the argCreateFlow extra or by the convert and PDF import events, and consumed by
     * the next showScreen, which adds argCreateFlow to that screen.
     */
    private var createFlowPending = false
    /**
     * Set by cmdShowcaseBusiness just before the drawer opens; onDrawerOpened then shows the
     * business showcase instead of the workspace one.
     */
    private var showcaseBusinessPending = false

    /**
     * Kept so setActionsShowAsAction can move these actions to the overflow menu and back while
     * search is expanded.
     */
    private var notificationsItem: MenuItem? = null
    private var profileItem: MenuItem? = null
    private var aiCreditsItem: MenuItem? = null

    /** Arguments of the last new intent: "item" as text or id, "index" and "text". */
    private var argItem: String? = null
    /**
     * When "item" is not a String, getStringExtra returns null and the long form is read instead;
     * a negative id, including the -1 default, ends up as null.
     */
    private var argItemId: Long? = null
    /**
     * -1 means the last new intent carried no "index".
     */
    private var argIndex = -1
    private var argText: String? = null

    /**
     * Set by onDrawerItemRequested only when GENERATE is requested, used by onDrawerItemChanged as
     * the AI screen's action, and cleared when another item is selected.
     */
    private var pendingAction: String? = null
    /**
     * The media whose download waits for the storage permission; downloadAiLogo reads it as its
     * default argument when the permission result retries it.
     */
    private var pendingMedia: Media? = null

    /**
     * The flow passed to the AI screen; cmdMediaSelected events with this flow are handled here
     * rather than by handleCommonEvent.
     */
    override val mediaPickingFlow = MediaPickingFlow.AI_LOGO_MAKER

    val container by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.container) }
    /**
     * Compose host inside the layout where the AI screen is drawn, which is why the handler below
     * is created with fullScreen = false.
     */
    private val logoAiCompose by lazy(LazyThreadSafetyMode.NONE) { findViewById<ComposeView>(R.id.cvLogoAi) }

    /**
     * Uses the default synchronized lazy, so the handler is built on first access. onCreate
     * touches it on a cold start of the logo maker app so it exists before any selection.
     */
    private val aiScreenHandler by lazy { AiScreenHandler.create(this, this, logoAiCompose, fullScreen = false) }
    /**
     * Scoped to this activity, so fragments that request the activity's view model share this
     * instance.
     */
    val digitalCardViewModel: DigitalCardViewModel by viewModels()

    /**
     * The first condition that holds wins, so the order sets priority. For example, an intent with
     * argFormatToOpen in an app that is neither image nor video gives CREATE when HOME or CREATE
     * is enabled, and MORE otherwise. A template collection or company domain picks HOME only when
     * the HOME tab is available.
     */
    override fun defaultDrawerItem(): DrawerItemType = when {
        (intent.hasExtra("argTemplatesCollection") ||
                (supportsCompanyTemplates() && intent.hasExtra("argCompanyDomain"))) &&
                BottomTab.HOME.isAvailable() -> DrawerItem.HOME

        isImageApp() -> DrawerItem.IMAGES

        isVideoApp() -> DrawerItem.VIDEOS

        intent.hasExtra("argAddUriToVideoProject") -> DrawerItem.defaultProjectsItem()

        intent.hasExtra("argFormatToOpen") -> if (DrawerItem.HOME.isEnabled() || DrawerItem.CREATE.isEnabled()) DrawerItem.CREATE else DrawerItem.MORE

        isPdfApp() || isConverterApp() -> DrawerItem.defaultProjectsItem()

        // An existing digital card in the cache also picks this item outside the business cards
        // app.
        !Cache.digitalCards.isNullOrEmpty() || isBusinessCardsApp -> DrawerItem.DIGITAL_CARDS

        DrawerItem.GENERATE.isEnabled() -> DrawerItem.GENERATE

        DrawerItem.HOME.isEnabled() -> DrawerItem.HOME

        DrawerItem.CREATE.isEnabled() -> DrawerItem.CREATE

        else -> DrawerItem.MORE
    }

    /**
     * Unsubscribes before super.onPause, pairing with the subscribe in onResume, so the pinger is
     * subscribed only while this activity is resumed.
     */
    override fun onPause() {
        PendingDesignWsPinger.unsubscribe()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        PendingDesignWsPinger.subscribe(this)
        // The bell's badge counts the notifications still unread.
        if (hasNotificationsMenu())
            lifecycleScope.launch { checkUnreadNotifications() }
    }

    /**
     * The order matters: hooks, search state, the create flag and the folder text are set before
     * super.onCreate, and the start flows that depend on the base class's setup run after it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both arrays are in place before super.onCreate runs, so the base class already sees this
        // app's screens and drawer items during its own create.
        AppHooks.menuItems = Screen.entries.toTypedArray<ScreenDescriptor>()
        AppHooks.drawerItems = DrawerItem.entries.toTypedArray<DrawerItemType>()

        // Restores the search query and expansion from the saved state; saveSearchState in
        // onSaveInstanceState writes the other half.
        initSearch(savedInstanceState)

        // Read before super.onCreate, so the flag is already set if the first screen is shown from
        // inside the base class's create.
        createFlowPending = intent.getBooleanExtra("argCreateFlow", createFlowPending)
        // The folder name a redirect passes, read as onNewIntent reads it, for the folder the base
        // class may open during super.onCreate.
        argText = intent.getStringExtra("text")

        super.onCreate(savedInstanceState)

        // Reading the lazy property is enough to build the AI screen handler early.
        if (isColdStart && isLogoMakerApp)
            aiScreenHandler

        if (intent.getBooleanExtra("argStartSession", false)) {
            // The extra is removed before the session starts, so a recreate that reuses this
            // intent does not start a second session.
            intent.removeExtra("argStartSession")
            SessionManager.starter?.startSession(this, autoEnter = intent.getBooleanExtra("argAutoEnter", false))
        }

        // Exactly one branch runs. Each branch except the workspace check decides that no start
        // flow is pending; that check may leave startupFlowPending true for handleStartupIntents
        // below.
        val activeCompany = currentCompany()
        when {
            activeCompany != null && activeCompany.needsUpdate() -> {
                startupFlowPending = false
                startActivity<UpdateWorkspaceActivity>()
            }

            // With an expired trial and neither an active nor a pending plan, the upgrade screen
            // opens without a trial offer; any plan instead hands off to MainActivityOnCreate1.
            activeCompany != null && activeCompany.isTrialExpired -> {
                startupFlowPending = false

                if (!activeCompany.hasActivePlan && !activeCompany.hasPendingPlan)
                    showUpgrade("Use after trial", skipTrialOffer = true)
                else
                    lifecycleScope.launchSafely { MainActivityOnCreate1(activeCompany, this@MainActivity).run() }
            }

            // A restored state means the start flows already ran in an earlier instance.
            savedInstanceState != null -> startupFlowPending = false

            intent.getStringExtra("argMediaPickingFlow") == "REMOVE_BACKGROUND" -> {
                startupFlowPending = false
                // Removed before the picker opens, so a recreate does not open the picker again;
                // the picker also gets argShowHint.
                intent.removeExtra("argMediaPickingFlow")
                startActivity<PhotoPickerActivity>(
                    "argMediaPickingFlow" to "REMOVE_BACKGROUND",
                    "argShowHint" to true
                )
            }

            // A one-shot flag: it skips setup once and is removed at once.
            prefs().booleanValue("prefsKeySkipSetup") -> {
                startupFlowPending = false
                removeValue(prefs(), "prefsKeySkipSetup")
            }

            // && binds tighter than ||, so the inner test is !isWorkspaceMember() ||
            // isSetupComplete() || (BIZC and config loaded). Only a non-video, non-image app can
            // take this branch.
            !isVideoApp() && !isImageApp() &&
                    (!isWorkspaceMember() || isSetupComplete() || microApp == MicroApp.BIZC && isConfigLoaded()) -> {
                // Again && before ||. An individual user of a non-PDF app who is not in a business
                // workspace fails both sides, so startupFlowPending stays true and
                // handleStartupIntents can run setup.
                if (!isIndividualUser() && !isPdfApp() || isBusinessWorkspace())
                    startupFlowPending = false
            }

            else -> {
                startupFlowPending = false
                // The intent extra, when present, overrides the stored new-user flag.
                val newUser = intent.getBooleanExtra("prefsKeyNew", userPrefs().booleanValue("prefsKeyNew"))

                lifecycleScope.launch(ioDispatcher) {
                    // Without a pending language code there is nothing to restart for. The
                    // new-user extra is consumed on the main thread so later checks treat the
                    // user as not new.
                    if (userPrefs().stringValue("prefsKeyPendingLanguageCode").isEmpty()) {
                        if (newUser)
                            withContext(mainDispatcher()) { intent.removeExtra("prefsKeyNew") }
                        removeValue(prefs(), "prefsKeySkipSetup")
                        return@launch
                    }

                    // The app restarts only when a pending language code exists. Every path of
                    // this coroutine still removes prefsKeySkipSetup before it ends.
                    restartApp(this@MainActivity)

                    if (!newUser) {
                        removeValue(prefs(), "prefsKeySkipSetup")
                        return@launch
                    }

                    // Only a new user reaches this fetch, and only a Success clears the new-user
                    // extra; a failed fetch leaves the user treated as new by the later checks in
                    // this activity.
                    val result = repository.fetchCredit()

                    if (result is ApiResult.Success<*, *>) // Don't ask again if it failed
                        withContext(mainDispatcher()) { intent.removeExtra("prefsKeyNew") }

                    removeValue(prefs(), "prefsKeySkipSetup")
                }
            }
        }

        syncCookies()
        refreshCookies()
        // A signed-in start passes through Landing into this screen, so the app versions are checked here too.
        lifecycleScope.launch { checkIfNeedsUpdate() }

        // OneSignal.promptForPushNotifications() runs only on a fresh create for a user who is not new and has no queued
        // onMainStart callback.
        if (savedInstanceState == null && !intent.getBooleanExtra("prefsKeyNew", userPrefs().booleanValue("prefsKeyNew")) &&
            Dorderio.onMainStart == null) {
            // Requests notification permission through OneSignal; the conditions are given by the
            // comment above.
            OneSignal.promptForPushNotifications()
        }

        // handleStartupIntents returning true means a start flow took over, and none of the
        // prompts below is shown. Otherwise the first matching prompt runs: warm-start paywall,
        // what's new, then team invite.
        if (!handleStartupIntents()) {
            // Applies only to a restored state that isSameProcess rejects, and only when
            // showsPaywallOnWarmStart allows it.
            if (savedInstanceState != null && !isSameProcess(savedInstanceState) && showsPaywallOnWarmStart()) {
                showPaywall("Warm start")
            } else if (savedInstanceState == null && !intent.getBooleanExtra("argSkipWhatsNew", false) && !isVideoApp() &&
                !isCreditsApp && prefs().getInt("prefsKeyWhatsNewInReleaseVersionShown", -1) < 5) {
                // A missing key reads as -1, so the what's new check passes. When the config is
                // not loaded yet, it is refreshed first, and the dialog appears only if the
                // refresh asks for it and the config is loaded by then.
                if (isConfigLoaded())
                    showDialogScreen(DialogScreen.WHATS_NEW_IN_RELEASE)
                else lifecycleScope.launchSafely {
                    val shouldShowWhatsNewDialog = configRepository.refreshRemoteConfig()

                    if (shouldShowWhatsNewDialog && isConfigLoaded())
                        showDialogScreen(DialogScreen.WHATS_NEW_IN_RELEASE)
                }
            } else if (savedInstanceState == null && isPremium() && canManageTeam()) {
                // A non-admin goes on only with a shared subscription. Without a company, a team
                // id of null or "0" counts as shared, while any other id, such as "42", ends
                // onCreate here.
                if (!isWorkspaceAdmin()) {
                    val sharedSubscription = activeCompany?.isSharedSubscription() ?: ((teamId() ?: "0") == "0")
                    if (!sharedSubscription)
                        return
                }

                // Users who already hold manage_users get no invite prompt.
                if ("manage_users" !in userPermissions()) {
                    lifecycleScope.launchSafely {
                        if (!isBusinessWorkspace()) {
                            // With no team id cached, the team is fetched, and the prompt goes on
                            // only when the fetched id is "0". A non-business user with a cached
                            // id goes straight to the delay.
                            if (teamId() == null) {
                                repository.fetchTeam(true)
                                if (teamId() != "0")
                                    return@launchSafely
                            }
                        } else {
                            val usedSeats = Cache.usedSeats()?.toInt()
                            val totalSeats = Cache.totalSeats()
                            // Free seats come from cached counts when both exist, otherwise from
                            // fetchMemberCountAndLimit as (used, total). For example, total 10 and used 7 gives
                            // 3 free, and no prompt. A failed fetch abandons the prompt.
                            val freeSeats = if (usedSeats != null && totalSeats != null) {
                                totalSeats - usedSeats
                            } else {
                                val seats = (repository.fetchMemberCountAndLimit() as? ApiResult.Success<*, *>)?.value as? Pair<*, *>
                                    ?: return@launchSafely
                                (seats.second as Number).toInt() - (seats.first as Number).toInt()
                            }

                            if (freeSeats > 0)
                                return@launchSafely
                        }

                        // Multiplying by 1000L turns the seconds into Long milliseconds; for
                        // example, 5 seconds waits 5000 ms.
                        delay(Config.inviteDelaySeconds() * 1000L)

                        // Checked again after the wait, because the activity may have stopped or
                        // the permission may have been granted in the meantime.
                        if (isRunning() && "manage_users" !in userPermissions()) {
                            Analytics.logSimpleEvent("Present " + if (isBusinessWorkspace()) "workspace invite" else "sharing subscription")
                            startActivity<TeamActivity>()
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only while startupFlowPending is set and returns true once it has taken over the start.
     * It is called from onCreate and again from cmdNotifyCreditChanged after the user details are
     * fetched. It never clears startupFlowPending itself.
     */
    fun handleStartupIntents(): Boolean {
        if (startupFlowPending) {
            if ((userPrefs().booleanValue("prefsKeyNew") &&
                    !Firebase.remoteConfig.getBoolean("setup_before_upgrade")) ||
                (intent.getBooleanExtra("argCreateWorkspaceFlow", false) && isIndividualUser() && !isWorkspaceMember())
            ) {
                // Read before the extra is removed on the next line; the value is passed on to
                // AccountSetupActivity.
                val workspacePending = intent.getBooleanExtra("argCreateWorkspaceFlow", false)

                intent.removeExtra("argCreateWorkspaceFlow")
                // Cleared again when the 7003 result arrives in onActivityResult.
                workspaceFlowPending = true
                val stringExtra = intent.getStringExtra("argOnboardingWorkspaceForCustomization")

                // An onboarding workspace goes to template automation instead of account setup.
                // Its text turns hyphens into underscores before capitalizeWords.
                if (stringExtra != null) {
                    startActivityForResult<TemplateAutomationActivity>(
                        7003,
                        "argOnboardingWorkspaceForCustomization" to stringExtra,
                        "argReason" to intent.getStringExtra("argReason"),
                        "text" to capitalizeWords(stringExtra.replace('-', '_'))
                    )
                    return true
                }

                if (!isBusinessCardsApp) {
                    startActivityForResult<AccountSetupActivity>(
                        7003,
                        "argDigitalCardFlow" to (currentMicroApp() == MicroApp.BIZC),
                        "argCreateWorkspaceFlow" to workspacePending,
                        "argReason" to intent.getStringExtra("argReason")
                    )
                }

                return true
            }

            // The stored value must be the name of a DialogScreen entry, because valueOf throws
            // IllegalArgumentException for any other text.
            if (userPrefs().contains("prefsKeySetupDialogOnStart")) {
                showDialogScreen(DialogScreen.valueOf(userPrefs().stringValue("prefsKeySetupDialogOnStart")))
                return true
            }

            if (intent.hasExtra("argIncentive")) {
                // The extra must hold the name of an Incentive entry for valueOf to find it.
                Incentive.valueOf(intent.getStringExtra("argIncentive")!!).show(this)
                return true
            }
        }

        return false
    }

    /**
     * Acts only when company templates are supported and argCompanyDomain is present. It then
     * pushes a CREATE screen for that domain onto the back stack. It is called from onNewIntent
     * and, for the first selection, from onDrawerItemChanged.
     */
    fun handleIntentExtras(intent: Intent) {
        val companyDomain = (if (supportsCompanyTemplates()) intent.getStringExtra("argCompanyDomain") else null) ?: return

        val fragment = Screen.CREATE.create()
        fragment.withArgs("argCompanyDomain" to companyDomain)

        // A collection is passed only for a plain domain with no '/', and ALL.ordinal is the
        // fallback value.
        if (!companyDomain.contains('/') && intent.hasExtra("argTemplatesCollection"))
            fragment.argumentsBundle().putInt("argTemplatesCollection", intent.getIntExtra("argTemplatesCollection", TemplateCollection.ALL.ordinal))

        val format = intent.getStringExtra("argFormatToOpen")
        if (format != null)
            fragment.argumentsBundle().putString("argFormatToOpen", format)

        showFragment(fragment, R.id.container, addToBackStack = true)

        intent.removeExtra("argTemplatesCollection")
        intent.removeExtra("argCompanyDomain")
        intent.removeExtra("argFormatToOpen")
        // onNewIntent copies new extras into getIntent(), so they are removed from both intents;
        // otherwise the next showScreen would read them again.
        getIntent()?.removeExtra("argTemplatesCollection")
        getIntent()?.removeExtra("argCompanyDomain")
        getIntent()?.removeExtra("argFormatToOpen")
    }

    /**
     * Keeps the toolbar items for later show-as-action changes, gives them test-key content
     * descriptions, and wires the custom action views.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val r = super.onCreateOptionsMenu(menu)

        menu.findItem(R.id.profile)?.let {
            profileItem = it
            MenuItemCompat.setContentDescription(it, mainNavigationHeader.button.profile.key)
        }

        menu.findItem(R.id.notifications)?.let { item ->
            notificationsItem = item
            MenuItemCompat.setContentDescription(item, mainNavigationHeader.button.notifications.key)
            // An item with a custom action view does not reach onOptionsItemSelected by itself, so
            // its click is forwarded there.
            item.actionView?.setOnClickListener { onOptionsItemSelected(item) }
            item.actionView?.setTooltip(item.title)
        }

        aiCreditsItem = menu.findItem(R.id.ai_credits)

        // The AI credits view shows a ring: a long press shows a tooltip and a tap opens the AI
        // credits dialog.
        aiCreditsItem?.actionView?.let { actionView ->
            (actionView.findViewById<View>(R.id.progressAiCredits) as? CircularProgressIndicator)?.trackColor =
                withAlpha(if (isDarkTheme(this)) Color.WHITE else Color.BLACK, 15)
            actionView.setOnLongClickListener { view ->
                val progress = actionView.findViewById<View>(R.id.progressAiCredits) as? CircularProgressIndicator
                if (progress != null)
                    // The ring's progress is the available share, so the tooltip shows 100 minus
                    // it as the used share; a ring at 30 reads "70 percent used".
                    showTooltip(view, formatString(R.string.you_have_used_s_percent_of_your_ai_credits, localizeInt(100 - progress.progress)))
                true
            }
            actionView.setOnClickListener { showDialogScreen(DialogScreen.AI_CREDITS) }
        }

        // The result of the base menu creation is passed on, and setUpSearch decides the final
        // return value.
        return setUpSearch(
            r,
            menu,
            searchTestKey = mainNavigationHeader.button.search.key,
            searchFieldTestKey = mainNavigationHeader.textField.search.key
        )
    }

    /**
     * Called again after each invalidateOptionsMenu, which is how credit and notification changes
     * reach the toolbar.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        (menu.findItem(R.id.ai_credits)?.actionView?.findViewById<View>(R.id.progressAiCredits) as? CircularProgressIndicator)?.let {
            val credits = totalAiCredits()
            // Integer percent of AI credits left, with 0 when the total is 0 to avoid dividing by
            // zero; for example, 7 left of 20 gives 35.
            it.setProgressCompat(if (credits > 0) availableCredits() * 100 / credits else 0, false)
        }

        (menu.findItem(R.id.notifications)?.actionView?.findViewById<View>(R.id.badgeView) as? BadgeView)?.let {
            it.badgeCount = Dorderio.unreadNotificationCount
        }

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * With GENERATE selected, isTransparentAchievable returns false and mustBeTransparent returns
     * true, whatever the base class decides.
     */
    override fun isTransparentAchievable() = super.isTransparentAchievable() && selectedItem != DrawerItem.GENERATE
    override fun mustBeTransparent() = super.mustBeTransparent() || selectedItem == DrawerItem.GENERATE

    /**
     * Runs after each selection change. It resets progress, the banner and the bottom bar and
     * hides the FAB, which screens show again through cmdShowFab. It then shows or hides the AI
     * screen in place of the container.
     */
    override fun onDrawerItemChanged(initial: Boolean) {
        super.onDrawerItemChanged(initial)

        setProgressVisibility(View.GONE)
        updateBannerCarousel()

        // On phones the bar always moves with scrolling; on tablets only when hidesOnScroll() is
        // true.
        bottomNavigation.setBehaviorTranslationEnabled(hidesOnScroll() || !isTablet())

        if (!initial)
            collapseBottomNavigation()

        // On the initial selection the FAB stays as it is unless the drawer is open.
        if (!initial || drawerVisible)
            addFab.hide()

        // Company-domain extras are handled only on the first selection; later intents reach
        // handleIntentExtras through onNewIntent.
        if (initial)
            handleIntentExtras(intent)

        if (aiToolsEnabled()) {
            val generate = selectedItem == DrawerItem.GENERATE
            container.visibility = if (generate) View.GONE else View.VISIBLE

            if (generate) {
                // A requested action wins and its argAction extra is removed from the intent;
                // otherwise the item's default action is used. pendingAction itself is cleared
                // only when another item is selected.
                val commands = pendingAction?.also {
                    intent.removeExtra("argAction")
                } ?: selectedItem?.defaultAction()

                aiScreenHandler.show(
                    this,
                    mediaPickingFlow,
                    hashCode().toString(),
                    true,
                    action = commands
                )
            } else {
                pendingAction = null
                aiScreenHandler.hide()
            }
        }
    }

    /**
     * && binds tighter than ||, so the AI screen gets Back first only on GENERATE, and the base
     * handling runs when it returns false.
     */
    override fun handleBackPressed() =
        aiToolsEnabled() && selectedItem == DrawerItem.GENERATE && aiScreenHandler.handleBack() || super.handleBackPressed()

    /**
     * A hidden or gone bar counts as 0 height, so content padding follows the bar's actual state.
     */
    override fun bottomBarHeight() =
        if (bottomNavigation.visibility == View.VISIBLE && !bottomNavigation.isHidden) dimen(R.dimen.bottom_navigation_height) else 0

    override fun drawerToggleTestKey() = R.string.drawer_toggle_test_key

    override fun navigationTestKey() = R.string.drawer_toggle_test_key

    /**
     * No drawer hint while an onMainStart callback is still queued or the user has no workspace.
     */
    override fun showDrawerHintOnStart() = Dorderio.onMainStart == null && hasWorkspace()

    /**
     * The activity counts as at its root when the fragment back stack is empty.
     */
    override fun isAtRoot() = supportFragmentManager.backStackEntryCount == 0

    override fun layoutId() = R.layout.activity_main

    override fun drawerTitle() = AppConfig.appName()

    override fun onToolbarShown(shown: Boolean) {
        super.onToolbarShown(shown)
        // The status bar background is marked selected only when the toolbar is shown over a
        // transparent status bar.
        findViewById<View>(R.id.vStatusBarBackground).isSelected = shown && isStatusBarTransparent()
    }

    /**
     * Syncs the bottom tab to the selected drawer item and dismisses open dialog screens. It then
     * copies the intent extras the screen needs into its arguments, removing them from the intent,
     * and shows it as the container's root screen.
     */
    override fun showScreen(screen: ScreenFragment, clickOrigin: Point?) {
        // First select the matching bottom navigation tab if it isn't already selected
        val tab = when {
            selectedItem == DrawerItem.PROJECTS && isPdfApp() -> BottomTab.PDFS

            // For example, PDFS selected in a non-PDF app with at least one non-empty project list
            // highlights the PROJECTS tab.
            selectedItem == DrawerItem.PDFS && !isPdfApp() && Cache.projects.values.any { it.isNotEmpty() } -> BottomTab.PROJECTS

            else -> try {
                // valueOf throws IllegalArgumentException when no tab shares the item's name, and
                // !! throws when nothing is selected; both are logged and give null, so the tab
                // stays as it is.
                BottomTab.valueOf(selectedItem!!.name)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logThrowable(3, t)
                null
            }
        }

        tab?.index?.let { tabIndex ->
            if (tabIndex != bottomNavigation.currentItem)
                // false is the library's useCallback flag, so the tab listener in setUpViews does
                // not call selectItem again.
                bottomNavigation.setCurrentItem(tabIndex, false)
        }

        // true allows state loss, because a screen can be shown after the state is already saved.
        supportFragmentManager.dismissDialogScreens(true)

        when (screen.screen) {
            Screen.HOME -> {
                // Only one HOME extra is applied per call: a template collection takes precedence
                // over cmdTryAnimation.
                if (intent.hasExtra("argTemplatesCollection")) {
                    val c = intent.getIntExtra("argTemplatesCollection", TemplateCollection.ALL.ordinal)
                    screen.withArgs("argTemplatesCollection" to c)

                    // Consume the argument
                    intent.removeExtra("argTemplatesCollection")
                } else if (intent.getStringExtra("argAction") == "cmdTryAnimation") {
                    screen.withArgs("argAction" to "cmdTryAnimation")

                    // Consume the argument
                    intent.removeExtra("argAction")
                }
            }

            Screen.USER_PROJECTS, Screen.USER_VIDEOS -> {
                when {
                    // A media URI to add to a video project takes precedence over a folder id, and
                    // its five related extras are removed together.
                    intent.hasExtra("argAddUriToVideoProject") -> {
                        screen.withArgs(
                            "argAddUriToVideoProject" to intent.getStringExtra("argAddUriToVideoProject"),
                            "argExtension" to intent.getStringExtra("argExtension"),
                            "argFromImage" to intent.getBooleanExtra("argFromImage", false),
                            "argFromGif" to intent.getBooleanExtra("argFromGif", false),
                            "argAsSticker" to intent.getBooleanExtra("argAsSticker", false)
                        )

                        // Consume the arguments
                        intent.removeExtra("argAddUriToVideoProject")
                        intent.removeExtra("argExtension")
                        intent.removeExtra("argFromImage")
                        intent.removeExtra("argFromGif")
                        intent.removeExtra("argAsSticker")
                    }

                    intent.hasExtra("argFolderId") -> {
                        screen.argumentsBundle().putString("argFolderId", intent.getStringExtra("argFolderId"))

                        // Consume the argument
                        intent.removeExtra("argFolderId")
                    }
                }
            }

            Screen.CREATE, Screen.MORE -> {
                when {
                    // first_page defaults to 1 when the extra exists but holds no int. A format to
                    // open may carry a template id, with 0L as its fallback.
                    intent.hasExtra("first_page") -> {
                        screen.argumentsBundle().putInt("first_page", intent.getIntExtra("first_page", 1))
                        intent.removeExtra("first_page")
                    }

                    intent.hasExtra("argFormatToOpen") -> {
                        screen.argumentsBundle().putString("argFormatToOpen", intent.getStringExtra("argFormatToOpen"))
                        if (intent.hasExtra("argTemplateId"))
                            screen.argumentsBundle().putLong("argTemplateId", intent.getLongExtra("argTemplateId", 0L))
                    }
                }

                // A pending create flow forces first_page to 1, overriding any value set above.
                if (createFlowPending)
                    screen.argumentsBundle().putInt("first_page", 1)

                // Consume the arguments
                intent.removeExtra("argFormatToOpen")
            }

            Screen.BRAND_ASSETS -> {
                if (intent.hasExtra("argAction")) {
                    screen.argumentsBundle().putString("argAction", intent.getStringExtra("argAction"))

                    // Consume the argument
                    intent.removeExtra("argAction")
                }
            }

            Screen.CONVERT -> {
                if (intent.hasExtra("argAction")) {
                    // "item" is copied with the action but stays on the intent; only argAction is
                    // removed.
                    screen.argumentsBundle().putString("item", intent.getStringExtra("item"))
                    screen.argumentsBundle().putString("argAction", intent.getStringExtra("argAction"))

                    // Consume the argument
                    intent.removeExtra("argAction")
                }
            }

            else -> Unit
        }

        // The flag is used by the first screen shown after it is set, then cleared.
        if (createFlowPending) {
            screen.argumentsBundle().putBoolean("argCreateFlow", true)
            createFlowPending = false // Consume the flag
        }

        // No transition and no back stack entry: the screen replaces the container's root content.
        showFragment(screen, R.id.container, null, false)

        // The brand kit menu depends on the current screen, so the toolbar menu is rebuilt.
        if (hasBrandKit())
            invalidateOptionsMenu()
    }

    override fun setUpViews() {
        // The refresh flag is taken from the start intent when the views are set up.
        digitalCardViewModel.isRefreshingCard = intent.getBooleanExtra("cmdRefreshCards", false)

        toolbar()?.setNavigationContentDescription(mainNavigationHeader.button.hamburger.key)

        // Connects each drawer item's test key to its menu entry, when the item has one.
        for (item in DrawerItem.values())
            item.testKey?.set(drawerMenuItem(item))

        // Tapping the tab of the screen already shown returns false and does nothing. Any other
        // tap selects the tab's item with a click origin at the tab's horizontal centre on the
        // bar's top edge; a tab at left 200 with width 100 gives x 250.
        BottomTab.setUp(bottomNavigation) { tabIndex, wasSelected ->
            if (wasSelected && currentScreen() == currentFragment) {
                false
            } else {
                val tab = BottomTab.fromIndex(tabIndex)
                val tabView = bottomNavigation.getViewAtPosition(tabIndex)

                if (!wasSelected)
                    Analytics.logEvent("Bottom tab clicked", mapOf("tab" to tab.keyName()))

                selectItem(tab.drawerItem, Point((tabView?.left ?: 0) + (tabView?.width ?: 0) / 2, bottomNavigation.top))
            }
        }

        // Attached with a bottom inset of 0 for now; onInsetsChanged attaches both buttons again
        // with the real inset.
        bottomNavigation.attachFabBehavior(addFab, 0)
        bottomNavigation.attachFabBehavior(addImageFab, 0)

        addFab.setOnLongClickListener {
            showAddFabTooltip(it)
        }

        addFab.setOnClickListener {
            logFabPressed(it)
        }

        addImageFab.setOnClickListener {
            openRemoveBackgroundPicker(it)
        }

        // Individual users outside a workspace who can try business see the brand kit image on the
        // learn-more button.
        if (isIndividualUser() && !isWorkspaceMember() && canTryBusiness())
            learnMoreImage?.setImageResource(R.drawable.editor_brand_kit)

        val isQr = isQrApp()
        // The QR app hides the whole drawer footer, and the video app hides its content. The
        // credits app keeps the learn-more button without a click handler.
        drawerFooterContent.visibility = if (isQr || isVideoApp()) View.GONE else View.VISIBLE
        if (isQr) {
            drawerFooter?.visibility = View.GONE
        } else if (!isCreditsApp) {
            learnMoreButton?.setOnClickListener {
                onLearnMoreClick(it)
            }
        }

        // Warns when a non-debug build points at a non-production site.
        if (!Constants.isDebugBuild && !isProduction)
            toastText("Release build on test site")
    }

    /**
     * Returning true means the click was handled here and the base class does not select the item;
     * returning false lets the base class select it. Some branches do both: they run a side effect
     * and then fall through to false.
     */
    override fun onDrawerItemClick(item: DrawerItemType, clickOrigin: Point?): Boolean {
        when {
            item == DrawerItem.SCHEDULE -> {
                // A null account list does not count as empty, so a pro user whose accounts are
                // not cached yet goes on. The unlock result with request 6003 selects SCHEDULE in
                // onActivityResult.
                if (!isSchedulerUnlocked() && (
                        !isPro() || Cache.schedulerAccounts?.isEmpty() == true
                        )
                ) {
                    startActivityForResult<UnlockSchedulerActivity>(6003)
                    return true
                } else if (!isFullAccount()) {
                    promptSignIn()
                    return true
                }
            }

            // Guests are sent to sign in and signed-in non-pro users to the paywall; pro users
            // fall through to the normal selection.
            item == DrawerItem.BRAND_ASSETS -> {
                if (isGuestUser()) {
                    promptSignIn(null)
                    return true
                } else if (!isPro()) {
                    showPaywall("Unlock brand kit")
                    return true
                }
            }

            item == DrawerItem.MORE -> {
                // MORE still returns false, so the base selection also happens. The external apps
                // screen only opens when the drawer is not visible: from the bottom tab, or from the
                // drawer, which the selection has closed by then.
                if (!drawerVisible)
                    startActivity<MoreAppsActivity>("index" to App.KNOWZ.ordinal)
            }

            item == DrawerItem.SETTINGS -> {
                startActivity<SettingsActivity>()
                return true
            }

            item == DrawerItem.TEAM -> {
                startActivity<TeamActivity>()
                return true
            }

            item == DrawerItem.REPORT_ISSUE -> {
                contactSupport()
                return true
            }

            item == DrawerItem.REQUEST_FEATURE -> {
                // Business workspaces and the video app send the request to support directly.
                if (isBusinessWorkspace() || isVideoApp())
                    contactSupport(Support.FEATURE_REQUEST)
                else
                    openFeatureRequests()

                return true
            }

            item == DrawerItem.RATE -> {
                showDialogScreen(DialogScreen.RATE_APP)
                return true
            }

            // The referral dialog opens with "Share app" as its reason.
            item == DrawerItem.SHARE -> {
                val fragment = DialogScreen.REFERRAL.create()
                fragment.withArgs("argReason" to "Share app")
                showDialog(fragment)
                return true
            }

            item == DrawerItem.HELP_CENTER -> {
                openHelpCenter()
                return true
            }

            item == DrawerItem.TERMS -> {
                val text = SupportContact.termsOfServiceUrl
                startActivity<WebContainerActivity>("text" to text)
                return true
            }

            item == DrawerItem.PRIVACY -> {
                val text = SupportContact.privacyPolicyUrl
                startActivity<WebContainerActivity>("text" to text)
                return true
            }

            // Without a PDFS bottom tab, PDFs open as a pushed screen: a default item is selected
            // first if there is none, and the screen slides in once ensurePdfTools reports ready.
            // With the tab available, the click falls through to normal selection.
            item == DrawerItem.PDFS -> {
                if (!BottomTab.PDFS.isAvailable()) {
                    if (selectedItem == null)
                        selectItem(DrawerItem.defaultProjectsItem())

                    if (currentScreen()?.screen != item.group) {
                        ensurePdfTools { ready ->
                            if (ready)
                                replaceScreen(item.group, R.id.container, Transition.RIGHT, true)
                        }
                    }

                    return true
                }
            }

            item == DrawerItem.CONVERT -> {
                if (!BottomTab.CONVERT.isAvailable()) {
                    if (selectedItem == null)
                        selectItem(DrawerItem.defaultProjectsItem())

                    if (currentScreen()?.screen != item.group) {
                        ensurePdfTools { ready ->
                            if (ready)
                                replaceScreen(item.group, R.id.container, Transition.RIGHT, true)
                        }
                    }

                    return true
                }

                // Returns false afterwards, so the base handling selects CONVERT. Selecting it again
                // from the callback (which runs at once) would re-enter this method without end.
                ensurePdfTools { ready ->
                    if (!ready)
                        forceSelect(item, clickOrigin)
                }
            }

            // Same pattern for images, except that the fallback selection is the default bottom
            // tab's item and no tool check is needed.
            item == DrawerItem.IMAGES -> {
                if (!BottomTab.IMAGES.isAvailable()) {
                    if (selectedItem == null)
                        selectItem(BottomTab.defaultTab().drawerItem)

                    if (currentScreen()?.screen != item.group)
                        replaceScreen(item.group, R.id.container, Transition.RIGHT, true)

                    return true
                }
            }

            // Without a CREATE tab, Create opens as a pushed screen over the default projects
            // item.
            item == DrawerItem.CREATE -> {
                if (!BottomTab.CREATE.isAvailable()) {
                    if (selectedItem == null)
                        selectItem(DrawerItem.defaultProjectsItem())

                    if (currentScreen()?.screen != item.group)
                        replaceScreen(item.group, R.id.container, Transition.RIGHT, true)

                    return true
                }
            }
        }

        return false
    }

    /**
     * Returns without effect when the media has no URL and the user has pro access. If
     * checkOrRequestPermissions returns false, the media is kept in pendingMedia, and the 5002
     * permission result calls this again with that default.
     */
    fun downloadAiLogo(media: Media? = pendingMedia) {
        val url = media?.url

        when {
            // The paywall check comes first, so users without pro access never reach the
            // permission request.
            !hasProAccess() -> showPaywall("Download AI logo")
            url != null && checkOrRequestPermissions(5002, "android.permission.WRITE_EXTERNAL_STORAGE") -> {
                Analytics.logSimpleEvent("Download logo")
                startServiceCompat(DownloadAndOpenFileService.createIntent(this, url, media?.assetName?.toFileName()))

                // The download help is shown only until the user opts out.
                if (!userPrefs().booleanValue("prefsKeyDoNotShowLogoDownloadHelp"))
                    showOneTimeHelp(
                        "prefsKeyDoNotShowLogoDownloadHelp",
                        R.string.check_your_notifications_for_requested_download,
                        R.string.pull_screen_down_from_the_top_to_see_the_progress
                    )
            }

            url != null -> pendingMedia = media
        }
    }

    override fun onSearchCleared() = Unit

    override fun onAiScreenClosed() = Unit

    /**
     * showsProfileMenu is true outside the video app, so search shows only in the video app, and
     * there only if the Search default allows it.
     */
    override fun isSearchVisible() = !showsProfileMenu() && super<Search>.isSearchVisible()

    override fun onQueryTextSubmit(query: String?) = submitQuery(query, true)

    /**
     * Returning false leaves the default behaviour to the SearchView, such as showing suggestions.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        super<Search>.onQueryTextChange(newText)

        return false
    }

    /**
     * In apps with company templates, the other actions move to the overflow while search is
     * expanded so the field has room; collapse brings them back. Returning true lets the expand or
     * collapse go ahead.
     */
    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        if (supportsCompanyTemplates())
            setActionsShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        super<Search>.onMenuItemActionExpand(item)

        return true
    }

    /**
     * Applies the same setting to the notifications, profile and AI credits items, skipping any
     * not in the current menu.
     */
    fun setActionsShowAsAction(showAsAction: Int) {
        notificationsItem?.setShowAsAction(showAsAction)
        profileItem?.setShowAsAction(showAsAction)
        aiCreditsItem?.setShowAsAction(showAsAction)
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        if (supportsCompanyTemplates())
            setActionsShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        super<Search>.onMenuItemActionCollapse(item)

        return true
    }

    /**
     * Returning true consumes the event, so the SearchView does not run its default action for the
     * suggestion.
     */
    override fun onSuggestionSelect(position: Int) = true

    override fun onSuggestionClick(position: Int): Boolean {
        super<Search>.onSuggestionClick(position)

        return true
    }

    /**
     * add opens the create picker, with extra options only on the projects screen under PROJECTS.
     * The caller id is the current fragment's hash, so the picker's result can be routed back to
     * it.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            R.id.add -> {
                val fragment = DialogScreen.CREATE_PICKER.create()
                fragment.withArgs(
                    "argShowMoreOptions" to (selectedItem == DrawerItem.PROJECTS &&
                            currentScreen()?.screen == Screen.USER_PROJECTS)
                )
                fragment.setCallerId(currentFragment?.hashCode()?.toLong())

                showDialog(fragment)

                true
            }

            R.id.ai_credits -> {
                showDialogScreen(DialogScreen.AI_CREDITS)

                true
            }

            // Notifications open their own activity; profile opens the drawer instead of a
            // separate screen.
            R.id.notifications -> {
                startActivity<NotificationsActivity>()

                true
            }

            R.id.profile -> {
                showDrawer()

                true
            }

            else -> super.onOptionsItemSelected(item)
        }

    /**
     * Runs on every start, so tab labels, drawer header, profile and workspace controls follow
     * changes made in other activities.
     */
    override fun onStart() {
        super.onStart()

        // An index of -1 means this app has no such tab. Scheduler is the label until there are
        // posts, an unlocked scheduler or the pro flag for this app.
        val scheduleIndex = BottomTab.SCHEDULE.index
        if (scheduleIndex > -1) {
            bottomNavigation.getItem(scheduleIndex).setTitle(
                if (Cache.scheduledPosts.isNullOrEmpty() && !isSchedulerUnlocked() && !prefs().booleanValue("prefsKeyProUnlockedForApp_SOMP"))
                    R.string.scheduler
                else
                    R.string.my_posts
            )
            bottomNavigation.refresh()
        }

        val brandAssetsTab = BottomTab.BRAND_ASSETS
        val brandAssetsIndex = brandAssetsTab.index
        if (brandAssetsIndex > -1) {
            val navigationItem = bottomNavigation.getItem(brandAssetsIndex)
            // The brand kit tab becomes a sign-in tab for guests and an upgrade tab for other
            // non-pro users.
            navigationItem.setDrawable(
                if (isPro()) brandAssetsTab.icon
                else if (isGuestUser()) R.drawable.ic_person_24dp
                else R.drawable.ic_arrow_upward_24dp
            )
            navigationItem.setTitle(
                if (isPro()) brandAssetsTab.title
                else if (isGuestUser()) R.string.sign_in
                else R.string.upgrade
            )
            bottomNavigation.refresh()
        }

        // The header background's first child is the profile image; it and the credit and company
        // buttons are registered under their test keys.
        val header = drawerHeader()
        val drawerHeaderBackground = header.findViewById<View>(R.id.vgDrawerHeaderBackground) as ViewGroup
        val image = drawerHeaderBackground.getChildAt(0)
        val creditView: View? = header.findViewById(R.id.bCredit)
        val companyView = header.findViewById<View>(R.id.bCompany) as? TextView

        mainNavigationHeader.button.profile.set(image)
        mainNavigationHeader.button.credits.set(creditView)
        mainNavigationHeader.button.company.set(companyView)

        (toolbarLogo()?.findViewById<View>(R.id.ivAppLogo) as? ImageView)?.let { logo ->
            logo.loadAppLogo(true)
        }
        toolbarLogo()?.setOnClickListener { showDrawer() }

        // Guests go to sign in; others edit their profile.
        image.setOnClickListener {
            if (isGuestUser()) promptSignIn(null) else startActivity<EditProfileActivity>()
        }
        creditView?.setOnClickListener { showAvailableCredit() }

        companyView?.run {
            // Shown when there is a workspace, or to an individual who is not a member and may
            // create one; hidden otherwise.
            visibility = if (!hasWorkspace() && (!isIndividualUser() || isWorkspaceMember() || !canCreateWorkspace()))
                View.GONE
            else
                View.VISIBLE
            // OR keeps the existing paint flags and adds underlining.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            text = if (hasWorkspace())
                currentCompany()?.name
            else
                string(R.string.create_workspace)
            // With a workspace, a tap switches workspace; without one it starts the
            // create-workspace setup with request 7003.
            setOnClickListener {
                if (hasWorkspace()) {
                    this@MainActivity.switchCompany()
                } else {
                    workspaceFlowPending = true
                    startActivityForResult<AccountSetupActivity>(
                        7003,
                        "argCreateWorkspaceFlow" to true,
                        "argReason" to "Create workspace"
                    )
                }
            }
        }

        // A failure while filling the name and email is treated as a broken profile: the stored
        // email is removed, a toast shows, and the user is logged out silently.
        if (updateProfileTexts() != null) {
            removeValue(prefs(), "user_email")
            toast(R.string.terrible_failure)
            logOut(LogOutFlow.SILENT)
        }

        updateProfileHeader()
        updateDrawerCredits()

        // The queued start callback runs once, 300 ms after start and only if the activity is
        // still running, and is then cleared. New users skip it unless they come from guest mode.
        if (!userPrefs().booleanValue("prefsKeyNew") || intent.getBooleanExtra("REDIRECT_FROM_GUEST_MODE", false)) {
            lifecycleScope.launch {
                delay(300L)
                if (isRunning()) {
                    Dorderio.onMainStart?.invoke(this@MainActivity)
                    Dorderio.onMainStart = null
                }
            }
        }

        // first_auth is consumed once, but not while a workspace setup is open. A converter app
        // opened by an app action then also pushes the Create screen.
        if (!workspaceFlowPending && prefs().booleanValue("first_auth")) {
            removeValue(prefs(), "first_auth")
            Analytics.logSimpleEvent("User authed")

            if (isConverterApp() && isAppActionLaunch())
                replaceScreen(Screen.CREATE, R.id.container, addToBackStack = true)
        }

        FreeVersionNotificationWorker.enqueue(this)

        // A user who is neither fully signed in nor a guest, and has no active session, is logged
        // out.
        if (!isFullAccount() && !isGuestUser() && !Dorderio.isSessionActive)
            logOut(LogOutFlow.SILENT)

        // The card login flag never outlives a start.
        removeValue(prefs(), "prefsKeyCardLoginFlow")
    }

    /**
     * Shows the bottom bar again if it is hidden; errors are logged, except that a cancellation is
     * rethrown.
     */
    fun collapseBottomNavigation() {
        try {
            if (bottomNavigation.isHidden)
                bottomNavigation.restoreBottomNavigation(true)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logThrowable(5, t)
        }
    }

    /**
     * Waits for layout so the bar's height is known. Inside the lambda, this is the bar itself.
     * The Coordinator behaviour hides it by that height; without one, the bar's own hide is used.
     */
    fun hideBottomNavigation() {
        try {
            if (!bottomNavigation.isHidden) {
                bottomNavigation.onLaidOut {
                    @Suppress("UNCHECKED_CAST")
                    val behavior = (layoutParams as? CoordinatorLayout.LayoutParams)?.behavior as? AHBottomNavigationBehavior<AHBottomNavigation>
                    if (behavior != null)
                        behavior.hideView(this, height, true)
                    else
                        hideBottomNavigation(true)
                }
            }
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logThrowable(5, t)
        }
    }

    /**
     * Any back stack change brings the bottom bar back.
     */
    override fun onBackStackChanged() {
        super.onBackStackChanged()

        collapseBottomNavigation()
    }

    /**
     * Applies window insets: the bar, both FABs and the drawer footer get the bottom inset, and
     * the status bar background takes the top inset.
     */
    override fun onInsetsChanged(left: Int, top: Int, right: Int, bottom: Int) {
        bottomNavigation.setBottomInset(bottom)
        bottomNavigation.attachFabBehavior(addFab, bottom)
        bottomNavigation.attachFabBehavior(addImageFab, bottom)

        drawerFooter?.applyBottomPadding(bottom)

        val statusBarBackground = findViewById<View>(R.id.vStatusBarBackground)
        // The background is sized to the top inset and shifted up by the same amount; an inset of
        // 63 gives height 63 and translationY -63. The layout is redone only when the value
        // changes.
        if (statusBarBackground.layoutParams.height != top) {
            statusBarBackground.layoutParams.height = top
            statusBarBackground.translationY = -top.toFloat()
            statusBarBackground.requestLayout()
        }

        val vgClBrand = findViewById<View>(R.id.container)

        val clBrandLp = (vgClBrand.layoutParams as ViewGroup.MarginLayoutParams)
        // A negative bottom margin equal to the inset lets the container reach under the system
        // bar.
        if (clBrandLp.bottomMargin != -bottom) {
            clBrandLp.bottomMargin = -bottom
            vgClBrand.requestLayout()
        }
    }

    /**
     * The first match wins. A signed-in user of the credits app outside the video app skips
     * add-credits (credits app) and gets search_notifications_profile_credits.
     */
    override fun menuId() = when {
        showsAddCreditsMenu() -> R.menu.search_add_credits_profile
        isCreditsApp && hasNotificationsMenu() -> R.menu.search_notifications_profile_credits
        isCreditsApp -> R.menu.search_profile_credits
        hasNotificationsMenu() -> R.menu.search_and_notifications_and_profile
        showsProfileMenu() -> R.menu.search_and_profile
        else -> R.menu.search
    }

    fun showsProfileMenu() = !isVideoApp()

    /** The drawer header colour of the theme when it sets none of its own. */
    private fun defaultHeaderColor() = resolveColor(R.color.drawerHeader)

    private fun openHelpCenter() = startActivity<HelpCenterActivity>("title" to SupportContact.helpCenterUrl())

    /** The workspace's own colour for the drawer header; null when it has none. */
    private fun customHeaderColor(): Int? = currentCompany()?.accentColor

    /** Signed-in users who see the profile menu also get their notifications there. */
    fun hasNotificationsMenu() = !isGuestUser() && showsProfileMenu()

    /** Users who spend credits, without unlimited ones, can add credits from the toolbar (the credits app has its own menu). */
    fun showsAddCreditsMenu() = !isCreditsApp && usesCredits && !isGuestUser() && !hasUnlimitedCredits()

    /**
     * Logs the drawer click when the id maps to a drawer item, then lets the base handle the
     * navigation.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        drawerItemsById[menuItem.itemId]?.let { drawerItem ->
            Analytics.logEvent("Drawer item clicked", mapOf("tab" to drawerItem.name.toEventValue()))
        }

        return super.onNavigationItemSelected(menuItem)
    }

    override fun onNewIntent(intent: Intent) {
        // New extras are merged into the activity's intent, so code that reads intent later sees
        // them.
        getIntent()?.putExtras(intent)

        if (intent.hasExtra("item")) {
            // getStringExtra returns null when "item" holds a non-String value, and the value is
            // then read as a long.
            val item = intent.getStringExtra("item")
            if (item != null) {
                argItem = item
            } else {
                val itemId = intent.getLongExtra("item", -1L)
                argItemId = itemId
                if (itemId < 0L)
                    argItemId = null
            }
        }

        if (intent.hasExtra("index"))
            argIndex = intent.getIntExtra("index", -1)

        if (intent.hasExtra("text"))
            argText = intent.getStringExtra("text")

        // The fields are set before super.onNewIntent, so whatever the base does with the intent
        // can use them.
        super.onNewIntent(intent)
        handleIntentExtras(intent)
    }

    /**
     * Turns a requested item into a selection: it redirects CREATE to HOME when needed, stores the
     * GENERATE action, queues a folder to open, and repeats the action when the item is already
     * selected.
     */
    override fun onDrawerItemRequested(requestedItem: DrawerItemType, intent: Intent) {
        var item = requestedItem

        // CREATE is disabled here, so HOME stands in when its tab exists.
        if (requestedItem == DrawerItem.CREATE && !DrawerItem.CREATE.isEnabled() && BottomTab.HOME.isAvailable())
            item = DrawerItem.HOME

        pendingAction = if (item == DrawerItem.GENERATE) intent.getStringExtra("argAction") else null

        if (item == DrawerItem.defaultProjectsItem() && intent.hasExtra("argFolderId")) {
            val folderId = intent.getStringExtra("argFolderId")
            // getLongExtra returns the fallback when the stored value is not a long, so a String
            // such as "42" is parsed and used as 42. A missing value becomes 0.
            val id = intent.getLongExtra("argFolderId", folderId?.toLong() ?: 0L)
            // The event is posted at once when the item is already selected and after 100 ms
            // otherwise, leaving time for the new selection to take effect.
            BusEvent("cmdOpenFolder", argText, id = id).postDelayed(if (item == selectedItem) 0L else 100L)
        }

        // Outside the PDF app, asking for the convert screen while it is already shown does
        // nothing.
        if (!isPdfApp() && item.group == Screen.CONVERT && item.group == currentScreen()?.screen)
            return

        val previousItem = selectedItem
        selectItem(item)
        val action = intent.getStringExtra("argAction")

        // A repeated request for the brand assets item puts the action into the current screen's
        // arguments. A cmdTryAi action is sent with the part before ':' as its command, so
        // "cmdTryAiLogo:home" sends cmdTryAiLogo. Other actions send cmdAddVideo with the screen's
        // ordinal.
        if (item.group == Screen.BRAND_ASSETS && action != null && item == previousItem) {
            currentScreen()?.let { it.argumentsBundle().putString("argAction", action) }
            intent.removeExtra("argAction")

            if (action.startsWith("cmdTryAi"))
                BusEvent(action.substringBefore(':'), action).send()
            else
                BusEvent("cmdAddVideo", (item.group as Screen).ordinal).send()
        } else if (item.group == Screen.HOME && action != null && item == previousItem) {
            // A repeated HOME request with an action always sends cmdTryAnimation, whatever the
            // action text.
            BusEvent("cmdTryAnimation").send()
        }
    }

    /**
     * Opens the colour picker with request 9103; onActivityResult passes the picked colour to the
     * AI screen.
     */
    override fun onColorSelected(selectedColor: Int?) {
        startActivityForResult<ColorPickerActivity>(
            9103,
            "argShowBrandKitAndAddToRecent" to true,
            "item" to selectedColor
        )
    }

    /**
     * Request codes: 6002 and 6003 select brand assets and schedule when OK, 7003 ends a workspace
     * setup whatever the result, 9000 rechecks Play services, and 9103 returns a colour.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 6002 && resultCode == RESULT_OK) {
            selectItem(DrawerItem.BRAND_ASSETS)
        } else if (requestCode == 6003 && resultCode == RESULT_OK) {
            selectItem(DrawerItem.SCHEDULE)
        } else if (requestCode == 7003) {
            workspaceFlowPending = false
        } else if (requestCode == 9000) {
            handleResolutionResult()
        } else if (aiToolsEnabled() && requestCode == 9103 && resultCode == RESULT_OK && data != null && data.hasExtra("item")) {
            val color = data.getIntExtra("item", -1)
            // A missing colour reads as -1 and is passed on. 0 becomes null, which clears the
            // selection.
            aiScreenHandler.setSelectedColor(if (color != 0) color else null)
        }
    }

    /**
     * The AI screen is released only when the AI tools are enabled, and before super.onDestroy.
     */
    override fun onDestroy() {
        if (aiToolsEnabled())
            aiScreenHandler.release(this)
        super.onDestroy()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        try {
            // Forwards the app bar offset to the fragment in the banner area; a failure is logged,
            // except that a cancellation is rethrown.
            scrollContainer.getFragment<ScreenFragment?>()?.onOffsetChanged(appBarLayout, verticalOffset)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logThrowable(6, t)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // For the storage request, a denial shows a toast. A non-empty grant waits 500 ms and
        // retries downloadAiLogo with pendingMedia.
        if (requestCode == 5002) {
            if (isDenied(grantResults)) {
                toastText(formatString(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, AppConfig.appName()))
            } else if (grantResults.isNotEmpty()) {
                lifecycleScope.launch {
                    delay(500L)
                    downloadAiLogo()
                }
            }
        }
    }

    /**
     * The FAB press is broadcast so the current screen handles it.
     */
    private fun logFabPressed(view: View) {
        BusEvent("cmdFabPressed").send()
    }

    /**
     * Bus handler that shows any DialogScreen posted as an event.
     */
    fun onEventMainThread(dialog: DialogScreen) {
        showDialogScreen(dialog)
    }

    /**
     * Handles app-wide bus commands; anything not listed goes to handleCommonEvent.
     */
    override fun onEventMainThread(e: BusEvent) {
        when (e.command) {
            "cmdShowcaseBusiness" -> {
                // The drawer opens only if business can be tried; the flag makes onDrawerOpened
                // point at learn more.
                if (canTryBusiness()) {
                    showcaseBusinessPending = true
                    showDrawer()
                }
            }

            "cmdHideFab" -> addFab.hide()

            // The template automation's intro, before its first start (Create's and Formats' Auto-create); its Try now
            // sends the start on with the same collection.
            "cmdShowTemplateAutomationIntro" -> if (isInForeground) showDialog(TemplateAutomationIntro().withArgs("argCampaignId" to e.text,
                "index" to e.count, TemplateAutomationIntro.FOLDER_ARG to (e.flag == true), "item" to (e.id as? Long ?: 0L)))

            "cmdToggleAddImageActionVisibility" -> {
                if (isImageApp()) {
                    // The event's text becomes the button's content description, and its flag
                    // decides show or hide; only the image app reacts.
                    addImageFab.contentDescription = e.text

                    if (e.flag == true)
                        addImageFab.show()
                    else
                        addImageFab.hide()
                }
            }

            "cmdNotifyCreditChanged" -> {
                // While a start flow is pending and the event's flag is set, user details are
                // fetched and handleStartupIntents runs again on the main thread.
                if (startupFlowPending && e.flag == true) {
                    lifecycleScope.launchSafely {
                        userRepository.fetchUserDetails()

                        // workspaceFlowPending is set during that check and restored if nothing
                        // starts, so onStart cannot consume first_auth in between.
                        val wasPending = workspaceFlowPending
                        workspaceFlowPending = true

                        withContext(mainDispatcher()) {
                            if (!handleStartupIntents())
                                workspaceFlowPending = wasPending
                        }
                    }
                }

                // The drawer credits always refresh, and the credits app also rebuilds its toolbar
                // menu.
                updateDrawerCredits()

                if (isCreditsApp)
                    invalidateOptionsMenu()
            }

            "cmdNotifyProfileChanged" -> {
                updateProfileTexts()

                // The header picture and colours are reloaded only when the flag asks for it.
                if (e.flag == true)
                    updateProfileHeader()
            }

            "cmdNotifyProUnlocked" -> {
                updateBannerCarousel()
                if (aiToolsEnabled())
                    aiScreenHandler.refreshAccess()
            }

            "cmdNotifyCompaniesChanged" -> {
                // Same text rule as onStart: the workspace name, or the create-workspace label
                // without a workspace.
                companyButton?.text =
                    if (hasWorkspace())
                        currentCompany()?.name
                    else
                        string(R.string.create_workspace)
            }

            "cmdTryDigitalCard" -> {
                // The source defaults to "home". Spaces become underscores only in the first
                // analytics event.
                val from = e.text ?: "home"

                Analytics.logEvent("Create digital card", mapOf("from" to from.replace(' ', '_')))

                // The business cards app opens card onboarding when it is enabled and the paywall
                // otherwise; other apps start account setup in the digital card flow.
                if (isBusinessCardsApp && isCardOnboardingEnabled()) {
                    Analytics.logEvent("Add Digital Card Flow Triggered", mapOf("from" to from))

                    startActivity<CardOnboardingActivity>()
                } else if (isBusinessCardsApp) {
                    showPaywall("Add digital card", showPayByInvoice = true)
                } else {
                    startActivity<AccountSetupActivity>(
                        "argDigitalCardFlow" to true,
                        "argReason" to "Digital card from $from"
                    )
                }
            }

            "cmdCloseMainActivity" -> {
                finish()
            }

            "cmdShowFab" -> {
                // A given text becomes the FAB's content description. In the PDF app a set flag
                // also shows the add showcase once the button is laid out.
                if (e.text != null)
                    addFab.contentDescription = e.text
                addFab.show()

                if (e.flag == true && isPdfApp()) {
                    addFab.onLaidOut { showAddFabShowcase(this) }
                }
            }

            "cmdTryAiImage", "cmdTryAiWrite", "cmdTryAiLogo" -> {
                // Ignored while brand assets is already selected.
                if (selectedItem != DrawerItem.BRAND_ASSETS) {
                    val commandSuffix = when (e.command) {
                        "cmdTryAiLogo" -> "logo"
                        "cmdTryAiWrite" -> "write"
                        "cmdTryAiImage" -> "image"
                        else -> throw IllegalStateException("Impossible")
                    }
                    // The source name defaults to "home"; for example, a logo request from home
                    // reads "AI logo from home".
                    val from = e.text?.toSourceName() ?: "home"

                    // Users without a full account or premium see the paywall. The add-on and the
                    // trial campaign are offered only when AI credits remain.
                    if (!isFullAccount() && !isPremium()) {
                        val canConsumeCredits = aiCreditBalance() > 0
                        val campaign = if (canConsumeCredits) Constants.aiTrialCampaign else null

                        showPaywall(
                            "AI $commandSuffix from $from",
                            showPayByInvoice = true,
                            showAddOn = canConsumeCredits,
                            startTrialCampaign = campaign
                        )
                        return
                    }

                    Analytics.logEvent("Try AI $commandSuffix", mapOf("from" to from))

                    var targetDrawerItem: DrawerItemType = DrawerItem.BRAND_ASSETS

                    // The logo maker app opens its own GENERATE screen unless the flag is set.
                    // Otherwise the command and source, such as "cmdTryAiImage:home", are put on
                    // the intent for showScreen to pass to brand assets.
                    if (e.command == "cmdTryAiLogo" && isLogoMakerApp && e.flag != true) {
                        targetDrawerItem = DrawerItem.GENERATE
                    } else {
                        intent.putExtra("argAction", e.command + ":" + from)
                    }

                    selectItem(targetDrawerItem)
                }
            }

            "cmdHideBottomNavigation" -> {
                hideBottomNavigation()
            }

            "cmdNotifySubscriptionsChanged" -> {
                updateDrawerMenu()
            }

            "cmdShowConvertScreen" -> {
                if (BottomTab.CONVERT.isAvailable()) {
                    // The create flow is armed only while the activity is running. The click
                    // origin is the FAB's centre, so x 900 with width 112 gives 956.
                    createFlowPending = isRunning()
                    selectItem(
                        DrawerItem.CONVERT,
                        Point(
                            (addFab.x + addFab.width / 2f).toInt(),
                            (addFab.y + addFab.height / 2f).toInt()
                        )
                    )
                } else {
                    // Without a convert tab, the convert screen is pushed with argCreateFlow; it
                    // slides in from the right unless Home is selected.
                    val fragment = DrawerItem.CONVERT.screen.create()
                    fragment.withArgs("argCreateFlow" to true)
                    showFragment(
                        fragment,
                        R.id.container,
                        if (selectedItem != DrawerItem.HOME) Transition.RIGHT else null,
                        true
                    )
                }
            }

            "cmdMediaSelected" -> {
                // Picks for the AI logo maker go by usage mode: normal or none opens logo options
                // with the media as JSON, background removal creates a design in the current
                // screen's scope, and download starts the download. Other flows go to the common
                // handler.
                if (e.flow == MediaPickingFlow.AI_LOGO_MAKER) {
                    e.media?.let { media ->
                        when (e.extra as? UsageMode) {
                            null, UsageMode.NORMAL -> {
                                val dialog = DialogScreen.LOGO_OPTIONS.create()
                                dialog.withArgs(
                                    "item" to media.toJsonString(),
                                    "argMediaPickingFlow" to e.flow!!.name
                                )

                                showDialog(dialog)
                            }

                            UsageMode.REMOVE_BACKGROUND -> {
                                currentScreen()?.let { fragment ->
                                    fragment.lifecycleScope.launch { onMediaPickedInFragment(fragment, media) }
                                }
                            }

                            UsageMode.DOWNLOAD -> {
                                downloadAiLogo(media)
                            }
                        }
                    }
                } else {
                    handleCommonEvent(e)
                }
            }

            "cmdNewNotifications" -> {
                if (hasNotificationsMenu())
                    invalidateOptionsMenu()
            }

            "cmdShowPdfImportOptions" -> {
                // A missing flag counts as true. The default projects item is selected with the
                // FAB's centre as the click origin.
                createFlowPending = e.flag ?: true
                selectItem(
                    DrawerItem.defaultProjectsItem(),
                    Point(
                        (addFab.x + addFab.width / 2f).toInt(),
                        (addFab.y + addFab.height / 2f).toInt()
                    )
                )
            }

            "cmdShowBottomNavigation" -> {
                collapseBottomNavigation()
            }

            else -> handleCommonEvent(e)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved after the base state so the search query and expansion survive a recreate.
        saveSearchState(outState)
    }

    override fun onDrawerClosed(drawerView: View) {
        setDrawerShowing(false)
    }

    override fun onDrawerOpened(drawerView: View) {
        // Credits refresh on each open, so the header shows current values.
        updateDrawerCredits()
        setDrawerShowing(true)

        // The business showcase takes precedence over the workspace switch showcase. Each tap
        // target clicks its button when tapped.
        if (showcaseBusinessPending && canTryBusiness()) {
            val target = learnMoreButton!!.textTapTarget(
                formatString(R.string.you_can_try_s_any_time_from_here, "Acme Teams"),
                string(R.string.best_for_teams_who_want_to_grow_their_brand_and_scale_content_creation)
            )
            // The radius is a sixth of the button width in pixels, converted to dp; a 300 px
            // button gives 50 px.
            target.targetRadius(pixelsToDpInt(learnMoreButton!!.width / 6))
            showcase(target, R.string.prefsShowcaseBusiness, cancelable = true) { action ->
                if (action == TapTargetAction.CLICK)
                    learnMoreButton?.performClick()
            }
        } else if (companyButton?.visibility == View.VISIBLE && hasWorkspace()) {
            val target = companyButton!!.tapTarget(R.string.get_more_materials_by_switching_between_workspaces)
            // Here the radius is a quarter of the button width.
            target.targetRadius(pixelsToDpInt(companyButton!!.width / 4))
            showcase(target, R.string.prefsShowcaseChangeWorkspace, cancelable = true) { action ->
                if (action == TapTargetAction.CLICK)
                    companyButton?.performClick()
            }
        }
    }

    /**
     * Also sets learn-more visibility. Returns early, leaving the incentive row as it is, when the
     * header has no credit text view.
     */
    fun updateDrawerCredits() {
        learnMoreButton?.visibility =
            if (!canTryBusiness() && (isVideoApp() || isPdfApp() || isCreditsApp || isQrApp())) View.GONE else View.VISIBLE

        val availableCredits = availableCredits()
        val bCredit = drawerHeader().findViewById<View>(R.id.bCredit) as? TextView ?: return

        val isGuest = isGuestUser()
        // The qualified name reads the top-level property, not the local being declared.
        val usesCredits = com.dorderio.app.utilities.usesCredits
        // Credits show only for signed-in users without unlimited credits who use credits and have
        // used some or whose credits are not loaded yet. A user with limited credits, none used
        // and credits loaded sees no count.
        val creditsHidden = !(!isGuest && !hasUnlimitedCredits() && (hasUsedCredits() || !creditsLoaded()) && usesCredits)

        bCredit.text = quantityString(R.plurals.p_credits, availableCredits)
        bCredit.visibility = if (creditsHidden) View.GONE else View.VISIBLE

        // Guests never get an incentive. The offer text follows the credit count's visibility,
        // except in the credits app, while the button shows whenever an incentive exists.
        val incentive = if (!isGuest && (usesCredits || isCreditsApp)) Incentive.current() else null

        if (incentive != null) {
            moreCreditButton.setOnClickListener { onIncentiveClick(incentive) }
            moreCreditText.text = quantityString(R.plurals.p_want_d_more_credits_q, incentive.credits)
            moreCreditButton.setDrawableStartResWithIntrinsicBounds(incentive.icon)
            moreCreditText.visibility = if (!creditsHidden || isCreditsApp) View.VISIBLE else View.GONE
            moreCreditButton.visibility = View.VISIBLE
        } else {
            moreCreditText.visibility = View.GONE
            moreCreditButton.visibility = View.GONE
        }
    }

    /**
     * Returns null on success and the caught error otherwise; onStart treats an error as a broken
     * profile and logs out.
     */
    fun updateProfileTexts(): Throwable? {
        return try {
            val header = drawerHeader()
            header.findViewById<TextView>(R.id.tvName).text =
                if (isGuestUser()) string(R.string.sign_in) else prefs().stringValue("username")

            val tvEmail = header.findViewById<TextView>(R.id.tvEmail)
            // Guests get empty text, and an empty email hides its view.
            val email: CharSequence = if (isGuestUser()) "" else prefs().stringValue("user_email")
            tvEmail.text = email
            tvEmail.visibility = if (email.isEmpty()) View.GONE else View.VISIBLE
            null
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logThrowable(6, t)
            t
        }
    }

    /**
     * Colours the drawer header and loads the avatar. A workspace colour replaces the theme's
     * header colour only when the theme uses the default. A photo may then change the header
     * colour again through the ambient transformation.
     */
    fun updateProfileHeader() {
        var headerColor = attributeColor(this, R.attr.colorDrawerHeader, resolveColor(R.color.drawerHeader))

        // The text colour defaults to the colour on accent for an accent background, black on
        // light colours and white otherwise.
        fun applyHeaderColors(
            backgroundColor: Int = headerColor,
            textColor: Int = if (backgroundColor == accentColor()) colorOnAccent()
            else if (isLightColor(backgroundColor)) Color.BLACK
            else Color.WHITE
        ) {
            drawerHeader().findViewById<View>(R.id.vgDrawerHeaderBackground).setBackgroundColor(backgroundColor)

            for (view in drawerHeader().descendants()) {
                // The credit button keeps its own text colour.
                if (view.id != R.id.bCredit)
                    (view as? TextView)?.setTextColor(textColor)
            }
        }

        customHeaderColor()?.let { customColor ->
            if (headerColor == defaultHeaderColor()) {
                // The alpha byte of the theme colour is kept, so 0xCC112233 keeps alpha 0xCC on
                // the workspace colour.
                headerColor = withAlpha(customColor.toInt(), headerColor shr 24 and 0xff)
                drawerHeader().findViewById<View>(R.id.vgDrawerHeaderBackground).setBackgroundColor(headerColor)
            }
        }

        val profilePicture = prefs().stringValue("profile_picture").trim()

        if (profilePicture.isEmpty()) {
            applyHeaderColors()
            picassoRequest(R.drawable.avatar_placeholder)
                .transform(CircleTransformation("avatar_default"))
                .into(drawerHeader().findViewById<ImageView>(R.id.ivUser))
        } else {
            // Picasso drops its cached copy of the URL first, so a changed photo at the same
            // address loads fresh.
            picasso.invalidate(profilePicture)
            val request = profilePicture.loadUrl().placeholder(R.drawable.avatar_placeholder_circle)

            val transformation: CircleTransformation =
                if (isIndividualUser() && !isBusinessWorkspace() || isImageApp()) {
                    // Individual users outside a business workspace, and the image app, get the
                    // header recoloured from the photo once it loads, with white or on-accent
                    // text.
                    AmbientCircleTransformation("avatar_ambient_$profilePicture", headerColor, Ambiance.DARK_VIBRANT) { ambientColor ->
                        applyHeaderColors(
                            ambientColor,
                            if (ambientColor == accentColor()) colorOnAccent() else Color.WHITE
                        )
                    }
                } else {
                    applyHeaderColors()
                    CircleTransformation("avatar_$profilePicture")
                }

            request.transform(transformation).fit().centerCrop()
                .into(drawerHeader().findViewById<ImageView>(R.id.ivUser))
        }
    }

    /**
     * Decides whether the banner area above the content shows a carousel or a credits banner, or
     * is hidden. It also adjusts the content's top margin and adds or removes the carousel screen.
     */
    fun updateBannerCarousel() {
        val drawer = selectedItem as? DrawerItem

        // Home shows the carousel only with a brand kit or for a workspace admin.
        val showCarousel = drawer != null && drawer.showsBannerCarousel() &&
                (drawer != DrawerItem.HOME || hasBrandKit() || isWorkspaceAdmin())
        // The carousel replaces the credits banner only at the root of the back stack.
        val showCarouselInsteadOfCreditsBanner = showCarousel && supportFragmentManager.backStackEntryCount == 0

        if (drawer != null && drawer.showsBanner() && (showCarouselInsteadOfCreditsBanner || !drawer.showsBannerCarousel())) {
            scrollContainer.layoutParams.height = dimen(R.dimen.banners_carousel_height)
            val wasHidden = scrollContainer.visibility != View.VISIBLE
            scrollContainer.fadeInFor(10)

            val params = contentContainer()!!.getChildAt(0).layoutParams as ViewGroup.MarginLayoutParams
            var offset = 0

            if (!showCarouselInsteadOfCreditsBanner) {
                val top = scrollContainer.top
                if (scrollContainer.top > 0)
                    offset = ToolbarActivity.statusBarHeight()
                // For the credits banner, the content is moved up by the banner's height and by
                // the status bar when the banner is below the top. Top 180, status bar 48 and
                // height 120 give a margin of 12.
                offset = top - offset - scrollContainer.layoutParams.height
            }

            if (params.topMargin != offset) {
                params.topMargin = offset
                contentContainer()!!.requestLayout()
            }

            // When the area was hidden, the app bar's expansion is toggled after the current
            // layout pass.
            if (wasHidden) {
                postOnUi {
                    setAppBarExpanded(!isAppBarExpanded(), false)
                }
            }
        } else if (scrollContainer.visibility == View.VISIBLE) {
            scrollContainer.fadeOutHidden(10, true)
            (contentContainer()!!.getChildAt(0).layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            contentContainer()!!.requestLayout()
            setAppBarExpanded(false, false)
        }

        // The carousel screen is removed when not wanted and added only if no fragment has its tag
        // yet.
        if (!showCarousel)
            removeScreen(Screen.BANNER_CAROUSEL)

        if (showCarousel && supportFragmentManager.findFragmentByTag(Screen.BANNER_CAROUSEL.name + "_0") == null)
            replaceScreen(Screen.BANNER_CAROUSEL, R.id.scrollContainer)
    }

    /** Feature requests are sent to support as feedback. */
    private fun openFeatureRequests() = contactSupport(Support.FEATURE_REQUEST)

    /** Opened by an app action (a shortcut or link), not from the launcher. */
    private fun isAppActionLaunch(): Boolean = intent.action != null && intent.action != Intent.ACTION_MAIN

    /** Play services asked the user to resolve a problem (request 9000); one still there is logged. */
    private fun handleResolutionResult() {
        val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        if (code != ConnectionResult.SUCCESS)
            warn("Google Play services still unavailable after resolution: $code")
    }

    /** An AI logo picked to have its background removed opens as a new design in the background remover. */
    private suspend fun onMediaPickedInFragment(fragment: ScreenFragment, media: Media) {
        fragment.createDesignWithMedia(Dorderio.designRepository, Dorderio.sizeRepository, media, removeBackground = true)
    }

    private fun openRemoveBackgroundPicker(view: View) {
        startActivity<PhotoPickerActivity>("argMediaPickingFlow" to "REMOVE_BACKGROUND")
    }

    /**
     * Schedule shows schedule post, the user PDFs screen shows import or create, and every other
     * screen shows create new.
     */
    private fun showAddFabTooltip(view: View): Boolean {
        return showTooltip(
            view,
            getStringRes(
                if (selectedItem == DrawerItem.SCHEDULE)
                    R.string.schedule_post
                else if (currentScreen()?.screen != Screen.USER_PDFS)
                    R.string.create_new
                else
                    R.string.import_or_create
            )
        )
    }

    private fun showAddFabShowcase(button: FloatingActionButton) {
        showcase(
            button.tapTarget(R.string.import_or_create, R.string.import_or_create_any_new_pdf_etc),
            R.string.prefsShowcasePdfAdd,
            cancelable = true
        ) {
            clickFabOnTapTarget(button, it)
        }
    }

    /**
     * Only a click on the tap target presses the FAB; other showcase actions do nothing.
     */
    private fun clickFabOnTapTarget(button: FloatingActionButton, action: TapTargetAction) {
        if (action == TapTargetAction.CLICK)
            button.callOnClick()
    }

    /**
     * The drawer closes at once while credits are fetched. The credit screen opens after the fetch
     * without checking its result.
     */
    fun showAvailableCredit() {
        setProgressVisibility(View.VISIBLE)

        lifecycleScope.launchSafely {
            repository.fetchCredit()

            setProgressVisibility(View.GONE)

            startActivity<AvailableCreditActivity>()
        }

        closeDrawer()
    }

    /**
     * Without business access, a lead URL opens, or the setup lead dialog when there is no URL.
     * Individuals outside a workspace start account setup with request 7003. Others go to the
     * upgrade page in another app.
     */
    private fun onLearnMoreClick(view: View) {
        when {
            !canTryBusiness() -> {
                val url = businessLeadUrl("inside%20app%20menu")

                if (url != null) {
                    openUrl(url)
                } else {
                    showDialogScreen(DialogScreen.SETUP_LEAD)
                }
            }

            isIndividualUser() && !isWorkspaceMember() -> {
                workspaceFlowPending = true

                startActivityForResult<AccountSetupActivity>(
                    7003,
                    "argSkipWelcome" to true,
                    "argReason" to "Business solution"
                )
            }

            else -> openApp(
                App.DORDERIO,
                RedirectTarget.UPGRADE.keyName() + "?reason=Business_solution&flow=business",
                origin = "business solution"
            )
        }
    }

    /**
     * Shows the incentive and closes the drawer.
     */
    private fun onIncentiveClick(incentive: Incentive) {
        incentive.show(this)
        closeDrawer()
    }

    override fun updateDrawerMenu() {
        super.updateDrawerMenu()

        // With a brand kit, the brand assets drawer item is made visible, with the tab's icon when
        // it has none of its own.
        if (hasBrandKit()) {
            drawerMenuItem(DrawerItem.BRAND_ASSETS)?.run {
                if (icon == null)
                    icon = drawableCompat(BottomTab.BRAND_ASSETS.icon)
                isVisible = true
            }
        }
    }
}
