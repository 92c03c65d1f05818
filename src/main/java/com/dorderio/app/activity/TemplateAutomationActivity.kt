/*
 * Walks the user through one page per placeholder group, fills in suggested values, checks each
 * page, and then sends one automation request that builds content from a template, a campaign
 * collection or an onboarding workspace. onCreate reads the ids from saved state and the intent.
 * createPages then calls fetchData, which takes the sections from Cache or loads them, and
 * setSections stores and prefills them. When the user finishes, finishAutomation runs
 * submitWhenAllImagesResized, then submitWhenAllImagesAccessible, then submit, which may first
 * create the workspace company or obtain licenses. onEventMainThread reacts to progress and
 * success events and closes the screen. The sections list is shared by the pages, Cache and the
 * submit steps, and its placeholders are changed in place.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.NotificationCompat
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.feature.imageAi.AiScreenHandler
import com.dorderio.app.feature.imageAi.AiScreenHost
import com.dorderio.app.fragments.create.PlaceholdersHost
import com.dorderio.app.fragments.create.PlaceholdersPage
import com.dorderio.app.fragments.editor.OnlineSearchBox as OnlineSearchHost
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.DesignStatusMessage
import com.dorderio.app.model.PendingDesignRequest
import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.Event
import com.dorderio.app.model.MlsResult
import com.dorderio.app.model.TemplatePlaceholderConfig
import com.dorderio.app.model.TemplatePlaceholderGroup
import com.dorderio.app.model.TemplateAssetType
import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.app.model.TemplatePlaceholdersGroupType
import com.dorderio.app.model.brandKitContent
import com.dorderio.app.network.Repository
import com.dorderio.app.network.RequestResult
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.cleanResponse
import com.dorderio.app.network.isNetworkFailure
import com.dorderio.app.network.model.ApiException
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.app.network.ws.PendingDesignWsPinger
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.aiLogoEnabled
import com.dorderio.app.utilities.checkAccountStatus
import com.dorderio.app.utilities.checkInternet
import com.dorderio.app.utilities.checkServer
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.filterObjects
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.pingUntilAvailable
import com.dorderio.app.utilities.pushToken
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.showSupportDialog
import com.dorderio.app.utilities.supportOnFailure
import com.dorderio.app.utilities.userCompanyId
import com.dorderio.app.utilities.userLocale
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.usesCompanyAssets
import com.dorderio.app.widget.SwipeDirection
import com.dorderio.app.widget.SwipingDelegate
import com.dorderio.app.widget.SwitchableViewPager
import com.dorderio.app.widget.progressFab.ProgressFab
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor as ScreenType
import com.dorderio.core.base.activityIfAlive
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.drawableOf
import com.dorderio.core.base.formatStr
import com.dorderio.core.base.gson
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.putValue
import com.dorderio.core.base.resourceId
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.runOnUi
import com.dorderio.core.base.screenKey
import com.dorderio.core.base.str
import com.dorderio.core.base.stringValue
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.BACKGROUND
import com.dorderio.core.util.NETWORK
import com.dorderio.core.util.UI
import com.dorderio.core.util.alertCompatCustom
import com.dorderio.core.util.alignWithLogo
import com.dorderio.core.util.argsOrNew
import com.dorderio.core.util.cancelButton
import com.dorderio.core.util.clearKeepScreenOn
import com.dorderio.core.util.clearLogoAlignment
import com.dorderio.core.util.ensureChannel
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.getObject
import com.dorderio.core.util.inflate
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.keepScreenOn
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.launchWithLoading
import com.dorderio.core.util.log
import com.dorderio.core.util.logD
import com.dorderio.core.util.logW
import com.dorderio.core.util.lowercaseName
import com.dorderio.core.util.nonBlankOrNull
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.setPagePosition
import com.dorderio.core.util.setSearchQuery
import com.dorderio.core.util.setTextOrGone
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.textOrNull
import com.dorderio.core.util.toObject
import com.dorderio.core.util.toast
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.notificationManager
import com.dorderio.core.util.withTitle
import com.google.android.material.snackbar.Snackbar
import com.google.gson.reflect.TypeToken
import com.onesignal.OneSignal
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.ItemPopupMenu as AnchoredPopupMenu
import org.json.JSONArray
import org.json.JSONObject
import javax.inject.Inject

/**
 * Serves as the pager's swipe gate, the host that placeholder pages ask for their entries, the
 * online search host and the AI logo host. All four roles read the same sections list and
 * selectedPosition, so a page index always means the same section index.
 */
