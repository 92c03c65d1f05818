/*
 * Runs a paged business-card setup tour on top of TourActivity. Two intent flags choose which
 * pages are built. Events from CardLoginViewModel move the pager forward or back, or finish the
 * activity. Upload errors from DigitalCardViewModel send the user back to the image page that
 * failed. An AI image panel, held by AiScreenHandler over a Compose view, is opened from bus
 * events and reopened after recreation through a saved-state key. On finish the activity either
 * closes or launches an upgrade screen or MainActivity in a fresh task. Most members branch on
 * waitingForReturn and isNewFlow, which rebuildPages copies from the intent.
 */
package com.dorderio.app.activity.businesscard

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.activity.viewModels
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope

import com.dorderio.app.AuthenticationActivity
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.feature.imageAi.AiScreenHandler
import com.dorderio.app.feature.imageAi.AiScreenHandler2
import com.dorderio.app.fragments.businesscard.tour.OnboardingImageBaseFragment
import com.dorderio.app.model.BusEvent
import com.dorderio.app.postEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.canShowUpgrade
import com.dorderio.app.utilities.hasProAccess
import com.dorderio.app.utilities.isEnterprise
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isSubscribed
import com.dorderio.app.utilities.isTeamMember
import com.dorderio.app.utilities.isTrialUser
import com.dorderio.app.utilities.upgradeIntent
import com.dorderio.app.utilities.userPreferences
import com.dorderio.app.viewmodel.businesscard.CardCreationResult
import com.dorderio.app.viewmodel.businesscard.CardLoginViewModel
import com.dorderio.app.viewmodel.businesscard.CardOnBoardingAction
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.app.widget.SwipeDirection
import com.dorderio.app.widget.SwitchableViewPager
import com.dorderio.businesscards.R
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.activity.launchFlowOnStarted
import com.dorderio.core.base.defaultPreferences
import com.dorderio.core.base.edit2
import com.dorderio.core.base.getBoolean2
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.base.remove2
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.clearTask
import com.dorderio.core.util.clearTop
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.logException
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toJson
import com.onesignal.OneSignal

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.launch

/**
 * Serves as the AiScreenHandler2 callback target. A color request opens a picker whose result is
 * written back to the handler, while the generate and dismiss callbacks do nothing here.
 */
class CardOnboardingActivity : TourActivity(), AiScreenHandler2 {

    /**
     * Resolved on first access, so that access must come after layoutResId has been inflated.
     */
    private val composeView: ComposeView by lazy(LazyThreadSafetyMode.NONE) {
        findViewById(R.id.composeView)
    }

    /**
     * Built lazily on first use. onCreate forces creation only on restore, and onDestroy always
     * touches it to detach, so it exists by the end of every lifecycle.
     */
    private val aiScreenHandler: AiScreenHandler by lazy {
        AiScreenHandler.getOrCreate(this, this, composeView, showOnStart = false)
    }

    private val digitalCardViewModel: DigitalCardViewModel by viewModels()

    val cardLoginViewModel: CardLoginViewModel by viewModels()

    override val trailingPageCount = 1

    /**
     * For example, waitingForReturn true with isNewFlow false gives 1, matching the
     * CARD_TYPE_SETUP page that rebuildPages puts first in that case.
     */
    override val leadingPageCount: Int
        get() = if (cardLoginViewModel.waitingForReturn && !cardLoginViewModel.isNewFlow) 1 else 0

    override val offscreenPageLimit = 0

    val indicatorIcon = R.drawable.ic_keyboard_arrow_start_24dp

    override val layoutResId = R.layout.activity_onboarding

    /**
     * Pages that are not OnboardingImageBaseFragment, such as the name page, fall back to
     * EDITOR_QR_LOGO.
     */
    override val mediaPickingFlow: MediaPickingFlow
        get() = (fragments[selectedPosition] as? OnboardingImageBaseFragment)?.pickingFlow ?: MediaPickingFlow.EDITOR_QR_LOGO

