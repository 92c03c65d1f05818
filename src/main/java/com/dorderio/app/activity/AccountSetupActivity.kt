/*
 * Hosts a paged setup flow for personal, business, PDF and digital card users. On a fresh start it
 * picks the first screen from intent extras, and when a color is preselected it also pushes a logo
 * creator or digital card screen. Each back stack change rebuilds the headers, buttons and toolbar
 * from the current screen's paging state. Buttons move the flow forward by posting a delayed
 * "cmdSubmit" bus event carrying the activity's hash code, and incoming bus events matching that
 * code toggle the next button or drive the AI logo wizard. Color picker and wallet results come
 * back through onActivityResult, and three flags survive recreation through the saved state
 * bundle.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.feature.imageAi.AiScreenHandler
import com.dorderio.app.feature.imageAi.AiScreenHost
import com.dorderio.app.fragments.tour.AccountSetupBase
import com.dorderio.app.model.BusEvent
import com.dorderio.app.sendCommand
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.currentUserName
import com.dorderio.app.utilities.hasCompletedOnboarding
import com.dorderio.app.utilities.isBusinessAccount
import com.dorderio.app.utilities.isPdfApp
import com.dorderio.app.utilities.isWalletAvailable
import com.dorderio.app.utilities.lastWalletError
import com.dorderio.app.utilities.refreshCompanyData
import com.dorderio.app.utilities.showOnboardingFollowUp
import com.dorderio.app.utilities.showSupportDialog
import com.dorderio.app.utilities.truncatedForReport
import com.dorderio.app.utilities.walletErrorTrace
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewMode
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.app.viewmodel.qrcode.addToWallet
import com.dorderio.app.viewmodel.qrcode.addToWalletFallback
import com.dorderio.app.widget.progressFab.ProgressFab
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.accentBackgroundColor
import com.dorderio.core.base.drawable
import com.dorderio.core.base.inLight
import com.dorderio.core.base.pageBackgroundColor
import com.dorderio.core.base.stringOf
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addArguments
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.bind
import com.dorderio.core.util.bindOptional
import com.dorderio.core.util.forActivity
import com.dorderio.core.util.log
import com.dorderio.core.util.logError
import com.dorderio.core.util.normalized
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.setBottomSpacing
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.stackTraceText
import com.dorderio.core.util.toast
import com.google.android.gms.common.api.ApiException
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import app.ui.ItemPopupMenu

@AndroidEntryPoint
class AccountSetupActivity : Hilt_AccountSetupActivity(), AccountSetupBase, AiScreenHost {
    /**
     * Read from the intent in onCreate. While true, isBusinessFlow returns false, so this flag
     * must be set before any business check runs.
     */
    var digitalCardFlow = false
    /**
     * True when the welcome screen is skipped, when restored from saved state, or after the
     * welcome bus event. finish shows the onboarding follow-up only while it is false.
     */
    var welcomeReacted = false
    /**
     * Set by the "cmdFinishedBusinessOnboarding" event. If it is still false when a business flow
     * finishes, "cmdShowcaseBusiness" is sent.
     */
    var businessOnboardingFinished = false
    /**
     * Limits the "Try AI logo" analytics event to once per flow, including across recreation,
     * because it is saved and restored.
     */
    var aiLogoTriggered = false
    /**
     * Tracks whether the last AI event for this picking flow was "generated" rather than
     * "generating". menuResId uses it to decide whether to offer the report menu.
     */
    var aiGenerated = false

    override var showSetup: Boolean = true

    override val mediaPickingFlow = MediaPickingFlow.AUTOMATION_AI_LOGO
    private val logoScreenName: String = Screen.LOGO_CREATOR.name
    /**
     * Lets an internal wallet error (result code 3) retry addToWallet once. A second internal
     * error shows the error dialog instead.
     */
    private var walletInternalError = false

    private val titleView by bindOptional<TextView>(R.id.tvTitle)
    val subtitleView by bindOptional<TextView>(R.id.tvSubtitle)
    private val messageView by bindOptional<TextView>(R.id.tvMessage)
    private val nextButton by bind<TextView>(R.id.bNext)
    private val backButton by bindOptional<View>(R.id.bBack)
    private val skipButton by bindOptional<View>(R.id.bSkip)
    val addToWalletButton by bind<View>(R.id.bAddToGoogleWallet)
    private val progressFab by bindOptional<ProgressFab>(R.id.progressFab)
    val logoAiScroll by bindOptional<View>(R.id.svLogoAi)
    val logoAiComposeView by bindOptional<ComposeView>(R.id.cvLogoAi)
    /**
     * Created on first access. With the compose view present it attaches a handler that stays
     * hidden on start; without the view it uses a detached handler.
     */
    val aiScreenHandler: AiScreenHandler by lazy {
        logoAiComposeView?.let {
            AiScreenHandler.getOrCreate(this, this, it, showOnStart = false)
        } ?: AiScreenHandler.createDetached()
    }
    val container by bind<View>(R.id.container)
    val entryFlowHeader by bindOptional<View>(R.id.rlEntryFlowHeader)
    val digitalCardHeader by bindOptional<View>(R.id.llDigitalCardHeader)
    val aiLogoHeader by bindOptional<View>(R.id.llAiLogoHeader)
    private val buttonsLayout by bindOptional<View>(R.id.llButtons)

    private val qrViewModel: QrViewModel by viewModels()

    override val fragment: Fragment? get() = null

    /**
     * Mirrors the next button's enabled state so it can be saved and restored. The button itself
     * is not read back.
     */
    private var nextEnabled = false
    private var skipWelcome = false

    /**
     * The welcome screen counts as showing only while the back stack is empty and the welcome is
     * not skipped. For example, one pushed fragment makes it false and enables the up arrow.
     */
    private fun updateViews() {
        val isOnWelcomeScreen = supportFragmentManager.backStackEntryCount == 0 && !skipWelcome

        // Per-screen layout changes apply only to the digital card and business flows. Other flows
        // keep the layout's defaults apart from the up arrow and the bottom spacing.
        if (digitalCardFlow || isBusinessFlow()) {
            val pagingState = currentScreen?.pagingState

            entryFlowHeader?.isVisible = isOnWelcomeScreen && !digitalCardFlow

            digitalCardHeader?.isVisible = pagingState == Screen.BUSINESS_CARD_INTRO || pagingState == Screen.DIGITAL_CARD
            aiLogoHeader?.isVisible = pagingState == Screen.LOGO_CREATOR
            // The intro screens get their own labels, and every other screen shows "continue".
            nextButton.setTextRes(
                when (pagingState) {
                    Screen.BUSINESS_ONBOARDING_INTRO -> R.string.get_started
                    Screen.BUSINESS_CARD_INTRO -> R.string.customize
                    else -> R.string.action_continue
                }
            )
            // The collapsing title shows on the welcome screen (outside the digital card flow), on
            // the card intro, on the logo creator and on the digital card.
            collapsingToolbar?.isTitleEnabled =
                isOnWelcomeScreen && !digitalCardFlow ||
                pagingState == Screen.BUSINESS_CARD_INTRO ||
                pagingState == Screen.LOGO_CREATOR ||
                pagingState == Screen.DIGITAL_CARD
            // On the logo creator the next button gives way to the progress fab, back and skip. On
            // the digital card it gives way to the wallet button.
            nextButton.isVisible = pagingState != Screen.LOGO_CREATOR && pagingState != Screen.DIGITAL_CARD
            backButton?.isVisible = pagingState == Screen.LOGO_CREATOR
            // Skip stays hidden on the logo creator while the AI logo view is hidden.
            skipButton?.isVisible = pagingState == Screen.LOGO_CREATOR && !aiScreenHandler.aiLogoHidden
            progressFab?.isVisible = pagingState == Screen.LOGO_CREATOR
            addToWalletButton.isVisible = pagingState == Screen.DIGITAL_CARD

            container.isVisible = pagingState != Screen.LOGO_CREATOR

            // Only the light theme recolors the button bar: accent behind the digital card, page
            // background elsewhere.
            if (inLight())
                buttonsLayout?.setBackgroundColor(if (pagingState == Screen.DIGITAL_CARD) accentBackgroundColor() else pageBackgroundColor())
        }

        // The up arrow appears only after leaving the welcome screen, and never in the PDF app or
        // the digital card flow.
        if (!isPdfApp() && !digitalCardFlow)
            supportActionBar?.setDisplayHomeAsUpEnabled(!isOnWelcomeScreen)

        if (coordinatorLayout != null) {
            bottomInsetHandled = true
            // Keep the content clear of the floating buttons bar
            buttonsLayout?.onLaidOut {
                // Runs after the bar is laid out, so its measured height is known. Both the
                // container and the AI logo compose view's parent get that spacing.
                container.setBottomSpacing(height)
                (logoAiComposeView?.parent as? View)?.setBottomSpacing(height)
            }
        }
    }

    /**
     * The fab's tag caches the icon last chosen (null counts as false), so the drawable is swapped
     * only when the wand/next decision changes.
     */
    fun updateFabIcon() {
        val aiActionForMagic = aiScreenHandler.isAiWizardAction && !aiScreenHandler.isGenerating && !aiScreenHandler.aiLogoHidden
        if (aiActionForMagic != (progressFab?.tag == true)) {
            progressFab?.tag = aiActionForMagic
            progressFab?.setImageDrawable(
                drawable(
                    if (aiActionForMagic) R.drawable.ic_magic_wand_24dp else R.drawable.ic_next_24dp
                )
            )
        }
    }

    /**
     * The explicit super<AccountSetupBase> selects that supertype's implementation for this
     * member.
     */
    override fun openFragment(f: ScreenFragment, addToBackStack: Boolean) =
        super<AccountSetupBase>.openFragment(f, addToBackStack)

    override val layoutResId: Int get() = R.layout.activity_account_setup

    override fun showDialog(screen: DialogScreen, addToBackStack: Boolean) = super<AccountSetupBase>.showDialog(screen, addToBackStack)

    /**
     * The report menu appears only once a result was generated, the wizard action is active and
     * the logo view is hidden. Otherwise 0 is returned.
     */
    override val menuResId: Int
        get() = if (aiGenerated && aiScreenHandler.isAiWizardAction && aiScreenHandler.aiLogoHidden) R.menu.report else 0

    /**
     * The digital card flow always wins over the base class's business check.
     */
    override fun isBusinessFlow(): Boolean = !digitalCardFlow && super<AccountSetupBase>.isBusinessFlow()

    /**
     * When the logo view is shown, the generated flag and the menu reset, and skip follows the
     * wizard action. When it is hidden, skip becomes invisible but keeps its space.
     */
    override fun onAiLogoStateChanged() {
        if (!aiScreenHandler.aiLogoHidden) {
            aiGenerated = false
            invalidateOptionsMenu()
            skipButton?.isVisible = aiScreenHandler.isAiWizardAction
        } else {
            skipButton?.isInvisible = true
        }

        updateFabIcon()
    }

    override val reason: String
        get() = super<AccountSetupBase>.reason

    /**
     * Fills the welcome texts and wires the buttons. Next and skip both post the same "cmdSubmit"
     * event carrying this activity's hash code.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        titleView?.text = when {
            isBusinessFlow() -> stringOf(R.string.welcome_to_s, SupportContact.name)
            else -> stringOf(R.string.welcome_s, currentUserName())
        }

        subtitleView?.text = stringOf(R.string.what_would_you_like_to_use_s_for_q, SupportContact.name)

        if (!isBusinessFlow())
            messageView?.text = stringOf(R.string.customize_s_to_your_needs_by_answering_a_few_questions, SupportContact.name)

        nextButton.setOnClickListener {
            BusEvent("cmdSubmit", hashCode()).postDelayed()
        }

        progressFab?.setImageDrawable(drawable(R.drawable.ic_magic_wand_24dp))
        // While the AI wizard action is available, idle and visible, the fab reruns the wizard.
        // Otherwise it acts like next.
        progressFab?.setOnClickListener {
            if (aiScreenHandler.isAiWizardAction && !aiScreenHandler.isGenerating && !aiScreenHandler.aiLogoHidden) {
                if (!aiLogoTriggered) {
                    aiLogoTriggered = true
                    // In the digital card flow the reason loses its "Digital card from " prefix,
                    // so a reason of "Digital card from menu" logs "menu".
                    Analytics.logEvent("Try AI logo", mapOf("from" to if (digitalCardFlow) reason.removePrefix("Digital card from ") else "SMB_digital_card"))
                }

                aiScreenHandler.reRunAiWizard()
            } else {
                BusEvent("cmdSubmit", hashCode()).postDelayed()
            }
        }

        skipButton?.setOnClickListener {
            BusEvent("cmdSubmit", hashCode()).postDelayed()
        }

        backButton?.setOnClickListener { goBack() }

        addToWalletButton.setOnClickListener {
            qrViewModel.addToWallet(this, reason)
        }
        findViewById<View>(R.id.ivAddToGoogleWallet).contentDescription = stringOf(R.string.add_to_s, "Google Wallet")
    }

    override val setupActivity: ToolbarActivity
        get() = this

    /**
     * Opens the color picker with request code 9103, and the chosen color returns through
     * onActivityResult.
     */
    override fun onColorSelected(selectedColor: Int?) {
        startActivityForResult(forActivity<ColorPickerActivity>(
            "argShowBrandKitAndAddToRecent" to true,
            "item" to selectedColor
        ), 9103)
    }

    override val toolbarMode: ContainerActivity.ToolbarMode
        get() = ContainerActivity.ToolbarMode.TRANSPARENT_TOOLBAR

    override fun labelFor(index: Int): String =
        super<AccountSetupBase>.labelFor(index)

    override fun onSetupComplete() {

    }

    /**
     * onDismiss runs before the business follow-ups, and super.finish runs last.
     */
    override fun finish() {
        onDismiss()

        if (isBusinessFlow()) {
            if (!welcomeReacted && !hasCompletedOnboarding())
                showOnboardingFollowUp(reason)

            if (!businessOnboardingFinished)
                sendCommand("cmdShowcaseBusiness")
        }

        super.finish()
    }

    override fun onGenerate() { }

    /**
     * The AI handler gets the back press first, then the base class. If neither consumes it, a
     * business card on the digital card screen whose company is null, has no logo, or shares its
     * parent's logo goes to the logo creator and the press is consumed. Otherwise false is
     * returned. The app bar is expanded in both cases.
     */
    override fun handleBackPressed(): Boolean =
        if (!aiScreenHandler.onBackPressed() && !super.handleBackPressed()) {
            var toBusinessCard = false

            if ((currentScreen?.pagingState == Screen.DIGITAL_CARD) && qrViewModel.uiState.value.baseMode == QrViewMode.BusinessCard) {
                val company = currentCompany()
                // A company without a logo of its own goes to the logo creator first
                if (company == null || company.isLogoMissing() || company.logo == company.parentCompany()?.logo) {
                    openScreen(Screen.LOGO_CREATOR)
                    toBusinessCard = true
                }
            }

            setAppBarExpanded(true)
            toBusinessCard
        } else {
            true
        }

    /**
     * 9103 is the color picker, 1000 the wallet save, and 1122 is forwarded to the current screen
     * only when not OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            9103 -> {
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("item")) {
                    val color = data.getIntExtra("item", -1)
                    // A returned color of 0 becomes null for the handler.
                    aiScreenHandler.applyBrandingColor(if (color == 0) null else color)
                }
            }
            1000 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        Analytics.logEvent("Added to wallet", mapOf("reason" to reason))
                        toast(R.string.finished)

                        // A successful save moves the flow forward only in the business flow or
                        // when the activity was started with a preselected color.
                        if (isBusinessFlow() || intent.hasExtra("argSelectedColor"))
                            BusEvent("cmdSubmit", hashCode()).postDelayed()
                    }
                    Activity.RESULT_CANCELED -> {
                        Analytics.logEvent("Add to wallet cancelled", mapOf("reason" to reason))
                    }
                    // Codes 1, 2 and 3 are wallet-specific outcomes: 1 takes the fallback path, 2
                    // shows the API message, and 3 is an internal error.
                    1 -> {
                        qrViewModel.addToWalletFallback(this, reason)
                    }
                    2 -> {
                        showError(data?.getStringExtra("extra_api_error_message"))
                    }
                    3 -> {
                        lifecycleScope.launch {
                            // Only an explicit false from the availability check triggers the
                            // fallback; a null result continues to the checks below.
                            if (isWalletAvailable(this@AccountSetupActivity, qrViewModel.payClient) == false) {
                                qrViewModel.addToWalletFallback(this@AccountSetupActivity, reason)
                            } else {
                                // Business cards read the logo field, and other modes read the
                                // logo-or-photo field.
                                val asset = qrViewModel.uiState.value.fieldStates[
                                    if (qrViewModel.uiState.value.baseMode == QrViewMode.BusinessCard) QrViewField.AddLogo
                                    else QrViewField.AddLogoOrPhoto
                                ]

                                if (asset?.value?.endsWith(".svg", true) == true) {
                                    showError("INTERNAL_ERROR - SVG not supported")
                                } else {
                                    if (walletInternalError) {
                                        // On the repeated error, a status code from an
                                        // ApiException is appended; for example, status 8 gives
                                        // "INTERNAL_ERROR_8". Other errors give plain
                                        // "INTERNAL_ERROR".
                                        showError("INTERNAL_ERROR${(lastWalletError() as? ApiException)?.let { e -> "_${e.statusCode}" }.orEmpty()}")
                                    } else {
                                        log("Google Wallet internal error")
                                        walletInternalError = true

                                        // The retry passes a null reason.
                                        qrViewModel.addToWallet(this@AccountSetupActivity, null)
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        showError("unknown result code $resultCode")
                    }
                }
            }
            1122 -> {
                if (resultCode != Activity.RESULT_OK)
                    currentScreen?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        updateViews()
    }

    /**
     * The lazy AI handler is forced into existence here when content is already created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        aiLogoTriggered = savedInstanceState?.getBoolean("argTriggeredAiLogo") == true

        if (contentCreated)
            aiScreenHandler

        // Must be read before the isBusinessFlow calls below, because that override depends on it.
        digitalCardFlow = intent.getBooleanExtra("argDigitalCardFlow", false)

        // Skip welcome by default for create-workspace flow
        val createWorkspaceFlow = isBusinessFlow() && intent.getBooleanExtra("argCreateWorkspaceFlow", false)
        // The skip extra defaults to the create-workspace value. For example, a create-workspace
        // intent without the skip extra skips the welcome, and outside the business flow skipping
        // never happens.
        skipWelcome = isBusinessFlow() && intent.getBooleanExtra("argSkipWelcome", createWorkspaceFlow)
        welcomeReacted = skipWelcome || savedInstanceState?.getBoolean("cmdReactedToOnboardingWelcome") == true

        // On a fresh start this is false, so next stays disabled until a "cmdSetNextEnabled" event
        // for this activity arrives.
        nextEnabled = savedInstanceState?.getBoolean("cmdSetNextEnabled") == true
        nextButton.isEnabled = nextEnabled

        if (savedInstanceState == null && digitalCardFlow) {
            // A fresh digital card flow resets the QR model to business or personal card mode and
            // applies any preselected color.
            qrViewModel.resetPartial(if (isBusinessAccount()) QrViewMode.BusinessCard else QrViewMode.PersonalCard)

            if (intent.hasExtra("argSelectedColor"))
                qrViewModel.onColorSelected(intent.getIntExtra("argSelectedColor", -1))
        }

        if (savedInstanceState == null) {
            // Cases are checked in order, so the digital card flow beats the PDF app, and
            // create-workspace beats a plain skip.
            val screen = when {
                digitalCardFlow -> Screen.BUSINESS_CARD_INTRO
                isPdfApp() -> Screen.SETUP_PDF_TOOLS
                createWorkspaceFlow -> Screen.BUSINESS_ONBOARDING_INTRO
                skipWelcome -> Screen.BUSINESS_ONBOARDING_EMPLOYEES
                isBusinessFlow() -> {
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    collapsingToolbar?.isTitleEnabled = true
                    Screen.ONBOARDING_WELCOME
                }
                else -> {
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    Screen.SETUP_USER_TYPE
                }
            }

            showFragment(screen.create().apply {
                if (digitalCardFlow)
                    addArguments(Pair("argDigitalCardFlow", true))
            })
        }

        // A preselected color pushes a second screen on the back stack without a transition. A
        // company with no logo of its own goes to the logo creator, while a null company goes
        // straight to the digital card.
        if (savedInstanceState == null && digitalCardFlow && intent.hasExtra("argSelectedColor")) {
            val company = currentCompany()
            val screen =
                if (company != null && (company.isLogoMissing() || company.logo == company.parentCompany()?.logo))
                    Screen.LOGO_CREATOR
                else
                    Screen.DIGITAL_CARD

            pushFragment(screen.create().apply {
                addArguments(Pair("argDigitalCardFlow", true))
            }, transition = null, addToBackStack = true)
        }

        updateViews()

        if (isBusinessFlow()) setTitle(R.string.back) else title = null

        // Company data is refreshed in the background only on a fresh business or digital card
        // start.
        if (savedInstanceState == null && (isBusinessFlow() || digitalCardFlow))
            lifecycleScope.launch(backgroundDispatcher) { refreshCompanyData() }
    }

    override fun onDestroy() {
        // The handler is released before the activity's own teardown.
        aiScreenHandler.onDestroy(this)

        super.onDestroy()
    }

    override fun onDismiss() {
        super<AccountSetupBase>.onDismiss()
    }

    /**
     * Next-enabled events match on id and the AI logo events match on number, both against this
     * activity's hash code. Generating/generated events match on picking flow instead, and color
     * and onboarding events are not filtered.
     */
    override fun onEventMainThread(event: BusEvent) {
        when (event.key) {
            "cmdReactedToOnboardingWelcome" -> {
                welcomeReacted = true
            }
            "cmdSetNextEnabled" -> {
                if (event.id == hashCode()) {
                    val enabled = event.value == true
                    nextButton.isEnabled = enabled
                    nextEnabled = enabled
                }
            }
            "cmdFinishedBusinessOnboarding" -> {
                businessOnboardingFinished = true
            }
            "cmdAiImageRequested" -> {
                if (event.number == hashCode()) {
                    logoAiScroll?.let { setUpScrollView(it) }

                    aiScreenHandler.goToImageWizard(
                        this,
                        mediaPickingFlow,
                        logoScreenName,
                        extra = if (digitalCardFlow) "digital card" else "SMB"
                    )
                }
            }
            "cmdAiGenerating", "cmdAiGenerated" -> {
                if (event.type == mediaPickingFlow) {
                    // "cmdAiGenerated" sets the flag, and "cmdAiGenerating" clears it.
                    aiGenerated = event.key == "cmdAiGenerated"
                    invalidateOptionsMenu()
                }
            }
            "cmdAiLogoHidden" -> {
                if (event.number == hashCode()) {
                    logoAiScroll?.let { resetScrollView(it) }
                    aiScreenHandler.onLogoHidden()
                    invalidateOptionsMenu()
                    updateViews()
                }
            }
            "cmdAiLogoManualUpdate" -> {
                if (event.number == hashCode()) {
                    val assetUrl = event.url
                    val extra = event.text
                    // The QR preview gets the new logo first, and then the handler records it as
                    // generated.
                    qrViewModel.updateLogoAndPreview(assetUrl, null)
                    aiScreenHandler.onLogoGenerated(assetUrl, extra)
                }
            }
            "cmdColorSelected" -> {
                // An id that is not an Int becomes null.
                aiScreenHandler.applyBrandingColor(event.id as? Int)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.report)
            // The two gravity flags share no bits, so xor combines them like or. Any item chosen
            // in the popup rates the AI result.
            ItemPopupMenu(this, toolbar!!, Gravity.END xor Gravity.BOTTOM).apply {
                setTitles(R.id.report to R.string.report_result)
                inflate(R.menu.report)
                setOnMenuItemClickListener {
                    aiScreenHandler.rateAi()
                    true
                }
            }.show()
        else
            return super.onOptionsItemSelected(item)

        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // These keys match the ones onCreate reads back.
        outState.putBoolean("cmdReactedToOnboardingWelcome", welcomeReacted)
        outState.putBoolean("cmdSetNextEnabled", nextEnabled)
        outState.putBoolean("argTriggeredAiLogo", aiLogoTriggered)
    }

    override fun onSetupExit() = super<AccountSetupBase>.onSetupExit()

    override fun openScreen(screen: Screen, injectAccessToken: Boolean) { super<AccountSetupBase>.openScreen(screen, injectAccessToken) }

    override fun onStyleSelected(name: String) {
        // Business cards style the company field, and other modes style the handle, using the
        // normalized style name.
        qrViewModel.onApplyStyle(
            if (qrViewModel.uiState.value.baseMode == QrViewMode.BusinessCard) QrViewField.Company else QrViewField.Handle,
            name.normalized()
        )
    }

    /** Shows the AI logo scroll view from its top, for the logo wizard. */
    private fun setUpScrollView(scrollView: View) {
        scrollView.isVisible = true
        scrollView.scrollTo(0, 0)
    }

    /** Takes the AI logo scroll view back to its top and hides it once the logo screen is hidden. */
    private fun resetScrollView(scrollView: View) {
        scrollView.scrollTo(0, 0)
        scrollView.isVisible = false
    }

    /**
     * Logs the failure with the wallet error trace as cause when one exists, then offers a support
     * dialog.
     */
    private fun showError(errorMessage: String?) {
        Analytics.logEvent("Add to wallet error", mapOf("reason" to reason))
        val message = "Google Wallet error: $errorMessage"
        val cause = walletErrorTrace
        logError(if (cause != null) Exception(message, cause) else Exception(message))

        showSupportDialog("wallet_error") {
            contactSupport { json ->
                val details = json.put("reason", "wallet_error")
                var error = errorMessage
                // For "INTERNAL_ERROR" messages, the last wallet error's truncated stack trace
                // replaces the message in the support report.
                lastWalletError()
                    ?.takeIf { errorMessage?.startsWith("INTERNAL_ERROR") == true }
                    ?.stackTraceText()
                    ?.truncatedForReport()
                    ?.let { error = it }
                details.put("error", error)
            }
        }
    }
}