@AndroidEntryPoint
class TemplateAutomationActivity : Hilt_TemplateAutomationActivity(), SwipingDelegate, PlaceholdersHost,
    OnlineSearchHost, AiScreenHost {

    /** Company from the intent, used as company_id of the automation request. */
    var companyId: Long? = null

    /**
     * Set once the unfilled-placeholders warning dialog has been shown. It is kept in the saved
     * state, so the warning appears at most once per automation, even after the activity is
     * recreated.
     */
    var seenWarning = false
    /**
     * Set after a retry has reached the server check. From then on, a network failure opens the
     * support dialog straight away instead of offering another retry.
     */
    var createAttempted = false
    /**
     * Keeps the "Try AI logo" analytics event to one per automation; it is restored from the saved
     * state.
     */
    var triggeredAiLogo = false
    /**
     * Image URLs of the selected MLS result. They are passed to pages that have entries, as Gson
     * JSON in their arguments, and are kept in the saved state the same way.
     */
    var mlsImages: List<MlsResult.ImageUrls>? = null
    var mlsResultId: String? = null
    /**
     * The list key of the selected MLS result. When it is set, it becomes external_reference in
     * the request metadata, together with the search key and term.
     */
    var mlsResultKey: String? = null
    /**
     * A key into the current company's mlsSearchTypes. When unset it defaults to the first key,
     * and it selects the hint string of the MLS page.
     */
    var searchType: String? = null
    /**
     * The last non-blank search string typed on the MLS screen. While it is null, the search field
     * gets the keyboard whenever the search layout is visible.
     */
    var searchText: String? = null
    /**
     * One group per page, with page i showing sections[i]. It stays null until it is loaded.
     * setSections puts this same list into Cache, so values typed into its placeholders are also
     * seen by later automations that reuse the cached list.
     */
    var sections: List<TemplatePlaceholderGroup>? = null
    /**
     * A non-blank company logo from the intent makes shouldShowLogo false and is the last fallback
     * value for LOGO sections. companyLogoThumb starts out as their thumbnail.
     */
    var companyLogo: String? = null
    var companyLogoThumb: String? = null

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var userRepository: UserRepository

    /**
     * Set by finishAutomation. While it is true, showing progress keeps the screen on, and hiding
     * progress releases the screen and clears this flag.
     */
    var automationStarted = false
    /**
     * Set once submit shows the creation progress, and kept in the saved state so onCreate can
     * show the progress again. Choosing an MLS result resets it.
     */
    var autoCreateInProgress = false
    /**
     * The project id reported for this template by a progress message. A later plain success event
     * whose text equals it closes the activity.
     */
    var projectId: String? = null

    /**
     * The search views are looked up on first access and are typed nullable, so every use goes
     * through safe calls.
     */
    override val searchField: EditText? by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText?>(R.id.etOnlineSearch) }
    val searchSettingsButton: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View?>(R.id.bSearchSettings) }
    val clearSearchButton: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View?>(R.id.bClear) }
    val searchLayout: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View?>(R.id.rlSearch) }

    /**
     * Only AI generating and generated events with this flow change the logo state in
     * onEventMainThread.
     */
    override val mediaPickingFlow = MediaPickingFlow.AUTOMATION_AI_LOGO

    /**
     * -1 until a progress message for this campaign supplies a folder. A success event whose id
     * matches it closes the activity.
     */
    var folderId = -1L

    /** Company created for the onboarding workspace. */
    var workspaceCompanyId = -1L
    /**
     * -1 means no template. A negative templateId selects COLLECTION when there is no workspace
     * id. If both ids are negative and the workspace id is empty, onCreate finishes at once.
     */
    var templateId = -1L
    var campaignId = -1L

    /**
     * A non-empty value selects WORKSPACE, ahead of the template and campaign ids. The setter is
     * private, so only onCreate assigns it, from the intent.
     */
    override var workspaceId: String = ""
        private set

    /**
     * Passed to AI image requests. It is replaced in onCreate by the intent extra or by the
     * localized "other" string.
     */
    private var industry = "Other"
    /**
     * The highest page that has been skipped or passed with unfilled placeholders. A page above it
     * is validated and may warn when advancing. When a page at or below it gets a new fragment,
     * that fragment is validated so its errors show again. A page passed with everything filled
     * does not raise it.
     */
    private var lastValidatedPageIndex = -1

    /**
     * Chosen once, when the activity is constructed, from usesCompanyAssets. It decides which
     * brand kit content prefills placeholders and what the color picker receives.
     */
    val brandKitContext =
        if (usesCompanyAssets()) BrandKitContext.COMPANY_ASSETS else BrandKitContext.USER_ASSETS

    val dismissButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.ivDismiss) }
    val reportButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.ivReport) }
    private val backButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bBack) }
    private val skipButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bSkip) }
    private val progressFab: ProgressFab by lazy(LazyThreadSafetyMode.NONE) { findViewById<ProgressFab>(R.id.progressFab) }
    val pageTitle: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPageTitle) }
    val pageDetail: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPageDetail) }
    private val buttonsLayout: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llButtons) }
    private val logoAiView: ComposeView by lazy(LazyThreadSafetyMode.NONE) { findViewById<ComposeView>(R.id.cvLogoAi) }

    /**
     * Created on first access and bound to logoAiView, with autoStart disabled. It starts only
     * when the FAB is tapped while the AI logo is startable.
     */
    private val aiScreenHandler: AiScreenHandler by lazy {
        AiScreenHandler.create(this, this, logoAiView, autoStart = false)
    }

    /**
     * The company id from the intent if one was given, otherwise the user's company id. It is sent
     * as company_id for template and collection requests.
     */
    private val companyIdString: String
        get() = companyId?.toString() ?: userCompanyId()

    /**
     * Null when the selected page has no fragment yet or its fragment is not a PlaceholdersPage.
     * In that case canSwipe allows swiping and advance skips validation.
     */
    val currentPlaceholdersFragment: PlaceholdersPage?
        get() = pageFragments[selectedPosition] as? PlaceholdersPage

    override val layoutId: Int
        get() = R.layout.activity_template_automation

    override val hostActivity: Activity?
        get() = activityIfAlive()

    override val searchOptionsView: View? get() = searchSettingsButton

    override val clearButton: View? get() = clearSearchButton

    override val filterView: View? get() = searchLayout

    fun getSearchMode(): Int = 1

    override val countView: TextView? get() = null

    /**
     * getOrNull returns null for a selectedPosition beyond the page list instead of throwing.
     */
    override val searchScreen: ScreenType? get() = pages.getOrNull(selectedPosition)

    /**
     * False only for the MLS screen while no search text has been entered; every other screen
     * returns true.
     */
    fun showsSearch(screen: ScreenType): Boolean =
        screen != Screen.MLS || !searchText.isNullOrEmpty()

    /**
     * Visible progress counts as busy. finishAutomation checks this, so a second tap during a
     * submission starts nothing.
     */
    override fun isIdle(): Boolean = progressVisibility != View.VISIBLE

    override fun onSectionChanged() {}

    /**
     * Swiping is blocked only while the current page reports invalid placeholders; a missing
     * fragment allows it.
     */
    override fun canSwipe(): Boolean = currentPlaceholdersFragment?.hasInvalidPlaceholders() != true

    /**
     * The AI screen can use the back action first, for example to leave its results. Only when it
     * does not is the base navigation used.
     */
    override fun handleBackPress(): Boolean = aiScreenHandler.goBack() || super.handleBackPress()

    override fun previous(): Boolean = aiScreenHandler.goBack() || super.previous()

    override fun refreshCurrentSection() {
        updateCurrentSection()
    }

    /**
     * The page index is used directly as the section index. It returns null before the sections
     * load or when the index is out of range.
     */
    override fun getPlaceholders(page: Int): List<TemplatePlaceholder>? = sections?.getOrNull(page)?.entries

    /**
     * Precedence example: workspaceId "w" with templateId 5 gives WORKSPACE. An empty workspaceId
     * with templateId -1 gives COLLECTION, whatever the campaignId is. templateId 5 gives
     * TEMPLATE.
     */
    fun getAutomationType(): AutomationType =
        if (workspaceId.isNotEmpty()) AutomationType.WORKSPACE
        else if (templateId < 0L) AutomationType.COLLECTION
        else AutomationType.TEMPLATE

    /**
     * The lowercased type name is used in analytics event names, failure reasons and log messages.
     */
    fun getAutomationName(): String = getAutomationType().lowercaseName()

    /**
     * The AI logo page is offered only when the feature is enabled and no company logo came with
     * the intent.
     */
    fun shouldShowLogo(): Boolean = aiLogoEnabled() && companyLogo.isNullOrBlank()

    /**
     * fromOnPageSelected is true when onPageSelected has already called updateForScreen, so it is
     * not called twice. A failure in updateForScreen is logged and does not stop the button and
     * progress updates. Cancellation is rethrown so coroutines still stop.
     */
    fun showPage(page: Int, fromOnPageSelected: Boolean = false) {
        if (!fromOnPageSelected) {
            try {
                updateForScreen(page, pages[page], pageFragments[page])
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                log(4, t)
            }
        }
        // A workspace always shows back and skip. Otherwise both are hidden when there are fewer
        // than two sections, back is hidden on the first page, and skip on the last. Example: with
        // 3 sections, page 2 shows back and hides skip.
        val notWorkspace = getAutomationType() != AutomationType.WORKSPACE
        backButton.visibility =
            if (notWorkspace && ((sections?.size ?: 0) < 2 || page == 0)) View.INVISIBLE else View.VISIBLE
        skipButton.visibility =
            if (notWorkspace && ((sections?.size ?: 0) < 2 || page == count - 1)) View.INVISIBLE else View.VISIBLE
        // The progress is the fraction of pages reached. Page 0 of 4 gives 0.25, and the last page
        // gives 1.0.
        progressFab.setProgressPercent((page + 1).toFloat() / count)
        updateCurrentSection(sections?.getOrNull(page))
    }

    /**
     * The skip button calls this with fromButtonClick true and skip true, the FAB with the
     * defaults, and the swipe handler with fromButtonClick false. On a swipe the pager moves by
     * itself, so only validation and warnings run, and no next() or finish is called.
     */
    fun advance(fromButtonClick: Boolean = true, skip: Boolean = false) {
        val currentHolder = currentPlaceholdersFragment
        val currentSection = sections?.getOrNull(selectedPosition)
        // A page with no fragment or no entries, such as an empty section, simply moves on when a
        // button was used.
        if (currentHolder != null && currentSection != null && currentSection.entries.isNotEmpty()) {
            // A page is validated only the first time it is passed. Invalid placeholders then
            // block any move, including skip.
            if (selectedPosition > lastValidatedPageIndex) currentHolder.validate()
            if (currentHolder.hasInvalidPlaceholders()) return

            // Skip in a workspace without AI marks the page as passed, moves on, and posts another
            // skip. The chain runs page by page until a page is invalid or empty, or next() fails,
            // which finishes the automation.
            if (skip && getAutomationType() == AutomationType.WORKSPACE && !aiScreenHandler.isAvailable()) {
                lastValidatedPageIndex = selectedPosition
                if (next()) {
                    runOnUi { advance(fromButtonClick, true) }
                    return
                }
                finishAutomation()
                return
            }

            // On the first pass over a page with unfilled placeholders: AI results on screen hold
            // the page, unless skipping. Outside workspaces, the first such page opens the warning
            // dialog once, and its result listener in onCreate moves the pager or finishes.
            // Without a dialog, a button press moves on or finishes.
            if (selectedPosition > lastValidatedPageIndex && currentHolder.hasUnfilledPlaceholders()) {
                if (!skip && aiScreenHandler.isAvailable() && aiScreenHandler.isShowingResults()) return
                val showWarning = !skip && !seenWarning && getAutomationType() != AutomationType.WORKSPACE
                if (showWarning) {
                    // The dialog gets the current index, which can come back in its result, and
                    // the workspace id.
                    val fragment = DialogScreen.TEMPLATE_PLACEHOLDERS_WARNING.create()
                    fragment.withArgs(
                        "index" to selectedPosition,
                        "argOnboardingWorkspaceForCustomization" to workspaceId
                    )
                    showDialog(fragment)
                    seenWarning = true
                }
                lastValidatedPageIndex = selectedPosition
                if (!showWarning && fromButtonClick && !next()) finishAutomation()
                return
            }

            // The page is valid and filled, so it moves on, and on the last page, where next()
            // returns false, it finishes.
            if (fromButtonClick && !next()) finishAutomation()
            return
        }
        if (fromButtonClick) next()
    }

    /**
     * A fragment recreated for a page that was already passed is validated again, so its error
     * marks come back.
     */
    override fun onPageFragmentCreated(position: Int, pageFragment: ScreenFragment) {
        super.onPageFragmentCreated(position, pageFragment)
        if (lastValidatedPageIndex >= position) (pageFragment as? PlaceholdersPage)?.validate()
    }

    /**
     * The screen is kept on only during a submission started by finishAutomation. Hiding progress
     * ends that state, so later loading, such as fetchData, does not hold the screen on.
     */
    override fun setProgressVisibility(visibility: Int) {
        super.setProgressVisibility(visibility)
        if (automationStarted) {
            if (visibility == View.VISIBLE) keepScreenOn()
            else {
                clearKeepScreenOn()
                automationStarted = false
            }
        }
    }

    /**
     * joParams is null when image resizing failed, so it logs the resize endpoint and the reason
     * "automation_resize_<status>". Example: a workspace without its company and status 500 gives
     * "create_workspace_500", and a template request gives "auto_create_template_500".
     * joFailedRequestParams is attached to the support data when present.
     */
    fun onRequestFailed(
        result: RequestResult<*>,
        joParams: JSONObject?,
        placeholdersWithDeferredLicensing: Set<TemplatePlaceholder>?,
        joFailedRequestParams: JSONObject? = null
    ) {
        val isNetworkFailure = result.isNetworkFailure
        val workspace = getAutomationType() == AutomationType.WORKSPACE
        val reason = (
            if (workspace && workspaceCompanyId < 0L) "create_workspace"
            else if (workspace && !placeholdersWithDeferredLicensing.isNullOrEmpty()) "use_paid_image_after_create_workspace"
            else if (joParams != null) "auto_create_${getAutomationName()}"
            else "automation_resize"
            ) + "_" + result.status
        // Network failures are logged with priority 5 and all other failures with 6.
        val priority = if (isNetworkFailure) 5 else 6
        val message = if (joParams != null)
            "Could not create ${getAutomationName()} with $joParams: ${result.status} - ${cleanResponse(result.result.toString())}"
        else
            "business/image/resize endpoint unavailable: ${result.status} - ${result.result}"
        log(priority, Exception(message))

        // A network failure after a retry has already reached the server goes straight to support.
        // A first network failure offers a retry. Any other failure opens the support flow with
        // the request details.
        if (isNetworkFailure && createAttempted) {
            setProgressVisibility(View.GONE)
            activityIfAlive()?.showSupportDialog(reason, str(R.string.please_check_your_connection))
        } else if (isNetworkFailure) {
            // On retry, the internet is checked first and then the server. createAttempted is set
            // once the server answers, whether it was reachable or not. In the foreground, a
            // create request is sent again through submit, and a resize failure reruns
            // finishAutomation.
            alertCompatCustom(R.string.please_check_your_internet_connection_and_try_again) {
                positiveButton(R.string.retry) {
                    setProgressVisibility(View.VISIBLE)
                    activityIfAlive()?.checkInternet { connected ->
                        if (connected) {
                            activityIfAlive()?.checkServer { reachable ->
                                createAttempted = true
                                if (!reachable) {
                                    setProgressVisibility(View.GONE)
                                    activityIfAlive()?.showSupportDialog(reason, str(R.string.please_check_your_connection))
                                } else if (isForeground && joParams != null) {
                                    submit(joParams, placeholdersWithDeferredLicensing)
                                } else if (isForeground) {
                                    // Progress is hidden before finishAutomation because its
                                    // isIdle check refuses to start while progress is visible.
                                    setProgressVisibility(View.GONE)
                                    finishAutomation()
                                } else {
                                    setProgressVisibility(View.GONE)
                                }
                            }
                        } else {
                            setProgressVisibility(View.GONE)
                            toast(R.string.please_check_your_connection)
                        }
                    }
                }
                cancelButton {}
                // Progress is hidden while the dialog is built, so nothing spins behind it. Retry
                // shows it again.
                setProgressVisibility(View.GONE)
            }.showSafely()
        } else {
            setProgressVisibility(View.GONE)
            val activity = activityIfAlive()
            if (activity != null) {
                // Workspaces get a generic support message, and templates and collections get the
                // project-creation one.
                val messageRes = when (getAutomationType()) {
                    AutomationType.WORKSPACE -> R.string.something_went_wrong_please_contact_s
                    else -> R.string.failed_to_create_project_from_template_please_contact_s
                }
                // The support extras carry the failed params, the HTTP status, and either the JSON
                // response's "roles" array, when present, or the response itself.
                activity.supportOnFailure(reason, messageRes = messageRes, onContact = {
                    contactSupport(fillExtraData = { extra ->
                        if (joFailedRequestParams != null) extra.put("request_params", joFailedRequestParams)
                        extra.put("http_status", result.status)
                        val response = result.result
                        if (response is JSONObject) extra.put("http_result", response.optJSONArray("roles") ?: result.result)
                        else extra.put("http_result", response?.toString())
                    })
                })
            }
        }
    }

    /**
     * The search layout starts hidden. Both base setups run, and the explicit super qualifiers are
     * needed because the base activity and OnlineSearchHost each provide setupViews.
     */
    override fun setupViews(savedInstanceState: Bundle?) {
        searchLayout?.visibility = View.GONE
        super<Hilt_TemplateAutomationActivity>.setupViews(savedInstanceState)
        super<OnlineSearchHost>.setupViews(savedInstanceState)
        dismissButton.setOnClickListener {
            // Dismissing reports RESULT_OK to the caller before closing.
            setResult(Activity.RESULT_OK)
            finish()
        }
        backButton.setOnClickListener {
            // When previous() cannot go back, because the first page is shown and the AI screen
            // does not use the back action, the activity closes.
            if (!previous()) finish()
        }
        skipButton.setOnClickListener { advance(skip = true) }
        // The FAB starts the AI logo when it is available, idle and not showing results, which is
        // the state where updateCurrentSection shows the magic wand icon. Otherwise it advances.
        progressFab.setOnClickListener {
            if (aiScreenHandler.isAvailable() && !aiScreenHandler.isLoading() && !aiScreenHandler.isShowingResults()) {
                if (!triggeredAiLogo) {
                    triggeredAiLogo = true
                    Analytics.track("Try AI logo", mapOf("from" to "SMB"))
                }
                aiScreenHandler.start()
            } else advance()
        }
        findViewById<View?>(R.id.bRefresh)?.setOnClickListener { refresh() }
        searchLayout?.elevation = 0f
        // Debounce: after 500 ms an event is sent only if the field still holds the same text and
        // it differs from searchText. Typing "abc" quickly therefore sends one event for "abc".
        searchField?.onTextChanged { s, _, _, _ ->
            val text = s.toString()
            runDelayed(500L) {
                if (searchField?.textOrNull == text && text != searchText) {
                    // The activity's hashCode identifies the sender, and the current page's screen
                    // tells the receiver which search it belongs to.
                    Event("cmdNewSearchString", text, hashCode(), item = pageFragments[selectedPosition]?.screen).send()
                }
            }
        }
    }

    /**
     * Request code 9103 is matched in onActivityResult to pass the picked color to the AI screen.
     */
    override fun onColorSelected(selectedColor: Int?) {
        startActivityForResult(
            intentFor<ColorPickerActivity>(
                "argShowBrandKitAndAddToRecent" to true,
                "item" to selectedColor,
                "argAutomationFlow" to true,
                "argBrandKitContext" to BrandKitContext.current().matching(brandKitContext.isCompany).ordinal
            ),
            9103
        )
    }

    /** Remembers the filled in values so that they can be suggested again next time. */
    fun saveCache() {
        // Collects config id to value over all sections. With duplicate ids, associate keeps the
        // last one. Empty values and the literal "null" are dropped, so they never overwrite a
        // suggestion.
        val sections = sections ?: return
        val values = sections.asSequence()
            .flatMap { it.entries }
            .associate { it.config.id to it.value }
            .filterValues { !it.isNullOrEmpty() && it != "null" }
        // Stored as a JSON string under one preference key, and read back as a string map by
        // fillPlaceholders.
        userPrefs().putValue("prefsKeyAutomationCache", JSONObject(values).toString())
    }

    /**
     * Every placeholder is reset to not edited. Each value comes from the first non-null of: the
     * MLS field, or cached input when there is no MLS result; brand kit content for that
     * placeholder id; the user profile asset or value; and, for LOGO sections, companyLogo.
     */
    fun fillPlaceholders(mlsResult: MlsResult? = null) {
        // Null when nothing has been cached yet, so the chain starts from brand kit content.
        val cachedValues = userPrefs().getString("prefsKeyAutomationCache", null)?.toObject<Map<String, String>>()
        sections?.forEach { section ->
            for (placeholder in section.entries) {
                placeholder.isEdited = false
                // An MLS refill clears thumbnails. A normal fill gives logo placeholders the
                // company logo thumb, which image and icon assets below may replace.
                if (mlsResult != null) placeholder.extra = null
                else if (section.type == TemplatePlaceholdersGroupType.LOGO) placeholder.extra = companyLogoThumb

                // Example: with a cached "title" of "Open House", that value wins over the brand
                // kit and profile. With an MLS result, the config's mlsKey field of the result
                // JSON is used instead.
                placeholder.value = (
                    if (mlsResult == null) cachedValues?.get(placeholder.config.id)
                    else placeholder.config.mlsKey?.let { mlsResult.getJson().optStringOrNull(it) }
                    )
                    ?: brandKitContext.brandKitContent?.firstOrNull { it.placeholder == placeholder.config.id }?.content
                    ?: placeholder.config.userDetailsKey?.let { key ->
                        when (val asset = Cache.userProfileAssets?.get(key)) {
                            is BrandKitText -> asset.defaultContent
                            is BrandKitImage -> {
                                placeholder.extra = asset.defaultThumbUrl.nonBlankOrNull()
                                asset.url
                            }
                            is BrandKitIcon -> {
                                placeholder.extra = asset.defaultThumbUrl.nonBlankOrNull()
                                asset.url
                            }
                            is BrandKitColor -> asset.getColorInt().toString()
                            else -> null
                        }
                            ?: Cache.userProfileValues?.get(key)?.singleOrNull()
                            ?: if (key == "profile_picture") defaultPrefs().stringValue("profile_picture").trim() else null
                    }
                    ?: if (section.type == TemplatePlaceholdersGroupType.LOGO) companyLogo else null
            }
        }
    }

    /** Loads what is missing from the cache; returns false if everything was available already. */
    fun fetchData(): Boolean {
        val type = getAutomationType()
        // Sections already cached for the same template, campaign or workspace id are reused
        // without a network call.
        if (sections == null) {
            sections = when (type) {
                AutomationType.TEMPLATE -> Cache.templateSections[templateId]
                AutomationType.COLLECTION -> Cache.campaignSections[campaignId]
                AutomationType.WORKSPACE -> Cache.workspaceSections[workspaceId]
            }
        }
        var joData: JSONObject? = null
        val hasSections = sections != null
        // A workspace needs no brand kit content. Profile assets are needed only when company
        // assets are in use.
        val hasBrandKit = type == AutomationType.WORKSPACE || brandKitContext.brandKitContent != null
        val hasProfileValues = Cache.userProfileValues != null
        val hasProfileAssets = Cache.userProfileAssets != null || !usesCompanyAssets()
        // When everything is present, it fills synchronously and returns false, so createPages
        // goes on to build pages now.
        if (hasSections && hasBrandKit && hasProfileValues && hasProfileAssets) {
            fillPlaceholders()
            return false
        }

        // Otherwise the buttons are hidden and the missing parts are loaded one after another on
        // the network dispatcher. The UI is updated only afterwards.
        setProgressVisibility(View.VISIBLE)
        buttonsLayout.visibility = View.INVISIBLE
        lifecycleScope.launch(NETWORK) {
            if (!hasBrandKit) repository.fetchBrandKitContent(brandKitContext)
            if (!hasProfileValues) userRepository.fetchProfileValues()
            if (!hasProfileAssets) repository.fetchProfileAssets()
            if (!hasSections) {
                joData = repository.fetchAutomationPlaceholders(type, templateId, campaignId, workspaceId, companyIdString)
            }
            withContext(UI) {
                // Sections that were already present skip parsing. When no placeholders can be
                // parsed, the activity finishes.
                val loaded = sections ?: parseSections(joData)
                if (loaded != null) setSections(loaded) else finish()
            }
        }
        return true
    }

    fun showReportMenu() {
        // The menu has one report item, so any click reports the current AI result.
        val popup = AnchoredPopupMenu(this, reportButton, Gravity.BOTTOM or Gravity.END)
        popup.setTitles(R.id.report to R.string.report_result)
        popup.inflate(R.menu.report)
        popup.setOnMenuItemClickListener {
            aiScreenHandler.report()
            true
        }
        popup.show()
    }

    override fun createPages() {
        // Returns early while fetchData loads asynchronously, because no sections exist yet.
        if (fetchData()) return
        if (searchType == null) searchType = currentCompany()?.mlsSearchTypes?.keys?.firstOrNull()
        val sections = sections ?: return
        // One page per section, keyed by its group type's screen, in list order.
        for (section in sections) addPage(section.type.screen)
        showPage(selectedPosition)
        if (searchLayout?.visibility == View.VISIBLE && searchText.isNullOrEmpty()) {
            // Focus is requested only after layout and a 100 ms delay. The conditions are checked
            // again, because the page or text may have changed in the meantime.
            searchField?.onLaidOut { field ->
                runDelayed(100L) {
                    if (searchLayout?.visibility == View.VISIBLE && searchText.isNullOrEmpty()) showKeyboard(field)
                }
            }
        }
    }

    /**
     * Stores the list under the id of the current automation type, so reopening the same
     * automation reuses it. It then prefills, hides loading, rebuilds pages and shows the buttons.
     */
    fun setSections(sections: List<TemplatePlaceholderGroup>, company: Company? = currentCompany()) {
        if (searchType == null) searchType = company?.mlsSearchTypes?.keys?.firstOrNull()
        this.sections = sections
        when (getAutomationType()) {
            AutomationType.TEMPLATE -> Cache.templateSections[templateId] = sections
            AutomationType.COLLECTION -> Cache.campaignSections[campaignId] = sections
            AutomationType.WORKSPACE -> Cache.workspaceSections[workspaceId] = sections
        }
        fillPlaceholders()
        setProgressVisibility(View.GONE)
        notifyDataSetChanged()
        buttonsLayout.visibility = View.VISIBLE
    }

    /**
     * There are four paths. In the background it only drops the progress. A workspace without its
     * company creates the company first. Paid media get licensed first. Otherwise the request is
     * sent.
     */
    fun submit(joParams: JSONObject, placeholdersWithDeferredLicensing: Set<TemplatePlaceholder>? = null) {
        if (!isForeground) {
            setProgressVisibility(View.GONE)
        } else if (getAutomationType() == AutomationType.WORKSPACE && workspaceCompanyId < 0L) {
            // The workspace company has to exist before its content can be created
            val joParamsCompany = newJsonObject()
                .put("customisation", true)
                .put("locale", userLocale() ?: "en")
                .put(
                    "publish_configuration",
                    JSONObject().put("company_id", workspaceId).put("language", "en").put("has_auto_publish_content", true)
                )
            // On success the new company id is stored and submit runs again, now past this branch.
            // On error the company params are reported as the failed request.
            lifecycleScope.launchCatching {
                val response = repository.updateCompany(workspaceId, joParamsCompany)
                if (response is NetworkResponse.Success) {
                    workspaceCompanyId = response.data.id
                    submit(joParams, placeholdersWithDeferredLicensing)
                }
                if (response is NetworkResponse.Error) {
                    onRequestFailed(
                        RequestResult(response.body, response.code),
                        joParams,
                        placeholdersWithDeferredLicensing,
                        joParamsCompany
                    )
                }
            }
        } else if (!placeholdersWithDeferredLicensing.isNullOrEmpty()) {
            // obtainLicenses calls submitWhenAllImagesAccessible again once every license
            // succeeds.
            obtainLicenses(placeholdersWithDeferredLicensing, joParams)
        } else {
            // A pending request is recorded under a fixed temporary id, with the workspace company
            // attached for workspaces, before the progress is shown.
            lifecycleScope.launch(BACKGROUND) { with(notificationManager) {
                val record = PendingDesignRequest("###TEMP###", getAutomationType())
                if (getAutomationType() == AutomationType.WORKSPACE) record.companyId = workspaceCompanyId
                TemplateAutomation.addOrUpdatePendingDesignRequest(record)
                val campaignOrCompanyName = toolbarTitle
                withContext(UI) {
                    setProgressVisibility(View.VISIBLE)
                    autoCreateInProgress = true
                }
                // The notification id is the id of the current type, and toInt keeps only its low
                // 32 bits.
                val notificationId = when (getAutomationType()) {
                    AutomationType.TEMPLATE -> templateId
                    AutomationType.COLLECTION -> campaignId
                    AutomationType.WORKSPACE -> workspaceCompanyId
                }.toInt()
                // The notification is posted on the "2.info" channel, which is created if missing,
                // and auto-cancels when tapped.
                val channelId = ensureChannel("2.info", str(R.string.system))
                val builder = NotificationCompat.Builder(this@TemplateAutomationActivity, channelId)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setColor(primaryColor())
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setContentText(campaignOrCompanyName)
                notify(notificationId, builder.withTitle(str(R.string.creating_new_content)).build())
                val manager = this
                // The request is sent from the socket's onOpen callback, so the progress messages
                // that follow can arrive over it.
                PendingDesignWsPinger.subscribe(this@TemplateAutomationActivity, onOpen = {
                    submitAutomation(joParams, manager, placeholdersWithDeferredLicensing.orEmpty())
                })
            } }
        }
    }

    /**
     * all() stops at the first placeholder whose licensing throws ApiException. Success rebuilds
     * the request from the current sections, and failure only hides progress.
     */
    fun obtainLicenses(placeholdersWithDeferredLicensing: Set<TemplatePlaceholder>, joParams: JSONObject) {
        lifecycleScope.launch(BACKGROUND) {
            val licensed = placeholdersWithDeferredLicensing.all { placeholder ->
                try {
                    ObtainLicensesPlaceholderBlock(placeholder, this@TemplateAutomationActivity).execute()
                    true
                } catch (e: ApiException) {
                    false
                }
            }
            withContext(UI) {
                val sections = sections
                if (licensed && sections != null) submitWhenAllImagesAccessible(sections)
                else setProgressVisibility(View.GONE)
            }
        }
    }

    /**
     * Two formats are read. With placeholders_configuration, groups come from the server and each
     * placeholder's config entry. Without it, the default groups are filled by group id or asset
     * type. A missing or empty placeholders object returns null, which closes the activity.
     */
    fun parseSections(joData: JSONObject?): List<TemplatePlaceholderGroup>? {
        val joPlaceholders = joData?.optJSONObject(PLACEHOLDERS)
        if (joPlaceholders == null || joPlaceholders.length() == 0) {
            logW("No placeholders available, finishing activity")
            return null
        }
        val joUserInputMappings = joData.optJSONObject(USER_INPUT_MAPPINGS)
        val joConfiguration = joData.optJSONObject(PLACEHOLDERS_CONFIGURATION)
        return if (joConfiguration != null) {
            val joGroups = joConfiguration.optJSONObject(GROUPS)
            // Mappings inside the configuration win over top-level mappings. With neither, an
            // empty object is used.
            val joMappings = joConfiguration.optJSONObject(USER_INPUT_MAPPINGS) ?: joUserInputMappings ?: newJsonObject()
            val joPlaceholdersConfiguration = joConfiguration.optJSONObject(PLACEHOLDERS)
            val placeholders = joPlaceholders.keys().asSequence().mapNotNull { key ->
                parseConfiguredPlaceholders(joPlaceholders, joPlaceholdersConfiguration, joMappings, key)
            }.flatten()
            TemplatePlaceholderGroup.groups(joGroups, placeholders)
                .filter { !(it.entries.isEmpty() && it.type.assetTypes.isNotEmpty()) }
        } else {
            // Each default group takes the placeholders whose group id maps to its type, falling
            // back to the asset type. They are ordered by config order, and empty groups are
            // removed.
            TemplatePlaceholderGroup.defaultGroups().map { section ->
                val grouped = joPlaceholders.keys().asSequence().mapNotNull { key ->
                    parsePlaceholders(joPlaceholders, joUserInputMappings, key)
                }.flatten().groupBy { placeholder ->
                    placeholder.config.groupId?.let { TemplatePlaceholdersGroupType.fromKey(it) }
                        ?: TemplatePlaceholdersGroupType.forAssetType(placeholder.config.assetType)
                }
                section.entries = TemplatePlaceholderGroup.sectionPlaceholders(
                    grouped[section.type]?.sortedBy { it.config.order } ?: emptyList()
                )
                section
            }.filter { it.entries.isNotEmpty() }
        }
    }

    /**
     * Keys with no known asset type return null, and mapNotNull drops them. Entries without "id"
     * are dropped. The array index is the default order.
     */
    private fun parseConfiguredPlaceholders(
        joPlaceholders: JSONObject,
        joPlaceholdersConfiguration: JSONObject?,
        joMappings: JSONObject,
        key: String
    ): List<TemplatePlaceholder>? {
        val array = joPlaceholders.optJSONArray(key)
        val type = TemplateAssetType.fromKey(key) ?: return null
        return array?.filterObjects { it.has("id") }?.mapIndexed { index, jo ->
            val id = jo.getString("id")
            val joConfig = joPlaceholdersConfiguration?.optJSONObject(id)
            val config = if (joConfig != null) {
                // Label precedence: the user_input name, then the mapping for the id, then the
                // config label, then the placeholder's own label.
                val label = joConfig.optJSONObject("user_input")?.optStringOrNull("name")
                    ?: joMappings.optStringOrNull(id)
                    ?: joConfig.optStringOrNull("label")
                    ?: jo.optStringOrNull("label")
                TemplatePlaceholderConfig(
                    id,
                    type,
                    label,
                    joConfig.optInt("order", index),
                    joConfig.optInt("max_length", -1).takeIf { it > -1 },
                    joConfig.optBoolean("keep_if_empty"),
                    joConfig.optStringOrNull("tooltip"),
                    joConfig.optStringOrNull("group"),
                    if (joConfig.optLong("mls") != 0L) null else joConfig.optStringOrNull("mls"),
                    jo.optStringOrNull("user_profile"),
                    jo.folders(type),
                    jo.optString("type") == "brand_asset"
                )
            } else {
                // Placeholders with no config entry keep their label, the index as order, and
                // defaults for the rest.
                TemplatePlaceholderConfig(
                    id,
                    type,
                    jo.optStringOrNull("label"),
                    index,
                    userDetailsKey = jo.optStringOrNull("user_profile"),
                    folders = jo.folders(type),
                    brandAssetsOnly = jo.optString("type") == "brand_asset"
                )
            }
            TemplatePlaceholder(config)
        }
    }

    /**
     * The format without configuration: the label comes from the user input mappings, otherwise
     * from the placeholder, and the order is the array index.
     */
    private fun parsePlaceholders(
        joPlaceholders: JSONObject,
        joUserInputMappings: JSONObject?,
        key: String
    ): List<TemplatePlaceholder>? {
        val array = joPlaceholders.optJSONArray(key)
        val type = TemplateAssetType.fromKey(key) ?: return null
        return array?.filterObjects { it.has("id") }?.mapIndexed { index, jo ->
            val id = jo.getString("id")
            val label = joUserInputMappings?.optStringOrNull(id) ?: jo.optStringOrNull("label")
            TemplatePlaceholder(
                TemplatePlaceholderConfig(
                    id,
                    type,
                    label,
                    index,
                    userDetailsKey = jo.optStringOrNull("user_profile"),
                    folders = jo.folders(type),
                    brandAssetsOnly = jo.optString("type") == "brand_asset"
                )
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result 9201 closes this screen whatever the result code. Color result 9103 must be
        // RESULT_OK with an "item" extra.
        if (requestCode == 9201) {
            finish()
        } else if (requestCode == 9103 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("item")) {
            val color = data.getIntExtra("item", -1)
            // A color of 0 is passed as null, meaning no color is chosen.
            aiScreenHandler.setColor(if (color == 0) null else color)
        }
    }

    /**
     * Everything that getAutomationType and the page overrides read is assigned before
     * super.onCreate. Saved state takes priority over the intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        autoCreateInProgress = savedInstanceState != null && savedInstanceState.getBoolean(AUTO_CREATE_IN_PROGRESS)
        projectId = savedInstanceState?.getString("argProjectId")
        folderId = savedInstanceState?.getLong("argFolderId", folderId) ?: folderId
        workspaceCompanyId = savedInstanceState?.getLong("argCompanyId", workspaceCompanyId) ?: workspaceCompanyId
        templateId = savedInstanceState?.getLong("argTemplateId") ?: intent.getLongExtra("argTemplateId", templateId)
        campaignId = savedInstanceState?.getLong("argCampaignId") ?: intent.getLongExtra("argCampaignId", campaignId)
        // An id of 0, which is also what a missing extra gives, becomes null, so companyIdString
        // falls back to the user's company.
        companyId = intent.getLongExtra("argCompanyId", 0L).takeIf { it != 0L }
        workspaceId = intent.getStringExtra("argOnboardingWorkspaceForCustomization") ?: workspaceId
        lastValidatedPageIndex = savedInstanceState?.getInt(LAST_VALIDATED_PAGE_INDEX) ?: -1
        seenWarning = savedInstanceState != null && savedInstanceState.getBoolean(SEEN_WARNING)
        triggeredAiLogo = savedInstanceState != null && savedInstanceState.getBoolean("argTriggeredAiLogo")
        searchText = savedInstanceState?.getString("text")
        searchType = savedInstanceState?.getString("argSearchType")
        mlsImages = savedInstanceState?.getObject("argMlsImages", object : TypeToken<List<MlsResult.ImageUrls>>() {})
        mlsResultId = savedInstanceState?.getString("argMlsResultId")
        mlsResultKey = savedInstanceState?.getString("argMlsResultKey")
        industry = intent.getStringExtra("argSelectedIndustry") ?: getString(R.string.other)
        companyLogo = intent?.getStringExtra("argCompanyLogo")?.nonBlankOrNull()
        companyLogoThumb = intent?.getStringExtra("argCompanyLogoThumb")?.nonBlankOrNull()
        super.onCreate(savedInstanceState)
        // Reading the lazy property creates the AI handler once the views exist.
        if (viewsCreated) aiScreenHandler

        // Without any workspace, campaign or template id there is nothing to automate.
        if (workspaceId.isEmpty() && campaignId < 0L && templateId < 0L) {
            finish()
            return
        }

        // The start is tracked only on first creation, not after recreation.
        if (savedInstanceState == null) {
            val id = when (getAutomationType()) {
                AutomationType.TEMPLATE -> templateId
                AutomationType.COLLECTION -> campaignId
                AutomationType.WORKSPACE -> workspaceId
            }.toString()
            val params = mutableMapOf("id" to id)
            if (getAutomationType() == AutomationType.WORKSPACE) {
                params["reason"] = intent.getStringExtra("argReason") ?: "Warm start"
            }
            Analytics.track("Started ${getAutomationName()} automation", params)
        }

        val switchablePager = pager as SwitchableViewPager
        // Makes canSwipe the gate for swipes in both directions.
        switchablePager.setSwipingDelegate(this)
        switchablePager.setAllowedSwipeDirection(SwipeDirection.BOTH)

        // The warning dialog returns the page to go to. An index past the last page finishes the
        // automation. Example: with 4 pages, index 4 calls finishAutomation.
        supportFragmentManager.setFragmentResultListener("TemplatePlaceholdersWarning_request", this) { _, bundle ->
            val index = bundle.getInt("TemplatePlaceholdersWarning_result_index")
            if (index != selectedPosition) {
                if (index < pages.size) pager.setCurrentItem(index, true)
                else finishAutomation()
            }
        }

        // Brings back the spinner for a creation that was running before recreation.
        if (autoCreateInProgress) setProgressVisibility(View.VISIBLE)
    }

    override fun onDestroy() {
        aiScreenHandler.onDestroy(this)
        super.onDestroy()
    }

    override fun onEventMainThread(event: Event) {
        super<Hilt_TemplateAutomationActivity>.onEventMainThread(event)
        handleSearchEvent(event)
        when (event.command) {
            "cmdAiGenerating" -> if (event.flow == mediaPickingFlow) setLogoVisible(false)

            "cmdAiImageRequested" -> if (event.number == hashCode()) {
                // Only requests sent by this activity, identified by its hashCode, start an AI
                // image. The key is tied to the current page.
                aiScreenHandler.requestImage(this, mediaPickingFlow, aiImageKey(), industry = industry)
            }

            "cmdSearchTypeSelected" -> if (event.number == pageFragments[selectedPosition].hashCode()) {
                searchType = event.text
                showPage(selectedPosition)
                if (event.bool == true) {
                    val text = searchField?.textOrNull ?: ""
                    Event(
                        "cmdNewSearchString",
                        text,
                        hashCode(),
                        item = pageFragments[selectedPosition]?.screen,
                        bool = true
                    ).send()
                }
            }

            "cmdAiLogoManualUpdate" -> if (event.number == hashCode()) {
                (event.item as? TemplatePlaceholder)?.let { aiScreenHandler.setLogo(it.value, it.extra) }
            }

            "cmdNewSearchString" -> {
                // A null item means the current page. Only the MLS screen stores the text, with
                // blank stored as null.
                if ((event.item ?: pages[selectedPosition]) == Screen.MLS) {
                    searchText = event.text?.nonBlankOrNull()
                }
                handleSearchEvent(event)
            }

            "cmdAiLogoHidden" -> if (event.number == hashCode()) aiScreenHandler.hide()

            "cmdAutomationSuccess" -> {
                // A status message records the project or folder that matches this automation. A
                // plain success event closes the activity when its id or text matches.
                val progress = event.item as? DesignStatusMessage
                if (progress != null) {
                    when (getAutomationType()) {
                        AutomationType.TEMPLATE -> if (progress.templateId == templateId) projectId = progress.projectId
                        AutomationType.COLLECTION -> if (progress.campaignId == campaignId) {
                            folderId = progress.folderId ?: folderId
                        }
                        AutomationType.WORKSPACE -> Unit
                    }
                } else if (event.id == folderId || event.text == projectId) {
                    snackbarRef?.get()?.dismiss()
                    finish()
                }
            }

            "cmdMlsResultSelected" -> if (event.number == pageFragments[selectedPosition].hashCode()) {
                // Refills every placeholder from the chosen result and clears the in-progress
                // flag.
                launchWithLoading(scope = lifecycleScope) {
                    val mlsResult = event.item as? MlsResult ?: return@launchWithLoading
                    mlsResultId = mlsResult.id
                    mlsResultKey = mlsResult.listKey
                    mlsImages = mlsResult.images
                    fillPlaceholders(mlsResult)
                    autoCreateInProgress = false
                    refreshCurrentSection()
                }
            }

            "cmdAutomationProgress" -> if (getAutomationType() == AutomationType.COLLECTION) {
                val progress = event.item as? DesignStatusMessage ?: return
                if (progress.campaignId == campaignId) folderId = progress.folderId ?: folderId
                val showMe = str(R.string.show_me)
                val snackbar = snackbarRef?.get()
                if (snackbar != null) {
                    if (!snackbar.isShown) return
                    val action = snackbar.view.findViewById<View?>(R.id.snackbar_action) as? TextView
                    if (action?.textOrNull == showMe) {
                        snackbar.view.setSnackbarProgress(event.number)
                        return
                    }
                }
                val creating = str(R.string.creating_new_content)
                val name = event.text ?: toolbarTitle ?: ""
                val message = "<b>$creating</b><br/>${formatStr(R.string.processing_s, name)}".fromHtml()
                // The snackbar is indefinite and carries an inflated progress bar. Its action
                // returns RESULT_OK and closes the screen.
                showSnackbar(
                    message ?: "",
                    Snackbar.LENGTH_INDEFINITE,
                    colorOf(R.color.gray_themed),
                    showMe,
                    { view ->
                        (view as? ViewGroup)?.let {
                            it.inflate(R.layout.snackbar_progress, true).setSnackbarProgress(event.number)
                        }
                    },
                    {
                        lifecycleScope.launch {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                )
            }

            "cmdAiGenerated" -> if (event.flow == mediaPickingFlow) setLogoVisible(true)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        // State 1 is ViewPager dragging. A left swipe runs advance only for validation and
        // warnings, because the pager moves by itself.
        if (state == 1 && (pager as SwitchableViewPager).isSwipedLeft) advance(fromButtonClick = false)
    }

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        updateForScreen(position, pages[position], pageFragments[position])
        showPage(position, true)
        // An empty search on a visible search layout gets the keyboard straight away when its page
        // is selected.
        if (searchLayout?.visibility == View.VISIBLE && searchText.isNullOrEmpty()) showKeyboard(searchField!!)
    }

    override fun onPause() {
        // The design socket subscription is held only while the screen is in the foreground.
        PendingDesignWsPinger.unsubscribe()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (searchLayout?.visibility == View.VISIBLE && searchText.isNullOrEmpty()) {
            searchField?.onLaidOut { field ->
                runDelayed(300L) {
                    if (searchLayout?.visibility == View.VISIBLE && searchText.isNullOrEmpty()) showKeyboard(field)
                }
            }
        }
        PendingDesignWsPinger.subscribe(this, true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The current inputs are also saved as suggestions whenever the state is saved.
        saveCache()
        outState.putBoolean(AUTO_CREATE_IN_PROGRESS, autoCreateInProgress)
        outState.putLong("argFolderId", folderId)
        outState.putLong("argCompanyId", workspaceCompanyId)
        outState.putString("argProjectId", projectId)
        outState.putLong("argCampaignId", campaignId)
        outState.putLong("argTemplateId", templateId)
        outState.putInt(LAST_VALIDATED_PAGE_INDEX, lastValidatedPageIndex)
        outState.putBoolean(SEEN_WARNING, seenWarning)
        outState.putBoolean("argTriggeredAiLogo", triggeredAiLogo)
        outState.putString("text", searchText)
        outState.putString("argSearchType", searchType)
        outState.putString("argMlsResultId", mlsResultId)
        outState.putString("argMlsResultKey", mlsResultKey)
        if (!companyLogo.isNullOrBlank()) outState.putString("argCompanyLogo", companyLogo)
        if (!companyLogoThumb.isNullOrBlank()) outState.putString("argCompanyLogoThumb", companyLogoThumb)
        mlsImages?.let {
            // The images are stored as Gson JSON with the same type token that onCreate reads
            // back.
            outState.putString("argMlsImages", gson.toJson(it, object : TypeToken<List<MlsResult.ImageUrls>>() {}.type))
        }
    }

    /**
     * Builds a map of asset type key to a map of placeholder id to value. Example: {"<text key>":
     * {"t1": "Hi"}, "<image key>": {"i1": url}}. Section entries are skipped. Paid media are set
     * aside with a null value, and a missing text value becomes an empty string.
     */
    fun submitWhenAllImagesAccessible(placeholderSections: List<TemplatePlaceholderGroup>) {
        val placeholdersWithDeferredLicensing = LinkedHashSet<TemplatePlaceholder>()
        val dimensions = LinkedHashMap<String, JSONObject>()
        val placeholdersMap = placeholderSections.asSequence()
            .flatMap { it.entries }
            .filter { it.config.assetType != TemplateAssetType.SECTION }
            .groupBy({ it.config.assetType.key }) { placeholder ->
                placeholder.config.id to if (placeholder.parseMedia()?.paid == true) {
                    placeholdersWithDeferredLicensing.add(placeholder)
                    null
                } else {
                    // Known original image sizes are sent as width and height under "dimensions",
                    // keyed by placeholder id.
                    placeholder.originalSize?.let { size ->
                        dimensions[placeholder.config.id] =
                            newJsonObject().put("width", size.width).put("height", size.height)
                    }
                    placeholder.value ?: if (placeholder.config.assetType == TemplateAssetType.TEXT) "" else null
                }
            }
            .mapValues { it.value.toMap() }

        // Any paid media first goes through submit with empty params, which leads to
        // obtainLicenses and then back here.
        if (placeholdersWithDeferredLicensing.isNotEmpty()) {
            submit(newJsonObject(), placeholdersWithDeferredLicensing)
            return
        }

        val joParams = newJsonObject()
        when (getAutomationType()) {
            AutomationType.TEMPLATE -> joParams.put("template", templateId).put("company_id", companyIdString)
            AutomationType.COLLECTION -> joParams.put("campaign", campaignId).put("company_id", companyIdString)
            // A workspace request names the company by its workspace id. Templates and collections
            // add company_id.
            AutomationType.WORKSPACE -> joParams.put("company", workspaceId)
        }
        val joPlaceholders = JSONObject(placeholdersMap)
        if (dimensions.isNotEmpty()) joPlaceholders.put("dimensions", JSONObject(dimensions as Map<*, *>))
        joParams.put("placeholders", joPlaceholders)
        joParams.put(
            "push_params",
            JSONObject().put("token", pushToken()).put("package_name", packageName).put("platform", "android")
        )
        // Metadata is sent only after an MLS result was chosen. The search term is also sent as a
        // tag.
        val externalReference = mlsResultKey
        if (externalReference != null) {
            val joMetadata = JSONObject()
            val searchKey = searchType
            val searchTerm = searchText
            if (searchKey != null || searchTerm != null) {
                val joSearchParams = JSONObject()
                if (searchKey != null) joSearchParams.put("search_key", searchKey)
                if (searchTerm != null) {
                    joSearchParams.put("search_term", searchTerm)
                    joMetadata.put("tags", JSONArray().put(searchTerm))
                }
                joMetadata.put("search_params", joSearchParams)
            }
            joMetadata.put("external_reference", externalReference)
            joParams.put("metadata", joMetadata)
        }
        // Saves the inputs as suggestions before the request is sent.
        saveCache()

        val imageUrls = ArrayList<String>()
        // Only image and logo values are pinged. Null values are left out.
        for (values in listOf(placeholdersMap[TemplateAssetType.IMAGE.key], placeholdersMap[TemplateAssetType.LOGO.key])) {
            values?.values?.filterNotNullTo(imageUrls)
        }
        logD("Automation POST body $joParams")
        if (imageUrls.isEmpty()) {
            submit(joParams)
        } else {
            // Only submit once every uploaded image can be fetched
            var remaining = imageUrls.size
            var failed = false
            // Each URL is pinged until it can be fetched. The shared counter is decremented under
            // a lock, so exactly one callback sees zero and submits. Example: with 3 URLs, the
            // third callback to arrive sends the request.
            for (url in imageUrls) {
                pingUntilAvailable(
                    url,
                    this,
                    onUnavailable = { logW("Image not accessible yet") },
                    onAvailable = {
                        if (!failed) {
                            val left = synchronized(imageUrls) { --remaining }
                            if (left <= 0) submit(joParams)
                        }
                    }
                )
            }
        }
    }

    override fun refresh() {
        // Hides the refresh button and loads what is missing before the base refresh.
        findViewById<View?>(R.id.bRefresh)?.visibility = View.GONE
        fetchData()
        super.refresh()
    }

    fun submitWhenAllImagesResized() {
        // Three cases: with nothing pending it goes straight on; if any pending item has no value
        // yet, the user is asked to wait; otherwise every pending image is resized.
        val sections = this.sections ?: return
        var failed = false
        val itemsPendingResize = sections.asSequence()
            .flatMap { it.entries }
            .filter { it.pendingResize }
            .toSet()
        var remaining = itemsPendingResize.size
        if (itemsPendingResize.isEmpty()) {
            submitWhenAllImagesAccessible(sections)
        } else if (itemsPendingResize.any { it.value == null }) {
            setProgressVisibility(View.GONE)
            showSnackbarFromRes(
                R.string.please_wait_for_the_image_to_finish_uploading,
                color = colorOf(R.color.gray_themed)
            )
        } else {
            for (placeholder in itemsPendingResize) {
                // The first failure sets failed, and later callbacks do nothing. A null result
                // shows a generic error. Otherwise the account status is checked first, and the
                // failure is reported as a resize failure with null params.
                placeholder.resizeImage(this, callback = { success: Boolean, result: RequestResult<*>? ->
                    val left = synchronized(sections) { --remaining }
                    if (!failed) {
                        if (!success) {
                            failed = true
                            if (result == null) {
                                setProgressVisibility(View.GONE)
                                showErrorToast()
                            } else {
                                checkAccountStatus { handled ->
                                    if (handled) setProgressVisibility(View.GONE)
                                    else onRequestFailed(result, null, null)
                                }
                            }
                        } else if (left <= 0) {
                            // Runs only when the last resize succeeds and none has failed.
                            submitWhenAllImagesAccessible(sections)
                        }
                    }
                })
            }
        }
    }

    private fun finishAutomation() {
        // Does nothing while busy, so a repeated finish does not submit twice.
        if (!isIdle()) return
        automationStarted = true
        setProgressVisibility(View.VISIBLE)
        val type = getAutomationType()
        val id = when (type) {
            AutomationType.TEMPLATE -> templateId
            AutomationType.COLLECTION -> campaignId
            AutomationType.WORKSPACE -> workspaceId
        }.toString()
        val params = mutableMapOf("id" to id)
        if (type == AutomationType.WORKSPACE) {
            // The workspace reason comes from the intent, with "Warm start" as the default, the
            // same as the start event.
            params["reason"] = intent.getStringExtra("argReason") ?: "Warm start"
        }
        Analytics.track("Finished ${getAutomationName()} automation", params)
        // OneSignal.promptForPushNotifications() runs between the analytics event and the resize step.
        OneSignal.promptForPushNotifications()
        submitWhenAllImagesResized()
    }

    override fun getHintStringId(position: Int, screen: ScreenType): Int {
        val type = searchType
        // The MLS page uses the search type's label, taking the text before ':' with the dots
        // removed, as a string resource name. Example: "a.b:x" gives "ab". Any missing piece falls
        // back to the base hint.
        return if (screen == TemplatePlaceholdersGroupType.MLS.screen && type != null) {
            try {
                currentCompany()!!.mlsSearchTypes!![type]!!.substringBefore(':').replace(".", "").resourceId("string")
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                super.getHintStringId(position, screen)
            }
        } else super.getHintStringId(position, screen)
    }

    fun updateCurrentSection(section: TemplatePlaceholderGroup? = sections?.getOrNull(selectedPosition)) {
        // The FAB tag records which icon is shown, so the drawable changes only when the AI state
        // flips.
        val showsMagicWand = progressFab.tag == true
        val logoAiIsStartable =
            aiScreenHandler.isAvailable() && !aiScreenHandler.isLoading() && !aiScreenHandler.isShowingResults()
        if (logoAiIsStartable != showsMagicWand) {
            progressFab.tag = logoAiIsStartable
            progressFab.setImageDrawable(
                drawableOf(if (logoAiIsStartable) R.drawable.ic_magic_wand_24dp else R.drawable.ic_next_24dp)
            )
        }
        if (section != null) {
            // A logo page without a company logo shows either the AI result, with a report button,
            // or a prompt to create or upload a logo.
            if (section.type == TemplatePlaceholdersGroupType.LOGO && shouldShowLogo()) {
                if (aiScreenHandler.isAvailable() && !aiScreenHandler.isLoading() && aiScreenHandler.isShowingResults()) {
                    reportButton.setOnClickListener { showReportMenu() }
                    pageTitle.setTextOrGone(R.string.ai_logo)
                    pageDetail.setTextOrGone(R.string.result)
                    setLogoVisible(aiScreenHandler.logo != null)
                } else {
                    pageTitle.text = section.title
                    pageDetail.setTextOrGone(R.string.create_logo_with_magic_ai_or_upload)
                    setLogoVisible(false)
                }
            } else {
                pageTitle.text = section.title
                pageDetail.text = section.subtitle
                setLogoVisible(false)
            }
        }
    }

    override fun onPageFragmentBound(position: Int, page: ScreenType, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)
        pageFragment.setPagePosition(position)
        val args = pageFragment.argsOrNew()
        // Each page gets the ids and its group type in its arguments. Pages with entries receive
        // the MLS images, and empty pages receive the search type and query.
        sections?.get(position)?.let { section ->
            args.putInt("argElementType", section.type.ordinal)
            args.putLong("argCampaignId", campaignId)
            args.putLong("argTemplateId", templateId)
            args.putString("argOnboardingWorkspaceForCustomization", workspaceId)
            args.putString("argMlsResultId", mlsResultId)
            if (section.type == TemplatePlaceholdersGroupType.LOGO) {
                args.putString("argCompanyLogo", companyLogo)
                args.putString("argCompanyLogoThumb", companyLogoThumb)
            }
            if (section.entries.isNotEmpty()) {
                mlsImages?.let {
                    args.putString("argMlsImages", gson.toJson(it, object : TypeToken<List<MlsResult.ImageUrls>>() {}.type))
                }
            } else {
                args.putString("argSearchType", searchType)
                pageFragment.setSearchQuery(searchText)
            }
        }
    }

    /**
     * A progress of 0 makes the bar indeterminate, and any other value shows it directly.
     */
    fun View.setSnackbarProgress(progress: Int) {
        (findViewById<View?>(R.id.progressBar) as? ProgressBar)?.let {
            it.progress = progress
            it.isIndeterminate = progress == 0
        }
    }

    /** Identifies the AI image request of the current page. */
    fun aiImageKey(): String =
        "${Screen.TEMPLATE_PLACEHOLDER_FILLER.screenKey}_${campaignId}_${templateId}_${workspaceId}_$selectedPosition"

    fun setLogoVisible(visible: Boolean) {
        // The logo layout, with the title aligned to the logo and the report button visible,
        // applies only while AI results are shown.
        val show = visible && aiScreenHandler.isAvailable() && aiScreenHandler.isShowingResults()
        (pageTitle.layoutParams as? RelativeLayout.LayoutParams)?.let {
            if (show) it.alignWithLogo() else it.clearLogoAlignment()
        }
        reportButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Keys used in the saved state and in the placeholder JSON.
     */
    companion object {
        const val AUTO_CREATE_IN_PROGRESS = "AUTO_CREATE_IN_PROGRESS"
        const val PLACEHOLDERS = "placeholders"
        const val PLACEHOLDERS_CONFIGURATION = "placeholders_configuration"
        const val GROUPS = "groups"
        const val USER_INPUT_MAPPINGS = "user_input_mappings"
        const val LAST_VALIDATED_PAGE_INDEX = "last_validated_page_index"
        const val SEEN_WARNING = "seen_warning"

        /**
         * Maps each folder's asset type to the brand kit type name. SECTION has none and gets an
         * empty string. It returns null when there is no "folders" array.
         */
        fun JSONObject.folders(assetType: TemplateAssetType): List<BrandKitFolder>? =
            optJSONArray("folders")?.let { array ->
                val folders = ArrayList<BrandKitFolder>()
                array.mapObjectsTo(folders) { jo ->
                    BrandKitFolder().apply {
                        id = jo.optLong("id")
                        dataId = jo.optLong("data_id")
                        label = jo.optStringOrNull("label")
                        type = when (assetType) {
                            TemplateAssetType.TEXT -> BrandKitAssetType.TEXT
                            TemplateAssetType.IMAGE -> BrandKitAssetType.IMAGE
                            TemplateAssetType.COLOR -> BrandKitAssetType.COLOR
                            TemplateAssetType.LOGO -> BrandKitAssetType.LOGO
                            TemplateAssetType.ICON -> BrandKitAssetType.ICON
                            TemplateAssetType.SECTION -> null
                        }?.toString() ?: ""
                    }
                }
                folders
            }
    }
}