    override fun rebuildPages() {
        // Flags are re-read from the intent on every rebuild, so reloadPages resets any runtime
        // change unless the intent agrees; the error handler below changes the intent's flag just
        // before reloading.
        cardLoginViewModel.waitingForReturn = intent.getBooleanExtra("argFromOnboarding", false)
        cardLoginViewModel.isNewFlow = intent.getBooleanExtra("argJustShowLoading", false)

        // Page lists: isNewFlow gives only CREATE_CARD. waitingForReturn gives setup, name,
        // contact, company, logo, photo, create (7 pages, no cover). Neither flag gives name
        // through photo, then cover, then create (also 7).
        if (cardLoginViewModel.isNewFlow)
            addPage(Screen.CREATE_CARD)
        else {
            if (cardLoginViewModel.waitingForReturn) {
                addPage(Screen.CARD_TYPE_SETUP)
            }

            addPage(Screen.CARD_ONBOARDING_NAME)
            addPage(Screen.CARD_ONBOARDING_CONTACT)
            addPage(Screen.CARD_ONBOARDING_COMPANY)
            addPage(Screen.CARD_ONBOARDING_LOGO)
            addPage(Screen.CARD_ONBOARDING_PHOTO)

            if (!cardLoginViewModel.waitingForReturn) {
                addPage(Screen.CARD_ONBOARDING_COVER_IMAGE)
            }

            addPage(Screen.CREATE_CARD)
        }
    }

    override fun onColorSelected(selectedColor: Int?) {
        // Request code 9103 is matched in onActivityResult below.
        startActivityForResult(createIntent(this, ColorPickerActivity::class.java,
            "argShowBrandKitAndAddToRecent" to true,
            "item" to selectedColor),
            9103)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The -1 default is never used because the extra is checked first. Color.TRANSPARENT (0)
        // is stored as null, which clears the brand color.
        if (requestCode == 9103 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("item")) {
            val color = data.getIntExtra("item", -1)
            aiScreenHandler.brandColor = color.takeIf { it != Color.TRANSPARENT }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the handler is created immediately, before onViewCreated may reopen the AI
        // panel from saved state.
        if (isRestored) {
            aiScreenHandler // Call to initialize
        }

        // prefill runs in lifecycleScope and is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            cardLoginViewModel.prefill()
        }
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        observeViewModel()

        setTitle("")

        // previous() lets the AI panel consume the click before the pager moves back.
        toolbar?.setNavigationOnClickListener {
            previous()
        }

        (pager as SwitchableViewPager).setAllowedSwipeDirection(SwipeDirection.NONE)

        // The key is written only while the AI panel was visible and holds a Screen name taken
        // from pages, so valueOf can resolve it. The page is selected only if the pager is not
        // already on it.
        savedInstanceState?.getString("argAiImageRequestedFlow")?.let {
            val flow = Screen.valueOf(it)
            if (selectedPosition != indexOfPage(flow)) {
                select(flow)
            }

            requestAiImage(it)
        }
    }

    override fun onDestroy() {
        // Detaches before super.onDestroy so the handler stops referring to this activity.
        aiScreenHandler.detach(this)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Removing the key when the panel is hidden keeps a stale flow from reopening the panel on
        // restore.
        if (aiScreenHandler.isVisible) {
            pages.getOrNull(selectedPosition)?.let { screenDescriptor ->
                outState.putString("argAiImageRequestedFlow", screenDescriptor.name)
            }
        } else {
            outState.remove("argAiImageRequestedFlow")
        }
    }

    override fun finish() {
        // Example: not the new flow, form valid, waiting for return, not premium opens the app. So
        // does any signed-in non-premium user. Otherwise the activity just closes.
        val openApp = cardLoginViewModel.isNewFlow ||
                (cardLoginViewModel.isFormValid && cardLoginViewModel.waitingForReturn && !cardLoginViewModel.isPremium) ||
                (!cardLoginViewModel.isPremium && isSignedIn())

        if (openApp) {
            // first_run is cleared here only outside the new flow.
            if (!cardLoginViewModel.isNewFlow && defaultPreferences().getBoolean("first_run", true))
                defaultPreferences().putBoolean2("first_run", false)

            remove2(defaultPreferences(), "prefsKeyCardLoginFlow")

            val isNew = getBoolean2(userPreferences(), "prefsKeyNew")
            val justSignedIn = getBoolean2(defaultPreferences(), "first_auth")

            // Example: isNew true, no activity callback, not enterprise, team member or
            // subscribed, and first_auth false shows the upgrade screen labelled "Sign up".
            // Otherwise MainActivity opens and is told to refresh cards when the form was valid.
            val intent = if (
                Dorderio.activityCallback == null && !isEnterprise() &&
                !isTeamMember() && !isSubscribed() &&
                (!justSignedIn || (!isTrialUser() && canShowUpgrade())) &&
                (isNew || justSignedIn || !getBoolean2(userPreferences(), "prefsKeySeenUpgradeScreen"))
            )
                upgradeIntent(if (isNew) "Sign up" else "Sign in", false)
            else
                createIntent(this, MainActivity::class.java, "cmdRefreshCards" to cardLoginViewModel.isFormValid)

            intent.putExtra("argStartSession", true)

            // clearTop and clearTask start the target in a fresh task. The sign-in activities are
            // then told to close once the launch has been issued.
            intent.clearTop()
            intent.clearTask()
            startActivityThen(intent) {
                postEvent("cmdCloseSignInActivities")
            }
        } else {
            // This path closes without opening the app. A returning first-run user is asked for
            // push permission once, because first_run is cleared right before the prompt.
            if (cardLoginViewModel.waitingForReturn && defaultPreferences().getBoolean("first_run", true)) {
                defaultPreferences().putBoolean2("first_run", false)
                OneSignal.promptForPushNotifications()
            }
        }

        // Runs on both branches, after any replacement activity has been started.
        super.finish()
    }

    private fun observeViewModel() {
        launchFlowOnStarted {
            cardLoginViewModel.events.collect { event ->
                when (event) {
                    CardOnBoardingAction.Next -> {
                        if (cardLoginViewModel.waitingForReturn) {
                            // On the photo page a guest is sent to sign up instead of advancing. A
                            // null state removes any earlier saved card so an old one is not
                            // restored.
                            if (pages.getOrNull(selectedPosition) == Screen.CARD_ONBOARDING_PHOTO && !isSignedIn()) {
                                defaultPreferences().putBoolean2("first_run", false)
                                // Keep the unfinished card so it can be restored after signing up
                                val preferences = defaultPreferences()
                                val pendingCard = cardLoginViewModel.stateFlow.value
                                val editor = edit2(preferences)
                                if (pendingCard != null)
                                    editor.putString("prefsKeyPendingDigitalCard", toJson(pendingCard))
                                else
                                    editor.remove("prefsKeyPendingDigitalCard")
                                editor.apply()
                                Analytics.logSimpleEvent("Sign up redirect")

                                startActivity(createIntent(this@CardOnboardingActivity, AuthenticationActivity::class.java,
                                    "REDIRECT_FROM_GUEST_MODE" to true
                                ))
                            } else {
                                next()
                            }
                        } else {
                            next()
                        }
                    }

                    // Previous goes through the overridden previous(), so an open AI panel closes
                    // first.
                    CardOnBoardingAction.Previous ->  previous()
                    is CardOnBoardingAction.Finish -> {
                        // The refresh command is posted before finish() so that listeners receive
                        // it before the activity closes.
                        if (event.refresh)
                            postEvent("cmdRefreshCards")

                        finish()
                    }
                }
            }
        }

        launchFlowOnStarted {
            digitalCardViewModel.events.collect { event ->
                when (event) {
                    is CardCreationResult.UploadErrorState -> {
                        showToastRes(R.string.failed_to_upload_selected_image_please_try_again)
                        // imageKey must be a Screen name. CancellationException is rethrown so
                        // coroutine cancellation still propagates, and any other parse failure is
                        // logged and the event is dropped.
                        val flow = try {
                            Screen.valueOf(event.imageKey)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            logException(6, e)
                            return@collect
                        }
                        if (cardLoginViewModel.isNewFlow) {
                            // Go back to the image page whose upload failed
                            val newPage = 3 + (if (cardLoginViewModel.waitingForReturn) 1 else 0) + when (flow) {
                                Screen.CARD_ONBOARDING_LOGO -> 0
                                Screen.CARD_ONBOARDING_PHOTO -> 1
                                Screen.CARD_ONBOARDING_COVER_IMAGE -> 2
                                else -> return@collect
                            }

                            // The intent flag is changed too because rebuildPages reads it.
                            // selectedPage is set first and resetSelectedPage is false, so the
                            // rebuilt pager opens on newPage.
                            cardLoginViewModel.isNewFlow = false
                            intent.putExtra("argJustShowLoading", false)
                            selectedPage = newPage
                            reloadPages(resetSelectedPage = false)
                        } else {
                            // In the full flow the failed page is already in the list and is
                            // selected directly.
                            this@CardOnboardingActivity.select(flow)
                        }
                    }

                    else -> {}
                }
            }
        }
    }

    /**
     * The AI panel gets the back press first; the tour only handles it if the panel does not.
     */
    override fun handleBackPressed() = aiScreenHandler.onBackPressed() || super.handleBackPressed()

    /**
     * Assumes every page fragment is a ScreenFragment; the cast throws otherwise.
     */
    override fun onPageBackPressed(): Boolean = (fragments[selectedPosition] as ScreenFragment).onBackPressed()

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)

        val waitingForReturn = cardLoginViewModel.waitingForReturn
        val isNewFlow = cardLoginViewModel.isNewFlow
        // Example: the new flow always hides navigation. Waiting for return hides it only on page
        // 0 (card type setup), and the plain tour hides it only on the last page (CREATE_CARD).
        val hideNavigation = isNewFlow ||
                if (waitingForReturn)
                    position == 0
                else
                    position == pages.lastIndex

        indicator?.visibility = if (hideNavigation) View.GONE else View.VISIBLE
        toolbar?.visibility = if (hideNavigation) View.GONE else View.VISIBLE

        // A signed-in, non-premium returning user gets the first page refreshed each time it is
        // selected.
        if (position == 0 && waitingForReturn && !isNewFlow && !cardLoginViewModel.isPremium && isSignedIn()) {
            fragments[position]?.refresh()
        }
    }

    override fun previous(): Boolean {
        // Always reports the press as handled, whether the AI panel or the pager took it.
        if (aiScreenHandler.onBackPressed()) return true

        super.previous()
        return true
    }

    override fun onPause() {
        // State is saved on pause only while the form is still invalid.
        if (!cardLoginViewModel.isFormValid) {
            cardLoginViewModel.saveState()
        }

        super.onPause()
    }

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdAiImageRequested" -> {
                // count carries the target activity's hashCode, so only the instance that raised
                // the request reacts. flag true means logo generation.
                if (event.count == hashCode()) {
                    val logoAi = event.flag == true
                    Analytics.logEvent("Try AI ${if (logoAi) "logo" else "image"}", mapOf(
                        "from" to ("digital card" + if (cardLoginViewModel.waitingForReturn) " onboarding" else "")
                    ))

                    // Analytics is logged even when text is null and the panel does not open.
                    val requestedFlow = event.text ?: return
                    requestAiImage(requestedFlow, logoAi)
                }
            }
            "cmdNotifyProUnlocked" -> {
                // Confirms the pending AI selection only if the unlock actually granted pro
                // access.
                if (hasProAccess()) {
                    aiScreenHandler.confirmSelection()
                }
            }
        }
    }

    /**
     * logoAi defaults to true only for the logo page. A requestedFlow outside logo, photo and
     * cover makes the log-name expression return from this method before onImageGenerated is
     * called.
     */
    fun requestAiImage(requestedFlow: String, logoAi: Boolean = (requestedFlow == Screen.CARD_ONBOARDING_LOGO.name)) {
        aiScreenHandler.onImageGenerated(
            context = this,
            flow = mediaPickingFlow,
            requestedFlow = requestedFlow,
            logoAi = logoAi,
            prompt = cardLoginViewModel.stateFlow.value.promptText,
            logName = "card " + when (requestedFlow) {
                Screen.CARD_ONBOARDING_LOGO.name -> "logo"
                Screen.CARD_ONBOARDING_PHOTO.name -> "avatar"
                Screen.CARD_ONBOARDING_COVER_IMAGE.name -> "image"
                else -> return
            } + " picker"
        )
    }

    /**
     * Both callbacks need no handling in this activity.
     */
    override fun onGenerate() = Unit
    override fun onDismiss() = Unit
}
