/*
 * Runs the subscription upgrade screen in two forms: a full scrollable sales page, or a compact
 * prompt for trial, retention and special-offer flows. The activity joins a tour pager from
 * TourActivity with the billing flow of SubscriptionIab. onCreate restores billing state before
 * the tour builds its views. onCreateView then wires buttons, option cards and window insets, and
 * onSkuDetailsLoaded and showPrices turn store or card prices into labels. Scroll events drive the
 * sticky pricing bar, two image strips and three videos, whose loading state is kept per video
 * index. finish and onStop decide whether leaving should route to the landing or main screen
 * instead of just closing.
 */
package com.dorderio.app.activity

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.BottomTab
import com.dorderio.app.Constants
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.LandingActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.model.PremiumPrompt
import com.dorderio.app.model.titleRes
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.BillingConnection
import com.dorderio.app.utilities.FreeVersionNotificationWorker
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.Pricing
import com.dorderio.app.utilities.StripePayment
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.appKey
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.canGenerateQrCodes
import com.dorderio.app.utilities.capitalizeWords
import com.dorderio.app.utilities.currencyFormat
import com.dorderio.app.utilities.currentMicroApp
import com.dorderio.app.utilities.defaultMonthlyTrialDays
import com.dorderio.app.utilities.defaultWeeklyTrialDays
import com.dorderio.app.utilities.defaultYearlyTrialDays
import com.dorderio.app.utilities.hasAiImages
import com.dorderio.app.utilities.hasAiLogos
import com.dorderio.app.utilities.hasAiText
import com.dorderio.app.utilities.hasBuiltInScheduler
import com.dorderio.app.utilities.hasCustomUpgradeTitle
import com.dorderio.app.utilities.hasFreeLibrary
import com.dorderio.app.utilities.hasGuestAccount
import com.dorderio.app.utilities.hasPdfImport
import com.dorderio.app.utilities.hasPdfTools
import com.dorderio.app.utilities.hasQrCodes
import com.dorderio.app.utilities.hasScheduler
import com.dorderio.app.utilities.hasWallet
import com.dorderio.app.utilities.introCycleCount
import com.dorderio.app.utilities.isAutomationAvailable
import com.dorderio.app.utilities.isAutomationNew
import com.dorderio.app.utilities.isFlatUpgradeStyle
import com.dorderio.app.utilities.isFooterHidden
import com.dorderio.app.utilities.isLiteApp
import com.dorderio.app.utilities.isPromptLayoutForced
import com.dorderio.app.utilities.isReferralUnlockEnabled
import com.dorderio.app.utilities.isSetupDone
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isSingleFeatureApp
import com.dorderio.app.utilities.isStandaloneApp
import com.dorderio.app.utilities.isTestUser
import com.dorderio.app.utilities.isTrialPromptEnabled
import com.dorderio.app.utilities.needsSetup
import com.dorderio.app.utilities.openInApp
import com.dorderio.app.utilities.pendingUploads
import com.dorderio.app.utilities.prefersAutomation
import com.dorderio.app.utilities.productSkus
import com.dorderio.app.utilities.refreshUsage
import com.dorderio.app.utilities.shouldSkipWhatsNew
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.app.utilities.trialDayCount
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.base.SessionManager
import com.dorderio.core.base.appPackageName
import com.dorderio.core.base.colorFor
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.dpToPxF
import com.dorderio.core.base.easeInOut
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.getBool
import com.dorderio.core.base.hide
import com.dorderio.core.base.pluralRes
import com.dorderio.core.base.pulse
import com.dorderio.core.base.putBool
import com.dorderio.core.base.putLong
import com.dorderio.core.base.resourceIdOf
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.stringRes
import com.dorderio.core.base.themeColor
import com.dorderio.core.util.allDescendants
import com.dorderio.core.util.breadcrumb
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.inflate
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.loadImage
import com.dorderio.core.util.logException
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.reportError
import com.dorderio.core.util.setDialogTitle
import com.dorderio.core.util.setMarginBottom
import com.dorderio.core.util.setRequestId
import com.dorderio.core.util.setTextResource
import com.dorderio.core.util.setTopInset
import com.dorderio.core.util.stopAndRelease
import com.dorderio.core.util.textString
import com.dorderio.core.util.toDeepLinkSegment
import com.dorderio.core.util.trailingNumber
import com.dorderio.core.util.whitespaceRegex
import com.dorderio.core.util.withAlpha
import com.dorderio.core.util.withArgs
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min

/**
 * Registers itself as a scroll listener on liftOnScrollView in onCreateView and unregisters in
 * onDestroy, so onScrollChanged only runs while that view exists.
 */
open class UpgradeActivity : TourActivity(), SubscriptionIab, ViewTreeObserver.OnScrollChangedListener {
    companion object {
        /**
         * Used both as the first delay posted in onResume and as the delay for each repost inside
         * autoScrollTask, so pages advance every five seconds.
         */
        const val SLIDE_INTERVAL_MS = 5_000L
        /**
         * Saved-state keys written in onSaveInstanceState and read back in onCreate, so the stop
         * handling and the selected billing option survive recreation.
         */
        const val IGNORE_STOP_KEY = "IGNORE_STOP"
        const val ALTERNATIVE_SELECTED_KEY = "ALTERNATIVE_SELECTED"
    }

    override var purchases: List<Purchase>? = null
    private var featureId: String? = null
    override var pendingAction: (() -> Unit)? = null
    override lateinit var cancelledOrderIds: Set<String>
    override lateinit var accountHoldOrderIds: Set<String>
    override var selectedPage = 0
    override var selectedIndex = 0
    override var extraData: Any? = null
    override var pendingPurchase: Purchase? = null
    override var lastPurchase: Purchase? = null
    override var selectedProducts: List<String>? = null
    override var upgraded = false
    override var offerShown = false
    override var analyticsSource = ""
    override var purchaseCompleted = false
    final override var restoringPurchases = false
        private set
    override var currencyCode = ""
    override lateinit var wrapper: StripePayment.PaymentSheetWrapper
    override var billingState: BillingConnection? = null
    /**
     * Free-text reason matched by substring throughout the screen, for example "AI ", "QR code",
     * "wallet", "Automate", "Remove background" and "Download", to pick copy, features and unlock
     * paths.
     */
    override var reason = ""
    override var awaitingConfirmation = false

    /**
     * Raw PRODUCT_LINE extra copied in onCreate; always read through effectiveProductLine so a
     * weekly line is swapped for monthly when weekly is not allowed.
     */
    private var productLine: String? = null
    /**
     * Null until onSkuDetailsLoaded finds matching store details; showPrices then falls back to
     * fixed prices, and the buy methods fall back to the first SKU in Pricing.allSkus with the
     * matching period.
     */
    private var weeklySku: SkuDetails? = null
    private var monthlySku: SkuDetails? = null
    private var yearlySku: SkuDetails? = null
    /**
     * Scroll position from the previous onScrollChanged, compared so the scrolled-to-bottom event
     * is not tracked again while the position stays the same.
     */
    private var lastScrollY = 0
    /**
     * Set by onLeaving(false) and cleared by resetLeaving; when true, finish skips the routing to
     * landing or main screens and just closes.
     */
    private var finishDirectly = false
    /**
     * Suppresses the auto-finish in onStop; set by onLeaving or ignoreNextStop and restored from
     * saved state.
     */
    private var ignoreStop = false
    /**
     * True when the monthly (or weekly) option is chosen over yearly in the full layout; drives
     * which card is raised, which price is shown and what the main button buys.
     */
    private var alternativeSelected = false
    /**
     * Created in onCreate after both super calls, so code that posts or removes autoScrollTask
     * must not run before then.
     */
    private lateinit var mainThreadHandler: Handler

    /**
     * Original padding or margins per view, keyed by hashCode, so each insets pass adds the inset
     * to the first seen value. With left padding 16 and inset 48 every pass sets 64, never 112.
     */
    val originalPaddings = SparseArray<Rect>()
    /**
     * Per-video flags keyed by the number at the end of the video's resource name. Loading blocks
     * new start attempts until prepare or error; prepared allows start() without loading again.
     */
    private val videoLoading = SparseBooleanArray()
    private val videoPrepared = SparseBooleanArray()
    /**
     * Viewport of liftOnScrollView in content coordinates, refreshed with getDrawingRect before
     * each round of video visibility checks.
     */
    private val visibleRect = Rect()

    /**
     * Shows the next tour page and reposts itself, so one post from onResume keeps sliding until
     * the callbacks are removed by a drag or onPause.
     */
    private val autoScrollTask: Runnable = object : Runnable {
        override fun run() {
            next()
            mainThreadHandler.postDelayed(this, SLIDE_INTERVAL_MS)
        }
    }

    /**
     * Animators started by this screen, such as the learn-more pulse, cancelled together in
     * onDestroy.
     */
    private val animators = mutableListOf<Animator>()

    /**
     * Lazy lookups cache their first result, including null, so no view here may be read before
     * the layout is inflated. Nullable types mark views that only some layouts contain.
     */
    val liftOnScrollView: ScrollView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.liftOnScrollView) }
    val tvPriceAnnually: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvPriceAnnually) }
    val tvBilledAnnually: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvBilledAnnually) }
    val tvPriceMonthly: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvPriceMonthly) }
    val tvBilledMonthly: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvBilledMonthly) }
    private val tvSave: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvSave) }
    val tvBestValue: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvBestValue) }
    val ivGoogle: ImageView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.ivGoogle) }
    val ivShutterstock: ImageView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.ivShutterstock) }
    val ivScheduler: ImageView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.ivScheduler) }
    val llOverview: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.llOverview) }
    val rlSeePricing: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.rlSeePricing) }
    val clUpgradeOptions: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.clUpgradeOptions) }
    val svGoogle: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.svGoogle) }
    val hsvShutterstock: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.hsvShutterstock) }
    private val llContent: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.llContent) }
    val bClose: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bClose) }
    val bLearnMore: FloatingActionButton? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bLearnMore) }
    val bSeePricing: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bSeePricing) }
    val bUnlock: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bUnlock) }
    private val tvDescription: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvDescription) }
    val tvUseOnWeb: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvUseOnWeb) }
    val tvPoweredByShutterstock: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvPoweredByShutterstock) }
    val tvPoweredByGoogle: TextView? by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvPoweredByGoogle) }
    val tvBonusPdf: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvBonusPdf) }
    val tvBonusScheduler: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvBonusScheduler) }
    val tvBonusTemplates: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvBonusTemplates) }
    val tvFreeTemplates: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvFreeTemplates) }
    val tvStunningTemplates: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvStunningTemplates) }
    val tvNewFeatureTemplates: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvNewFeatureTemplates) }
    val bRedirectPdf: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bRedirectPdf) }
    val bRedirectScheduler: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bRedirectScheduler) }
    val bRedirectTemplates: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bRedirectTemplates) }
    val bRedirectPrint: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bRedirectPrint) }
    val videoView1: VideoView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.vv1) }
    val videoView2: VideoView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.vv2) }
    val videoView3: VideoView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.vv3) }

    /**
     * A special offer always pays through the store. Otherwise the spinner position is used as an
     * ordinal of PaymentMethod, and 0 is used when there is no spinner, so spinner adapters must
     * list methods in enum order.
     */
    override var paymentMethod: PaymentMethod
        get() = if (isSpecialOffer()) PaymentMethod.GOOGLE
        else PaymentMethod.values()[paymentMethodSpinner()?.selectedItemPosition ?: 0]
        set(value) {
            // Setting has no effect without a spinner; with one it moves the selection and
            // re-renders prices for the new method at once.
            paymentMethodSpinner()?.let {
                it.setSelection(value.ordinal)
                showPrices(value)
            }
        }

    /**
     * Always null here, so no shipping address is handed to the card payment sheet.
     */
    override val shippingDetails: AddressDetails?
        get() = null

    /**
     * Keeps the requested line except one case. For example, a PRODUCT_LINE equal to the weekly
     * constant while allowsWeekly() is false yields the monthly constant.
     */
    private fun effectiveProductLine(): String? =
        if (productLine == Constants.PRODUCT_LINE_WEEKLY && !allowsWeekly()) Constants.PRODUCT_LINE_MONTHLY
        else productLine

    /**
     * True for any of the three compact flows; this choice switches layouts, click handling and
     * the whole price-rendering branch.
     */
    fun isPrompt(): Boolean = isTrialPrompt() || isRetention() || isSpecialOffer()

    /**
     * Returns the payment-method view only when it is a Spinner; any other view type gives null,
     * and every caller here treats that as having no picker.
     */
    fun paymentMethodSpinner(): Spinner? = paymentMethodView() as? Spinner

    /**
     * During a trial prompt with a product line, the choice comes from whether the line contains
     * the part of the weekly line constant before its first underscore; otherwise the inherited
     * rule applies.
     */
    override fun prefersWeekly(): Boolean = if (isTrialPrompt() && effectiveProductLine() != null)
        effectiveProductLine()?.contains(Constants.PRODUCT_LINE_WEEKLY.substringBefore('_')) == true
    else
        super.prefersWeekly()

    override fun prefersMonthly(): Boolean = if (isTrialPrompt() && effectiveProductLine() != null)
        effectiveProductLine()?.contains(Constants.PRODUCT_LINE_MONTHLY.substringBefore('_')) == true
    else
        super.prefersMonthly()

    /**
     * Reads the raw PRODUCT_LINE extra rather than effectiveProductLine, so a special offer is
     * detected even when weekly would be remapped.
     */
    override fun isSpecialOffer(): Boolean =
        intent.getStringExtra("PRODUCT_LINE")?.contains(Constants.PRODUCT_LINE_OFFER.substringBefore('_')) == true

    /**
     * On the full page, a product line containing the monthly prefix turns weekly off so the
     * monthly slot shows monthly. Prompts always defer to the inherited rule.
     */
    override fun offersWeekly(): Boolean {
        if (!isPrompt()) {
            val line = effectiveProductLine()
            if (line != null && line.contains(Constants.PRODUCT_LINE_MONTHLY.substringBefore('_'))) return false
        }
        return super.offersWeekly()
    }

    /**
     * The PROMPT_FLOW extra wins when present, with the inherited value as its default, and in
     * every case the prompt also needs the remote trial-prompt switch on.
     */
    override fun isTrialPrompt(): Boolean =
        intent.getBooleanExtra("PROMPT_FLOW", super.isTrialPrompt()) && isTrialPromptEnabled()

    /**
     * After a drag removes the task, auto-sliding stays off until the next onResume posts it
     * again.
     */
    override fun onPageScrollStateChanged(state: Int) {
        // 1: the user started dragging
        if (state == 1) mainThreadHandler.removeCallbacks(autoScrollTask)
    }

    /**
     * The first child of the scroll view loses its 4dp elevation only while the toolbar is hidden
     * and the screen is portrait, or is any special offer.
     */
    override fun onToolbarShown(shown: Boolean) {
        super.onToolbarShown(shown)
        liftOnScrollView?.getChildAt(0)?.elevation =
            if (!shown && (!isLandscape() || isSpecialOffer())) 0f else dpToPxF(4f)
    }

    /**
     * The full page layout is used only when this is neither a trial prompt nor retention; a
     * special offer alone still gets the full page layout.
     */
    override val layoutResId: Int
        get() = if (!isTrialPrompt() && !isRetention()) R.layout.activity_upgrade else R.layout.activity_upgrade_prompt

    /**
     * Marks an option card selected and animates its Z translation to 16dp or back to 0, so the
     * chosen plan card rises above the other.
     */
    fun View.setOptionSelected(selected: Boolean) {
        isSelected = selected
        animate().translationZ(if (isSelected) dpToPxF(16f) else 0f)
    }

    /**
     * Starts or pauses one video depending on whether its vertical centre lies inside visibleRect,
     * loading it on first need. Callers must refresh visibleRect first. restart=true resets
     * listeners and flags so the next visible check loads the source again.
     */
    fun View?.playOrPauseVideoDependingOnScrollPosition(restart: Boolean = false) {
        val target = this ?: return
        try {
            // The index is the trailing number of the view's resource entry name, so vv1 maps to
            // 1; a name without a number throws here and the catch below logs it.
            val index = trailingNumber(target.resources.getResourceEntryName(target.id))!!
            // A reset only happens when the remote pricing config has an upgrade_video_<index>_url
            // entry; without it, restart acts like a plain visibility check.
            if (restart) {
                (target as? VideoView)?.let { video ->
                    val url = Dorderio.config?.optJSONObject("pricing")
                        ?.optStringOrNull("upgrade_video_${index}_url")
                    if (url != null) {
                        if (video.isPlaying) video.pause()
                        video.setOnPreparedListener(null)
                        video.setOnErrorListener(null)
                        video.setOnCompletionListener(null)
                        videoLoading.put(index, false)
                        videoPrepared.put(index, false)
                    }
                }
            }
            // While a source is loading, nothing is done, which prevents a second setVideoPath
            // during one prepare.
            if (!videoLoading.get(index)) {
                // Offset of the video within the scrolling content
                var top = 0
                var view: View = target
                // Adds up each ancestor's top until reaching the scroll view, giving the video's
                // offset inside the scrolled content, the same space as visibleRect.
                while (view != liftOnScrollView) {
                    top += view.top
                    view = view.parent as View
                }
                // For example, with visibleRect top 0 and bottom 1000, a video at offset 1200 and
                // height 400 has centre 1400, is not visible, and a playing one is paused.
                val center = top + target.height / 2
                val visible = visibleRect.top < center && center < visibleRect.bottom
                val video = target as? VideoView
                // Acts only when visibility and playback state differ, so repeated scroll events
                // cause no extra start or pause calls.
                if (video != null && visible != video.isPlaying) {
                    if (!visible) video.pause()
                    else if (videoPrepared.get(index)) video.start()
                    else {
                        // Marks the index as loading before setting the source so scroll events
                        // during prepare return early at the check above.
                        videoLoading.put(index, true)
                        // Once prepared, the flags flip, the video fades in, and the method runs
                        // again so it only plays if it is still in view after loading.
                        video.setOnPreparedListener {
                            videoPrepared.put(index, true)
                            videoLoading.put(index, false)
                            video.fadeIn()
                            video.playOrPauseVideoDependingOnScrollPosition()
                        }
                        // A playback error clears loading so a later scroll can try again;
                        // returning true marks the error as handled.
                        video.setOnErrorListener { _, _, _ ->
                            videoLoading.put(index, false)
                            true
                        }
                        // On completion, the visibility check runs again; a video still on screen
                        // is restarted from the prepared state.
                        video.setOnCompletionListener { video.playOrPauseVideoDependingOnScrollPosition() }
                        // Video 1 gets an automation variant when automation is available and
                        // preferred or the reason starts with "Automate": index 1 then gives
                        // upgrade_1_automation, index 2 gives upgrade_2.
                        val name = "upgrade_" + index + if (index == 1 && isAutomationAvailable() &&
                            (prefersAutomation() || reason.startsWith("Automate", true))
                        ) "_automation" else ""
                        // A remote URL for video_url_<name> takes priority; otherwise a raw
                        // resource of the same name is played from the app package.
                        val url = Dorderio.config?.optJSONObject("pricing")?.optStringOrNull("video_url_$name")
                        if (url != null) video.setVideoPath(url)
                        else video.setVideoURI(parseUri("android.resource://" + appPackageName + "/" + name.resourceIdOf("raw")))
                        video.start()
                    }
                }
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still travels upward; every other
            // failure is only logged.
            if (t is CancellationException) throw t
            logException(6, t)
        }
    }

    /**
     * Stops and releases a VideoView and clears both of its flags so the next visible check loads
     * again; returns the caught error, or null on success or for non-video views.
     */
    fun View.stopVideo(): Throwable? = (this as? VideoView)?.let { video ->
        try {
            stopAndRelease(video)
            val index = trailingNumber(video.resources.getResourceEntryName(video.id))!!
            videoPrepared.put(index, false)
            videoLoading.put(index, false)
            null
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            logException(6, t)
            t
        }
    }

    /**
     * The store details loaded for the current product line win; without them the first known SKU
     * whose id contains ".yearly." is bought, and first throws if none does.
     */
    private fun buyYearly() = purchase {
        yearlySku?.sku ?: Pricing.allSkus().first { it.contains(".yearly.") }
    }

    private fun buyMonthly() = purchase {
        monthlySku?.sku ?: Pricing.allSkus().first { it.contains(".monthly.") }
    }

    fun buyWeekly() = purchase {
        weeklySku?.sku ?: Pricing.allSkus().first { it.contains(".weekly.") }
    }

    /**
     * Relies on the card's first child holding the icon at index 0, the answer at 2 and a footer
     * at 3; footer visibility decides the current state, and both views are toggled with the icon.
     */
    private fun toggleFaq(card: View) {
        val content = (card as ViewGroup).getChildAt(0) as ViewGroup
        val icon = content.getChildAt(0) as ImageView
        val answer = content.getChildAt(2)
        val footer = content.getChildAt(3)
        val iconRes = if (footer.visibility == View.VISIBLE) {
            answer.visibility = View.GONE
            footer.visibility = View.GONE
            R.drawable.ic_add_24dp
        } else {
            answer.visibility = View.VISIBLE
            footer.visibility = View.VISIBLE
            R.drawable.ic_remove_24dp
        }
        icon.setImageResource(iconRes)
    }

    @SuppressLint("SetTextI18n")
    override fun initPricingViews() = super.initPricingViews()

    /**
     * Re-applies feature copy each time content is updated; when afterConfigLoad is true it also
     * resets the videos so newly configured URLs are used.
     */
    override fun updateContent(afterConfigLoad: Boolean) {
        super.updateContent(afterConfigLoad)
        // With rounded buttons on, a MaterialButton upgrade button gets a 28dp corner radius; any
        // other view type is left unchanged.
        if (hasRoundedButtons()) (findViewById<View>(R.id.bUpgrade) as? MaterialButton)?.cornerRadius = dpToPx(28)
        if (!isLiteApp() && !isStandaloneApp) {
            // The description lists the social networks: the first string when both extra networks
            // are supported, the second when only one is, and the third otherwise.
            tvDescription?.setText(
                if (App.PINTEREST.isSupported() && App.LINKEDIN.isSupported()) R.string.plan_your_social_media_content_ahead_etc_pinterest
                else if (App.LINKEDIN.isSupported()) R.string.plan_your_social_media_content_ahead_etc
                else R.string.plan_your_social_media_content_ahead_etc_facebook_instagram
            )
            val tvSchedulerFeature = findViewById<View>(R.id.tvSchedulerFeature) as? TextView
            tvSchedulerFeature?.setText(R.string.easy_to_use_social_media_scheduler)
            (tvSchedulerFeature?.parent as? View)?.visibility = View.VISIBLE
            // Scheduler copy is shown only when the plan includes a scheduler, the app has one,
            // and the reason is not about AI; the bonus and redirect rows appear only when the
            // scheduler is not built in.
            if (includesScheduler() && hasScheduler() && !reason.contains("AI ", true)) {
                val builtIn = hasBuiltInScheduler()
                tvBonusScheduler.isVisible = !builtIn
                bRedirectScheduler.isVisible = !builtIn
                ivScheduler.visibility = View.VISIBLE
                tvDescription?.visibility = View.VISIBLE
            } else {
                // Without the scheduler, the same row turns into a QR code feature row. It is
                // hidden for QR reasons. For wallet reasons it shows only if there is no wallet;
                // otherwise it shows only when QR codes are missing but can be made.
                tvSchedulerFeature?.setText(R.string.unlimited_qr_code_generation)
                (tvSchedulerFeature?.parent as? View)?.isVisible = !reason.contains("QR code", true) &&
                        if (reason.contains("wallet")) !hasWallet() else !hasQrCodes() && canGenerateQrCodes()
                tvBonusScheduler.visibility = View.GONE
                bRedirectScheduler.visibility = View.GONE
                // Builds a list of AI features; the first one is added as it is, and later ones go
                // through the enumeration format string, so one or several features read
                // correctly.
                val features = StringBuilder()
                if (hasAiImages()) features.append(stringRes(R.string.ai_image_generation))
                if (hasAiLogos()) {
                    if (features.isNotEmpty()) features.append(stringRes(R.string.syntax_enumeration, stringRes(R.string.ai_logo_generator)))
                    else features.append(stringRes(R.string.ai_logo_generator))
                }
                if (hasAiText()) {
                    if (features.isNotEmpty()) features.append(stringRes(R.string.syntax_enumeration, stringRes(R.string.ai_text_creator_powered_by_chatgpt)))
                    else features.append(stringRes(R.string.ai_text_creator_powered_by_chatgpt))
                }
                // The AI artwork layout is inserted before the scheduler image only if no tvAi
                // view exists yet, so repeated updates do not add copies.
                if (features.isNotEmpty()) {
                    tvDescription?.text = features
                    (ivScheduler.parent as? ViewGroup)?.let { group ->
                        if (group.findViewById<View>(R.id.tvAi) == null) group.addView(
                            group.inflate(R.layout.ai_image_artwork_large, false),
                            group.indexOfChild(ivScheduler)
                        )
                    }
                } else tvDescription?.visibility = View.GONE
                ivScheduler.visibility = View.GONE
            }
            // Automation template copy is used when automation is available and preferred or
            // requested, and no separate automation feature row exists; the "new" badge and the
            // bonus redirect exclude each other.
            if (isAutomationAvailable() && (prefersAutomation() || reason.startsWith("Automate", true)) &&
                findViewById<View>(R.id.llAutomationFeature) == null
            ) {
                val isNew = isAutomationNew()
                tvStunningTemplates.setTextResource(R.string.automatically_make_1000s_of_visually_stunning_templates_your_own)
                tvFreeTemplates.visibility = View.GONE
                tvNewFeatureTemplates.isVisible = isNew
                tvBonusTemplates.isVisible = !isNew
                bRedirectTemplates.isVisible = !isNew
            } else {
                tvStunningTemplates.setTextResource(R.string.explore_and_edit_thousands_of_visually_stunning_templates_etc)
                tvFreeTemplates.isVisible = prefersAutomation()
                tvNewFeatureTemplates.visibility = View.GONE
                tvBonusTemplates.visibility = View.GONE
                bRedirectTemplates.visibility = View.GONE
            }
        }
        // Only after a config load, since only then can the video URLs have changed.
        if (afterConfigLoad && !isLiteApp() && !isStandaloneApp) {
            try {
                videoView1.playOrPauseVideoDependingOnScrollPosition(true)
                videoView2.playOrPauseVideoDependingOnScrollPosition(true)
                videoView3.playOrPauseVideoDependingOnScrollPosition(true)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                logException(5, t)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        // Calls the SubscriptionIab version of initPricingViews directly to set up the shared
        // pricing views before this class wires its own listeners.
        super<SubscriptionIab>.initPricingViews()
        val ivImage = if (isLiteApp()) null else findViewById<View>(R.id.ivImage) as? ImageView
        var imageBottom = 0
        var bottomInset = 0
        // Height kept clear at the bottom: the bottom inset, plus the fixed options bar for
        // prompts (its height or a minimum dimension), or 64dp on the full page, plus 80dp for a
        // visible footer in portrait. A trial prompt with a 180px bar, a 150px minimum and a 48px
        // inset gives 228 before the footer.
        val bottomOffset = {
            bottomInset + when {
                showsContinueOption() -> max(
                    findViewById<View>(R.id.llUpgrade)?.height ?: 0,
                    dimenPx(R.dimen.upgrade_retention_continue_height)
                )
                isSpecialOffer() -> max(
                    findViewById<View>(R.id.llUpgrade)?.height ?: 0,
                    dimenPx(R.dimen.upgrade_offer_continue_height)
                )
                isTrialPrompt() -> max(
                    findViewById<View>(R.id.llUpgrade)?.height ?: 0,
                    dimenPx(R.dimen.upgrade_continue_height)
                )
                else -> if (!isLiteApp() && !isStandaloneApp) dpToPx(64) else 0
            } + if (!isLiteApp() && !isStandaloneApp && !isFooterHidden() && !isLandscape()) dpToPx(80) else 0
        }

        // Lite apps hide the whole overview section; standalone apps hide the header image; only
        // the full page sets up the scroll-linked layout below.
        if (isLiteApp()) (llOverview.parent as View).hide()
        else if (isStandaloneApp) ivImage?.hide(true)
        else if (liftOnScrollView != null) {
            liftOnScrollView?.onLaidOut {
                // When layout finds the view already scrolled more than a screen down (for example
                // after recreation) and the options panel in view, the see-pricing bar is slid
                // away.
                if (scrollY > screenSize().y) {
                    if (scrollY >= getChildAt(0).height - height - (clUpgradeOptions?.height ?: 0))
                        rlSeePricing?.animate()?.translationY(height.toFloat())
                }
                // A zero id means no such drawable, and the image load is skipped; otherwise the
                // image is loaded 6/5 of the scroll view's width wide, so 1080 becomes 1296 and
                // gives the strip room to scroll.
                val shutterstockImage = "upgrade_shutterstock".resourceIdOf("drawable")
                if (shutterstockImage != 0)
                    loadImage(shutterstockImage).resize((width * 6f / 5f).toInt(), 0).into(ivShutterstock)
            }
            liftOnScrollView?.viewTreeObserver?.addOnScrollChangedListener(this)
            // The header image is limited to half the screen height minus its top margin, so a
            // 2000px screen with a 100px margin allows 900px; landscape also drops the side
            // margins.
            if (!isSpecialOffer() && ivImage != null) {
                val params = ivImage.layoutParams as ViewGroup.MarginLayoutParams
                if (isLandscape()) {
                    params.leftMargin = 0
                    params.rightMargin = 0
                }
                ivImage.maxHeight = screenSize().y / 2 - params.topMargin
            }
            // Once the image is laid out, the scroll content is inset below it and the overview is
            // given at least the height left in the viewport, for example 2000 − 800 − 300 = 900.
            ivImage?.onLaidOut {
                imageBottom = top + height
                if (!isSpecialOffer()) {
                    liftOnScrollView?.let {
                        it.setTopInset(imageBottom)
                        llOverview.minimumHeight = it.height - imageBottom - bottomOffset()
                    }
                }
            }
            // The svGoogle window is set to 5/6 of its image's height, so a 600px image shows
            // 500px and the rest stays for the scroll-driven pan.
            ivGoogle?.onLaidOut {
                svGoogle?.layoutParams?.height = (height * 5f / 6f).toInt()
                svGoogle?.requestLayout()
            }
        }

        // Both strips consume every touch, so the user cannot scroll them by hand; only
        // onScrollChanged moves them.
        hsvShutterstock?.setOnTouchListener { _, _ -> true }
        svGoogle?.setOnTouchListener { _, _ -> true }

        // In landscape, every view tagged with the centre-in-landscape string is given the shorter
        // screen side minus 24dp as width.
        if (isLandscape()) {
            for (view in allDescendants(llContent)) {
                if (view.tag == stringRes(R.string.center_in_landscape)) {
                    val size = screenSize()
                    view.layoutParams.width = min(size.x, size.y) - dpToPxF(24f).toInt()
                }
            }
        }

        val standalone = isStandaloneApp
        // The view that receives window insets depends on the layout: a standalone prompt uses the
        // overview's great-grandparent, the full page uses the overview, and the rest use its
        // parent.
        val insetsView: View = if (standalone && isPrompt()) {
            if (isLandscape() && !isTablet && !isSpecialOffer() && !isFlatUpgradeStyle)
                findViewById<View>(R.id.llUpgrade)?.background = null
            llOverview.parent.parent.parent as View
        } else if (!isLiteApp() && !standalone) llOverview
        else llOverview.parent as View

        // Baseline padding captured once, before any insets arrive, so every insets pass sets
        // padding from these values instead of adding to its own last result.
        val initialPaddingLeft = insetsView.paddingLeft
        val initialPaddingRight = insetsView.paddingRight
        val initialPaddingTop = insetsView.paddingTop
        val initialPaddingBottom = insetsView.paddingBottom
        // The fixed options area is clUpgradeOptions on the full page and llUpgrade in prompts;
        // its padding is also captured once as a baseline.
        val upgradeOptions: View? = findViewById(if (!isPrompt()) R.id.clUpgradeOptions else R.id.llUpgrade)
        val optionsPaddingLeft = upgradeOptions?.paddingLeft ?: 0
        val optionsPaddingRight = upgradeOptions?.paddingRight ?: 0
        val optionsPaddingBottom = upgradeOptions?.paddingBottom ?: 0
        if (standalone && !isFlatUpgradeStyle && isPrompt() && upgradeOptions != null) upgradeOptions.outlineProvider = null

        // Runs on each insets change; the unqualified setPadding and minimumHeight below act on
        // the receiving view, not the activity.
        insetsView.setOnApplyWindowInsets { insets ->
            val insetTop = insets.systemWindowInsetTop
            val insetLeft = insets.systemWindowInsetLeft
            val insetRight = insets.systemWindowInsetRight
            bottomInset = insets.systemWindowInsetBottom
            var bottom = bottomOffset()
            // The options bar in prompts is padded by the side and bottom insets, and outside lite
            // and standalone apps it gets a background at alpha 230 of 255, with the content's
            // bottom margin set so nothing hides under it.
            if (isPrompt() || isPromptLayoutForced()) {
                upgradeOptions?.setPadding(
                    optionsPaddingLeft + insetLeft, upgradeOptions.paddingTop,
                    optionsPaddingRight + insetRight, optionsPaddingBottom + bottomInset
                )
                if (!isLiteApp() && !isStandaloneApp) {
                    upgradeOptions?.setBackgroundColor(
                        withAlpha(
                            themeColor(this@UpgradeActivity, android.R.attr.colorBackground, colorFor(this@UpgradeActivity, R.color.backgroundLight)),
                            230
                        )
                    )
                    llContent.setMarginBottom(bottom)
                }
            }
            // Views tagged for navigation-bar padding or margin get the side insets added to their
            // stored originals; see originalPaddings for why the originals are stored.
            for (view in allDescendants(llContent)) {
                if (view.tag == stringRes(R.string.add_navigation_bar_padding)) {
                    val padding = originalPaddings[view.hashCode()]
                        ?: Rect(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
                            .also { originalPaddings.put(view.hashCode(), it) }
                    view.setPadding(padding.left + insetLeft, padding.top, padding.right + insetRight, padding.bottom)
                } else if (view.tag == stringRes(R.string.add_navigation_bar_margin)) {
                    (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                        val margins = originalPaddings[view.hashCode()]
                            ?: Rect(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
                                .also { originalPaddings.put(view.hashCode(), it) }
                        params.setMargins(margins.left + insetLeft, margins.top, margins.right + insetRight, margins.bottom)
                    }
                }
            }
            // The see-pricing bar and the options panel are padded by side and bottom insets so
            // their buttons stay clear of the system bars.
            rlSeePricing?.setPadding(insetLeft, 0, insetRight, bottomInset)
            if (!isLiteApp() && !isStandaloneApp) {
                clUpgradeOptions?.setPadding(insetLeft, 0, insetRight, bottomInset)
                // If the image has not been laid out yet, its bottom is read directly, so the
                // minimum height does not take a zero image height.
                if (imageBottom == 0 && ivImage != null) imageBottom = ivImage.top + ivImage.height
                minimumHeight = ((liftOnScrollView ?: contentView)?.height ?: 0) - imageBottom - bottom
            } else if (!isPrompt()) {
                if (clUpgradeOptions?.parent != this) clUpgradeOptions?.setMarginBottom(dpToPx(8) + bottomInset)
            }
            // Only the lite layout, and the standalone layout without an image, add the top inset;
            // the others let the header draw under the status bar.
            val topInset = if (!isLiteApp() && (!isStandaloneApp || ivImage != null)) 0 else insetTop
            // Bottom padding is kept only for lite or standalone screens that are prompts, or
            // whose options panel is a direct child; otherwise it drops to zero and the original
            // bottom padding is used.
            if (isLiteApp() || isStandaloneApp) {
                if (!isPrompt() && clUpgradeOptions?.parent != this) bottom = 0
            } else bottom = 0
            setPadding(
                initialPaddingLeft + insetLeft, initialPaddingTop + topInset,
                initialPaddingRight + insetRight, max(initialPaddingBottom, bottom)
            )
        }

        // A positive per-app count from the remote config replaces every "50" in the reviewed text
        // with that number; a missing or zero value leaves the text as it is.
        val reviewers = Dorderio.config?.optJSONObject("pricing")
            ?.optJSONObject("thousand_reviewers_android")?.optInt(appKey()) ?: 0
        if (reviewers > 0) (findViewById<View>(R.id.tvReviewed) as? TextView)?.text =
            stringRes(R.string.reviewed_by_50000plus_people).replace("50", reviewers.toString())

        val bUpgrade: View? = findViewById(R.id.bUpgrade)
        upgrade.button.upgrade.set(bUpgrade)
        // When a continue option is shown, the normal skip button is hidden and bClose forwards
        // its click to it, so skipping keeps one handler.
        if (showsContinueOption()) {
            skipButton?.visibility = View.GONE
            upgrade.button.skip.set(bClose)
            bClose.setOnClickListener { skipButton?.callOnClick() }
            bClose.visibility = View.VISIBLE
            if (!isLiteApp() && !standalone) findViewById<View>(R.id.tvCancel).visibility = View.GONE
        } else upgrade.button.skip.set(skipButton)

        if (isPrompt()) {
            bLearnMore?.let { learnMore ->
                upgrade.button.learnMore.set(learnMore)
                // Learn more scrolls smoothly to the overview's height, the point where
                // onScrollChanged hides the button again.
                learnMore.setOnClickListener { liftOnScrollView?.smoothScrollTo(0, llOverview.height) }
                animators.add(learnMore.pulse(dpToPxF(6f)))
            }
            // Kotlin's && binds before ||, so weekly is bought for a retention prompt that offers
            // weekly or for any weekly preference; otherwise monthly if preferred, else yearly.
            bUpgrade?.setOnClickListener {
                if (isRetention() && offersWeekly() || prefersWeekly()) buyWeekly()
                else if (prefersMonthly()) buyMonthly()
                else buyYearly()
            }
        } else {
            val bUpgradeMonthly: View = findViewById(R.id.bUpgradeMonthly)
            val bUpgradeAnnually: View = findViewById(R.id.bUpgradeAnnually)
            upgrade.dropDown.paymentMethod.set(paymentMethodSpinner())
            upgrade.button.seePricing.set(bSeePricing)
            upgrade.button.seeUnlock.set(bUnlock)
            upgrade.button.upgradeMonthly.set(bUpgradeMonthly)
            upgrade.button.upgradeYearly.set(bUpgradeAnnually)
            bSeePricing?.setOnClickListener { liftOnScrollView?.fullScroll(View.FOCUS_DOWN) }
            bUnlock?.setOnClickListener { liftOnScrollView?.fullScroll(View.FOCUS_DOWN) }
            // Selectable cards (not Button views) with a main upgrade button use select-then-buy:
            // a tap on the unselected card only switches the selection, and the main button buys
            // the current one. Plain buttons buy at once.
            if (bUpgradeMonthly !is Button && bUpgradeAnnually !is Button && bUpgrade != null) {
                (if (alternativeSelected) bUpgradeMonthly else bUpgradeAnnually).setOptionSelected(true)
                // For example, the first tap on the monthly card raises it and lowers yearly; a
                // second tap buys weekly when offered, else monthly.
                bUpgradeMonthly.setOnClickListener { monthly ->
                    if (!alternativeSelected) {
                        alternativeSelected = true
                        monthly.setOptionSelected(true)
                        bUpgradeAnnually.setOptionSelected(false)
                        refreshPrices()
                    } else if (offersWeekly()) buyWeekly()
                    else buyMonthly()
                }
                bUpgradeAnnually.setOnClickListener { annually ->
                    if (!alternativeSelected) buyYearly()
                    else {
                        alternativeSelected = false
                        annually.setOptionSelected(true)
                        bUpgradeMonthly.setOptionSelected(false)
                        refreshPrices()
                    }
                }
                bUpgrade.setOnClickListener {
                    if (!alternativeSelected) buyYearly()
                    else if (offersWeekly()) buyWeekly()
                    else buyMonthly()
                }
            } else {
                bUpgradeMonthly.setOnClickListener { if (offersWeekly()) buyWeekly() else buyMonthly() }
                bUpgradeAnnually.setOnClickListener { buyYearly() }
            }

            // The unlock offer is only considered for signed-in users; its feature code comes from
            // the reason, and only two reasons map to one.
            val unlockId = if (!isSignedIn()) null else intent.getStringExtra("UNLOCK_ID_VIA_FLUER")
            val feature = if (unlockId != null) {
                if (reason.startsWith("Remove background", true)) "br"
                else if (reason.startsWith("Download", true)) "export"
                else null
            } else null
            if (unlockId != null && feature != null) {
                val featureTitle = intent.getStringExtra("UNLOCK_FEATURE_TITLE")
                val tvUnlockTitle: TextView = findViewById(R.id.tvUnlockTitle)
                // For English, the subtitle auto-sizes uniformly from 8sp to 14sp in 1sp steps and
                // is held to one line.
                if (appLocale().language == Locale.ENGLISH.language) {
                    val tvAppSubtitle: TextView = findViewById(R.id.tvAppSubtitle)
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvAppSubtitle, 8, 14, 1, TypedValue.COMPLEX_UNIT_SP)
                    tvAppSubtitle.setLines(1)
                }
                if (feature == "br") {
                    tvUnlockTitle.setText(R.string.remove_background_for_free)
                    findViewById<TextView>(R.id.tvUnlockDescription)
                        .setText(R.string.install_fluer_and_remove_the_background_once_for_free)
                } else if (featureTitle != null) tvUnlockTitle.text = featureTitle + " - " + stringRes(R.string.free)
                val bDownload: TextView = findViewById(R.id.bDownload)
                upgrade.button.unlock.set(bDownload)
                // Standalone apps hide the least important feature row and give the yearly option
                // a 16dp top margin; otherwise a coroutine checks whether the other app is
                // installed and relabels the button "open".
                if (standalone) {
                    (findViewById<View>(R.id.tvLeastImportantFeature)?.parent as? View)?.visibility = View.GONE
                    (bUpgradeAnnually.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = dpToPxF(16f).toInt()
                } else lifecycleScope.launch {
                    if (App.FLUER.isInstalled(this@UpgradeActivity)) bDownload.setTextResource(R.string.open)
                }
                // With referral unlock enabled, the referral dialog opens with the reason, a
                // request id from this activity's hashCode and the feature title; otherwise the
                // other app is opened for the feature.
                bDownload.setOnClickListener {
                    if (isReferralUnlockEnabled()) {
                        val fragment = DialogScreen.REFERRAL.create()
                        fragment.withArgs("argReason" to reason)
                        fragment.setRequestId(hashCode().toLong())
                        fragment.setDialogTitle(featureTitle)
                        showDialog(fragment)
                    } else lifecycleScope.launch {
                        openInApp(App.FLUER, feature)
                    }
                }
                findViewById<View>(R.id.llUnlock).visibility = View.VISIBLE
                bSeePricing?.let {
                    val params = it.layoutParams as ViewGroup.MarginLayoutParams
                    // Quarters the see-pricing margin, so 32px becomes 8px, making room for the
                    // unlock panel shown above.
                    params.bottomMargin /= 4
                    it.layoutParams = params
                }
                bUnlock?.text = tvUnlockTitle.textString()
                bUnlock?.visibility = View.VISIBLE
                // The unlock id is put in a cancelled result so the caller can still read which
                // unlock was offered.
                setResult(RESULT_CANCELED, Intent().putExtra("UNLOCK_ID_VIA_FLUER", unlockId))
            } else if (unlockId != null) reportError(Exception("Attempting to offer unlocking unsupported feature via Fluer"))
        }

        // Special offers always pay through the store, so they get no picker; the full page uses
        // this class's adapter, and lite or standalone apps use the Iab one.
        if (!isSpecialOffer()) {
            paymentMethodSpinner()?.adapter =
                if (!isLiteApp() && !standalone) PaymentMethodAdapter(this) else Iab.PaymentMethodSpinnerAdapter(this)
            // The listener consumes all touches so the spinner's own popup never opens; a finger
            // lift opens the payment-methods dialog, tagged with this activity's hashCode, which
            // onEventMainThread matches.
            paymentMethodSpinner()?.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    val fragment = DialogScreen.PAYMENT_METHODS.create()
                    fragment.withArgs("item" to hashCode().toLong())
                    showDialog(fragment)
                }
                true
            }
        }
        // Registers the spinner again after the adapter is set; on prompts this is its only
        // registration.
        upgrade.dropDown.paymentMethod.set(paymentMethodSpinner())

        (findViewById<View>(R.id.tvUpgradeTitle) as? TextView)?.let { title ->
            if (standalone && Dorderio.config?.optJSONObject("pricing")?.optBoolean("show_foundation_offer") == true)
                // The foundation-offer title applies only to standalone apps with that config
                // flag; otherwise the default title is built unless a custom title or the flat
                // style is used.
                title.setText(R.string.first_10k_users_only_get_80_off_etc)
            else if (!hasCustomUpgradeTitle && !isFlatUpgradeStyle) title.text =
                if (!isLiteApp() && !standalone) whitespaceRegex().replace(stringRes(R.string.get_s_pro_plus, ""), " ")
                else capitalizeWords(stringRes(R.string.get_s_pro_plus_features, Pricing.planName()))
        }

        // FAQ cards, feature notes and cross-app redirect rows exist only in the full page layout.
        if (!isLiteApp() && !standalone) {
            findViewById<View>(R.id.cvFaq1)?.setOnClickListener { toggleFaq(it) }
            findViewById<View>(R.id.cvFaq2)?.setOnClickListener { toggleFaq(it) }
            findViewById<View>(R.id.cvFaq3)?.setOnClickListener { toggleFaq(it) }
            findViewById<View>(R.id.cvFaq4)?.setOnClickListener { toggleFaq(it) }
            findViewById<View>(R.id.tvFreeLibrary)?.isVisible = hasFreeLibrary()
            tvUseOnWeb?.text = stringRes(R.string.yes_youll_be_able_to_access_all_the_dorderio_pro_plus_features_available_on_the_web_etc).fromHtml()
            tvPoweredByShutterstock?.text = stringRes(R.string.powered_by_shutterstock).fromHtml(SubscriptionIab.LinkClickHandler(this))
            tvPoweredByGoogle?.text = stringRes(R.string.powered_by_google_images).fromHtml(SubscriptionIab.LinkClickHandler(this))
            tvBonusPdf.visibility = View.VISIBLE
            // Without built-in PDF import, the PDF bonus row links to the import tab of the main
            // app.
            if (!hasPdfImport()) {
                bRedirectPdf.visibility = View.VISIBLE
                bRedirectPdf.setOnClickListener { openInApp(App.DORDERIO, "tab/" + toDeepLinkSegment("IMPORT_PDF")) }
            }
            if (isSingleFeatureApp()) {
                tvBonusTemplates.visibility = View.VISIBLE
                bRedirectTemplates.visibility = View.VISIBLE
                bRedirectTemplates.setOnClickListener { openInApp(App.DORDERIO, BottomTab.CREATE.path()) }
            }
            // hidesPrint() == false also rules out a null micro app, so printing is offered for
            // single-feature apps or a micro app that does not hide it.
            if (isSingleFeatureApp() || currentMicroApp()?.hidesPrint() == false) {
                bRedirectPrint.visibility = View.VISIBLE
                bRedirectPrint.setOnClickListener { openInApp(App.DORDERIO, "format?format_id=PRINTABLE_FORMATS") }
            }
            bRedirectScheduler.setOnClickListener { openInApp(App.DORDERIO, BottomTab.SCHEDULE.path()) }
            bRedirectTemplates.setOnClickListener { openInApp(App.DORDERIO, BottomTab.CREATE.path()) }
        }

        // Prices are shown once the views are wired; refreshPrices runs again after each SKU load
        // and option toggle.
        refreshPrices()
        // When the intent carries the unlocked flag, the screen closes right after setup;
        // onNewIntent handles the same flag for a running instance.
        if (intent.getBooleanExtra("UNLOCKED_VIA_FLUER", false)) finish()
    }

    /**
     * Matches loaded store details to the weekly, monthly and yearly slots, using the product
     * line's own SKU list when the line is of that period and the default line otherwise, then
     * shows the prices again.
     */
    override fun onSkuDetailsLoaded(details: List<SkuDetails>) {
        val line = effectiveProductLine()
        // For example, a monthly product line leaves weekly and yearly on their default lines
        // while the monthly slot uses the requested line's SKUs.
        val weeklyLine = if (line != null && line.contains(Constants.PRODUCT_LINE_WEEKLY.substringBefore('_')))
            effectiveProductLine()!! else Constants.PRODUCT_LINE_WEEKLY
        val weeklySkus = productSkus(weeklyLine, listOf(Constants.SKU_WEEKLY)).map { skuFor(it) }
        val monthlyLine = effectiveProductLine().let {
            if (it != null && it.contains(Constants.PRODUCT_LINE_MONTHLY.substringBefore('_'))) effectiveProductLine()!!
            else Constants.PRODUCT_LINE_MONTHLY
        }
        val monthlySkus = productSkus(monthlyLine, listOf(Constants.SKU_MONTHLY)).map { skuFor(it) }
        val yearlyLine = effectiveProductLine().let {
            if (it != null && it.contains(Constants.PRODUCT_LINE_YEARLY.substringBefore('_'))) effectiveProductLine()!!
            else Constants.PRODUCT_LINE_YEARLY
        }
        val yearlySkus = productSkus(yearlyLine, listOf(Constants.SKU_YEARLY)).map { skuFor(it) }
        // Among the loaded details, the one whose SKU comes earliest in the candidate list wins;
        // with candidates [a, b] and details for b and a, a is chosen, and none found gives null.
        weeklySku = details.asSequence().filter { weeklySkus.contains(it.sku) }
            .sortedBy { weeklySkus.indexOf(it.sku) }.firstOrNull()
        monthlySku = details.asSequence().filter { monthlySkus.contains(it.sku) }
            .sortedBy { monthlySkus.indexOf(it.sku) }.firstOrNull()
        yearlySku = details.asSequence().filter { yearlySkus.contains(it.sku) }
            .sortedBy { yearlySkus.indexOf(it.sku) }.firstOrNull()
        refreshPrices()
    }

    /**
     * Maps a product id to a slot by prefix, using each SKU constant up to its last dot, so any
     * variant of a period resolves to that period's loaded details.
     */
    override fun skuDetailsFor(product: String): SkuDetails? = when {
        product.startsWith(Constants.SKU_WEEKLY.substringBeforeLast('.')) -> weeklySku
        product.startsWith(Constants.SKU_MONTHLY.substringBeforeLast('.')) -> monthlySku
        product.startsWith(Constants.SKU_YEARLY.substringBeforeLast('.')) -> yearlySku
        else -> null
    }

    /**
     * Works out per-period price, introductory price, introductory cycles and trial days from
     * store details (GOOGLE) or cached card prices (CARD), then fills either the prompt's single
     * price line or the full page's two option cards.
     */
    override fun showPrices(paymentMethod: PaymentMethod) {
        // A var because the card path sets weekly only when weekly prices exist; 4.95 stays when
        // neither source gives one.
        var weeklyPrice = 4.95
        val monthlyPrice: Double
        val yearlyPrice: Double
        val weeklyIntroPrice: Double?
        val monthlyIntroPrice: Double?
        val yearlyIntroPrice: Double?
        val weeklyPriceText: String?
        val monthlyPriceText: String?
        val yearlyPriceText: String?
        val weeklyIntroText: String?
        val monthlyIntroText: String?
        val yearlyIntroText: String?
        val weeklyIntroCycles: Int
        // Each val is assigned in every branch of the when below; a new PaymentMethod value needs
        // its own branch or this will not compile.
        val monthlyIntroCycles: Int
        val yearlyIntroCycles: Int
        val weeklyTrial: Int?
        val monthlyTrial: Int?
        val yearlyTrial: Int?
        when (paymentMethod) {
            PaymentMethod.GOOGLE -> {
                // A missing SKU counts as zero cycles, which turns off its introductory price and
                // text below.
                weeklyIntroCycles = weeklySku?.introCycleCount() ?: 0
                monthlyIntroCycles = monthlySku?.introCycleCount() ?: 0
                yearlyIntroCycles = yearlySku?.introCycleCount() ?: 0
                // Store prices are in micros, so 990000 becomes 0.99; an introduction needs both a
                // positive amount and at least one cycle.
                weeklyIntroPrice = weeklySku?.takeIf { it.introductoryPriceAmountMicros > 0L && weeklyIntroCycles > 0 }
                    ?.let { it.introductoryPriceAmountMicros / 1E6 }
                monthlyIntroPrice = monthlySku?.takeIf { it.introductoryPriceAmountMicros > 0L && monthlyIntroCycles > 0 }
                    ?.let { it.introductoryPriceAmountMicros / 1E6 }
                yearlyIntroPrice = yearlySku?.takeIf { it.introductoryPriceAmountMicros > 0L && yearlyIntroCycles > 0 }
                    ?.let { it.introductoryPriceAmountMicros / 1E6 }
                weeklySku?.let { weeklyPrice = it.priceAmountMicros / 1E6 }
                // Without loaded details, the fixed prices 12.95 and 89.95 are used for the sums,
                // but the price texts stay null, which hides most labels below.
                monthlyPrice = monthlySku?.let { it.priceAmountMicros / 1E6 } ?: 12.95
                yearlyPrice = yearlySku?.let { it.priceAmountMicros / 1E6 } ?: 89.95
                weeklyIntroText = weeklySku?.takeIf { it.introductoryPriceAmountMicros > 0L && weeklyIntroCycles > 0 }?.introductoryPrice
                monthlyIntroText = monthlySku?.takeIf { it.introductoryPriceAmountMicros > 0L && monthlyIntroCycles > 0 }?.introductoryPrice
                yearlyIntroText = yearlySku?.takeIf { it.introductoryPriceAmountMicros > 0L && yearlyIntroCycles > 0 }?.introductoryPrice
                weeklyPriceText = weeklySku?.price
                monthlyPriceText = monthlySku?.price
                yearlyPriceText = yearlySku?.price
                // A loaded SKU gives its own trial length; without one, the default store trial
                // applies only when it is positive, so zero days becomes null, meaning no trial.
                weeklyTrial = weeklySku.let {
                    if (it != null) it.trialDayCount() else defaultWeeklyTrialDays(false).takeIf { days -> days > 0 }
                }
                monthlyTrial = monthlySku.let {
                    if (it != null) it.trialDayCount() else defaultMonthlyTrialDays(false).takeIf { days -> days > 0 }
                }
                yearlyTrial = yearlySku.let {
                    if (it != null) it.trialDayCount() else defaultYearlyTrialDays(false).takeIf { days -> days > 0 }
                }
            }
            PaymentMethod.CARD -> {
                // Card prices come from the cached "pro" product, keyed by "week", "month" and
                // "year", with the same fixed fallbacks; texts are formatted in the current
                // currency code.
                val prices = Cache.productPrices["pro"]
                val weekPrices = prices?.get("week")
                if (weekPrices != null) priceFrom(weekPrices)?.let { weeklyPrice = it }
                monthlyPrice = priceFrom(prices?.get("month")) ?: 12.95
                yearlyPrice = priceFrom(prices?.get("year")) ?: 89.95
                val format = currencyFormat(currencyCode)
                weeklyPriceText = format.format(weeklyPrice)
                monthlyPriceText = format.format(monthlyPrice)
                yearlyPriceText = format.format(yearlyPrice)
                weeklyTrial = defaultWeeklyTrialDays(true).takeIf { it > 0 }
                monthlyTrial = defaultMonthlyTrialDays(true).takeIf { it > 0 }
                yearlyTrial = defaultYearlyTrialDays(true).takeIf { it > 0 }
                // Card payments never carry introductory pricing, so every intro field is cleared.
                yearlyIntroText = null
                weeklyIntroText = null
                monthlyIntroText = null
                weeklyIntroCycles = 0
                yearlyIntroCycles = 0
                monthlyIntroCycles = 0
                yearlyIntroPrice = null
                weeklyIntroPrice = null
                monthlyIntroPrice = null
            }
        }
        // Cost of a full year on the shorter plans, including introductory pricing
        val weeklyYearCost = if (weeklyIntroPrice != null)
            // For example, 4.95 a week with 0.99 for 4 intro weeks costs 4.95 × 48 + 0.99 × 4 =
            // 241.56 a year.
            weeklyPrice * (52 - weeklyIntroCycles) + weeklyIntroPrice * weeklyIntroCycles
        else weeklyPrice * 52
        // For example, 12.95 a month with 6.95 for 3 intro months costs 12.95 × 9 + 6.95 × 3 =
        // 137.40 a year.
        val monthlyYearCost = if (monthlyIntroPrice != null)
            monthlyPrice * (12 - monthlyIntroCycles) + monthlyIntroPrice * monthlyIntroCycles
        else monthlyPrice * 12
        // These preferences are read once, so every label below works from the same choice.
        val weekly = offersWeekly()
        val monthly = prefersMonthly()
        val preferWeekly = prefersWeekly()
        val tvPrice = findViewById<View>(R.id.tvPrice) as? TextView

        // Prompt branch: a single price line and button text for the preferred period.
        if (isPrompt()) {
            val bUpgrade: TextView = findViewById(R.id.bUpgrade)
            val tvTryForFree: TextView = findViewById(R.id.tvTryForFree)
            // Trial length for the preferred period: weekly when weekly is preferred, else monthly
            // or yearly.
            val promptTrial = if (!preferWeekly) {
                if (monthly) monthlyTrial else yearlyTrial
            } else weeklyTrial
            // Retention copy names the plan to switch to; outside lite and standalone apps the
            // save text goes on the button, otherwise the button gets the switch text and the save
            // text goes to the trial label.
            if (isRetention() && !isSpecialOffer()) {
                val target = if (!isLiteApp() && !isStandaloneApp) bUpgrade else {
                    bUpgrade.setText(
                        if (weekly) R.string.switch_to_weekly_plan
                        else if (monthly) R.string.switch_to_monthly_plan
                        else R.string.switch_to_annual_plan
                    )
                    tvTryForFree
                }
                target.setText(
                    if (weekly) R.string.save_with_weekly_plan
                    else if (monthly) R.string.save_with_monthly_plan
                    else R.string.save_big_with_yearly
                )
            }
            // With a trial, full-page prompts put the day count on the button (except retention),
            // while lite and standalone prompts show it in the trial label.
            if (promptTrial != null) {
                if (!isLiteApp() && !isStandaloneApp) {
                    if (!isRetention()) bUpgrade.text = pluralRes(R.plurals.p_try_d_days_for_free, promptTrial)
                } else {
                    tvTryForFree.visibility = View.VISIBLE
                    tvTryForFree.text = pluralRes(R.plurals.p_day_free_trial, promptTrial)
                }
            } else {
                // Without a trial, the trial label is made invisible (keeping space) on the full
                // page and removed elsewhere; retention in landscape also widens the button to
                // weight 2.
                val visibility = if (!isLiteApp() && !isStandaloneApp) View.INVISIBLE else {
                    if (isRetention() && !isSpecialOffer() && isLandscape())
                        (bUpgrade.layoutParams as LinearLayout.LayoutParams).weight = 2f
                    View.GONE
                }
                tvTryForFree.visibility = visibility
                // A trial prompt without a trial can take its button text from the per-app or
                // global no-trial CTA string name in the remote config; a bad name is logged and
                // the old text kept.
                if (isTrialPrompt()) {
                    Dorderio.config?.optJSONObject("pricing")?.let { pricing ->
                        val cta = pricing.optJSONObject("cta_no_trial_per_app")?.optStringOrNull(appKey())
                            ?: pricing.optStringOrNull("cta_no_trial")
                        if (cta != null) {
                            try {
                                bUpgrade.setText(cta.resourceIdOf("string"))
                            } catch (t: Throwable) {
                                if (t is CancellationException) throw t
                                logException(6, t)
                            }
                        }
                    }
                }
            }
            if (tvPrice != null) {
                // Shows weekly or yearly text unless monthly is preferred, except that a retention
                // prompt offering weekly always shows weekly; a missing price text leaves the line
                // empty.
                var text: String? = if (!monthly || weekly && isRetention()) {
                    if (weekly && isRetention() || preferWeekly) {
                        if (weeklyPriceText == null) null
                        else if (weeklyIntroText == null) stringRes(R.string.s_per_week, weeklyPriceText)
                        else if (weeklyIntroCycles == 1) stringRes(
                            R.string.syntax_s1_then_s2,
                            stringRes(R.string.s_for_the_first_week, weeklyIntroText),
                            stringRes(R.string.s_per_week, weeklyPriceText)
                        )
                        else stringRes(
                            R.string.syntax_s1_then_s2,
                            pluralRes(R.plurals.p_s2_per_week_for_d1_weeks, weeklyIntroCycles, weeklyIntroText),
                            stringRes(R.string.s_per_week, weeklyPriceText)
                        )
                    } else if (yearlyPriceText == null) null
                    else if (yearlyIntroText == null) stringRes(R.string.s_per_year, yearlyPriceText)
                    else if (yearlyIntroCycles == 1) stringRes(
                        R.string.syntax_s1_then_s2,
                        stringRes(R.string.s_for_the_first_year, yearlyIntroText),
                        stringRes(R.string.s_per_year, yearlyPriceText)
                    )
                    else stringRes(
                        R.string.syntax_s1_then_s2,
                        pluralRes(R.plurals.p_s2_per_year_for_d1_years, yearlyIntroCycles, yearlyIntroText),
                        stringRes(R.string.s_per_year, yearlyPriceText)
                    )
                } else if (monthlyPriceText != null) {
                    if (monthlyIntroText == null) stringRes(R.string.s_per_month, monthlyPriceText)
                    else if (monthlyIntroCycles == 1) stringRes(
                        R.string.syntax_s1_then_s2,
                        stringRes(R.string.s_for_the_first_month, monthlyIntroText),
                        stringRes(R.string.s_per_month, monthlyPriceText)
                    )
                    else stringRes(
                        R.string.syntax_s1_then_s2,
                        pluralRes(R.plurals.p_s2_per_month_for_d1_months, monthlyIntroCycles, monthlyIntroText),
                        stringRes(R.string.s_per_month, monthlyPriceText)
                    )
                } else null
                // With a trial, the whole price line is wrapped in the "then" format, reading as
                // what is charged after the trial.
                if (text != null && promptTrial != null) text = stringRes(R.string.syntax_then_s, text)
                tvPrice.text = text
            }
        } else {
            val tvPriceAnnuallyIntro = findViewById<View>(R.id.tvPriceAnnuallyIntro) as? TextView
            val tvPriceAnnuallyBase = findViewById<View>(R.id.tvPriceAnnuallyBase) as? TextView
            val tvPriceMonthlyIntro = findViewById<View>(R.id.tvPriceMonthlyIntro) as? TextView
            val tvPriceMonthlyBase = findViewById<View>(R.id.tvPriceMonthlyBase) as? TextView
            // Full page branch: trial availability follows the selected card, which is yearly
            // unless the alternative is selected, in which case it is weekly when offered, else
            // monthly.
            val hasTrial = if (!alternativeSelected) yearlyTrial != null
            else if (weekly) weeklyTrial != null
            else monthlyTrial != null

            // Without a trial, see-pricing takes an optional CTA string name from the remote
            // config, falling back to the default text, and the save badge is hidden when the
            // alternative is selected.
            if (!hasTrial) {
                bSeePricing?.let { seePricing ->
                    val cta = Dorderio.config?.optJSONObject("pricing")?.optStringOrNull("cta_see_pricing")
                    val ctaId: Int? = if (cta != null) {
                        try {
                            cta.resourceIdOf("string")
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            logException(6, t)
                            null
                        }
                    } else null
                    seePricing.setText(ctaId ?: R.string.continue_to_pricing)
                }
                if (alternativeSelected) tvSave?.visibility = View.GONE
            }

            // Locale.US.language is "en", so this matches every English locale and keeps the price
            // labels to one line each.
            if (appLocale().language == Locale.US.language) {
                tvPriceAnnuallyIntro?.setLines(1)
                tvPriceAnnuallyBase?.setLines(1)
                tvPriceAnnually?.setLines(1)
                tvBilledAnnually?.setLines(1)
                tvPriceMonthlyIntro?.setLines(1)
                tvPriceMonthlyBase?.setLines(1)
                tvPriceMonthly?.setLines(1)
                tvBilledMonthly?.setLines(1)
            }

            // The selected card's introductory text is shown when there is one, otherwise its
            // regular price text.
            val selectedText = if (!alternativeSelected) yearlyIntroText ?: yearlyPriceText
            else if (weekly) weeklyIntroText ?: weeklyPriceText
            else monthlyIntroText ?: monthlyPriceText

            // Layouts with split intro/base views also show the price and due date after the
            // trial, both only while the selected option has one.
            if (tvPriceAnnuallyIntro != null && tvPriceMonthlyIntro != null) {
                if (isLandscape() && (isLiteApp() || isStandaloneApp) && tvPrice != null) {
                    val params = tvPrice.layoutParams as ConstraintLayout.LayoutParams
                    // The price line is constrained to end at the yearly button when there is a
                    // trial and the monthly one otherwise.
                    params.endToEnd = if (hasTrial) R.id.bUpgradeAnnually else R.id.bUpgradeMonthly
                    tvPrice.layoutParams = params
                }
                (findViewById<View>(R.id.tvPriceAfterTrial) as? TextView)?.let {
                    it.isVisible = hasTrial
                    it.text = if (!hasTrial) null else selectedText
                }
                (findViewById<View>(R.id.tvDueAfterTrial) as? TextView)?.let {
                    it.isVisible = hasTrial
                    val trial = if (!alternativeSelected) yearlyTrial else if (weekly) weeklyTrial else monthlyTrial
                    // A missing trial is passed as zero days, though the label is hidden in that
                    // case.
                    it.text = stringRes(R.string.due_s, SubscriptionIab.formatDueDate(trial ?: 0, 1))
                }
            }
            tvPrice?.text = if (hasTrial) formatPrice(selectedText ?: "", 0.0) else selectedText

            // When weekly is offered, the monthly slot's views show weekly prices; weekly and
            // monthly never appear together on the full page.
            if (weekly) {
                if (tvPriceMonthlyIntro != null && tvPriceMonthlyBase != null) {
                    tvPriceMonthlyBase.text = if (weeklyPriceText == null) null else {
                        val base = stringRes(R.string.s_per_week, weeklyPriceText)
                        if (weeklyTrial != null || weeklyIntroText != null) stringRes(R.string.syntax_then_s, base) else base
                    }
                    tvPriceMonthlyIntro.text = if (weeklyIntroText == null) tvPriceMonthlyBase.text
                    else if (weeklyIntroCycles == 1) stringRes(R.string.s_for_the_first_week, weeklyIntroText)
                    else pluralRes(R.plurals.p_s2_per_week_for_d1_weeks, weeklyIntroCycles, weeklyIntroText)
                    // The base line is hidden when it matches the intro line, which happens when
                    // there is no introductory price.
                    tvPriceMonthlyBase.isVisible = tvPriceMonthlyBase.textString() != tvPriceMonthlyIntro.textString()
                    // With a trial, the slot heading shows the trial days; without one, it shows
                    // the period name.
                    if (weeklyTrial != null) tvPriceMonthly?.text = pluralRes(R.plurals.p_day_free_trial, weeklyTrial)
                    else tvPriceMonthly?.setText(R.string.weekly)
                } else if (weeklyTrial != null) tvPriceMonthly?.text = pluralRes(
                    if (!isLiteApp() && !isStandaloneApp) R.plurals.p_day_free_trial_capitalized
                    else R.plurals.p_start_d_day_free_trial, weeklyTrial
                )
                else tvPriceMonthly?.setText(R.string.start_now)
            } else if (tvPriceMonthlyIntro != null && tvPriceMonthlyBase != null) {
                tvPriceMonthlyBase.text = if (monthlyPriceText == null) null else {
                    val base = stringRes(R.string.s_per_month, monthlyPriceText)
                    if (monthlyTrial != null || monthlyIntroText != null) stringRes(R.string.syntax_then_s, base) else base
                }
                tvPriceMonthlyIntro.text = if (monthlyIntroText == null) tvPriceMonthlyBase.text
                else if (monthlyIntroCycles == 1) stringRes(R.string.s_for_the_first_month, monthlyIntroText)
                else pluralRes(R.plurals.p_s2_per_month_for_d1_months, monthlyIntroCycles, monthlyIntroText)
                tvPriceMonthlyBase.isVisible = tvPriceMonthlyBase.textString() != tvPriceMonthlyIntro.textString()
                if (monthlyTrial != null) tvPriceMonthly?.text = pluralRes(R.plurals.p_day_free_trial, monthlyTrial)
                else tvPriceMonthly?.setText(R.string.monthly)
            } else if (monthlyTrial != null) tvPriceMonthly?.text = pluralRes(
                if (!isLiteApp() && !isStandaloneApp) R.plurals.p_day_free_trial_capitalized
                else R.plurals.p_start_d_day_free_trial, monthlyTrial
            )
            else tvPriceMonthly?.setText(R.string.start_now)

            // The yearly slot uses the same intro/base pattern, adding "then" to the base whenever
            // a trial or introduction comes first.
            if (tvPriceAnnuallyIntro != null && tvPriceAnnuallyBase != null) {
                tvPriceAnnuallyBase.text = if (yearlyPriceText == null) null else {
                    val base = stringRes(R.string.s_per_year, yearlyPriceText)
                    if (yearlyTrial == null && yearlyIntroText == null) base else stringRes(R.string.syntax_then_s, base)
                }
                tvPriceAnnuallyIntro.text = if (yearlyIntroText == null) tvPriceAnnuallyBase.text
                else if (yearlyIntroCycles == 1) stringRes(R.string.s_for_the_first_year, yearlyIntroText)
                else pluralRes(R.plurals.p_s2_per_year_for_d1_years, yearlyIntroCycles, yearlyIntroText)
                tvPriceAnnuallyBase.isVisible = tvPriceAnnuallyBase.textString() != tvPriceAnnuallyIntro.textString()
                if (yearlyTrial != null) tvPriceAnnually?.text = pluralRes(R.plurals.p_day_free_trial, yearlyTrial)
                else tvPriceAnnually?.setText(R.string.yearly)
            } else if (yearlyTrial != null) tvPriceAnnually?.text = pluralRes(
                if (!isLiteApp() && !isStandaloneApp) R.plurals.p_day_free_trial_capitalized
                else R.plurals.p_start_d_day_free_trial, yearlyTrial
            )
            else tvPriceAnnually?.setText(R.string.start_now)

            // Made visible first so the branch with no text for it can hide it again below.
            tvBilledMonthly?.visibility = View.VISIBLE
            val billedMonthly = tvBilledMonthly
            if (billedMonthly != null) {
                // Layouts without split intro views put the full charge in this line, chaining
                // intro, base and trial wording; split layouts show a start date or a no-trial
                // note.
                val text: String? = if (tvPriceMonthlyIntro == null || tvPriceMonthlyBase == null) {
                    if (weekly) {
                        if (weeklyPriceText == null) null else {
                            var billed = stringRes(
                                if (yearlyTrial == null) R.string.s_per_week else R.string.s_per_week_no_free_trial,
                                weeklyPriceText
                            )
                            if (weeklyIntroText != null) billed = stringRes(
                                R.string.syntax_s1_then_s2,
                                if (weeklyIntroCycles == 1) stringRes(R.string.s_for_the_first_week, weeklyIntroText)
                                else pluralRes(R.plurals.p_s2_per_week_for_d1_weeks, weeklyIntroCycles, weeklyIntroText),
                                billed
                            )
                            if (weeklyTrial != null) billed = stringRes(R.string.syntax_then_s, billed)
                            billed
                        }
                    } else if (monthlyPriceText == null) null
                    else {
                        var billed = stringRes(
                            if (yearlyTrial == null) R.string.s_per_month else R.string.s_per_month_no_free_trial,
                            monthlyPriceText
                        )
                        if (monthlyIntroText != null) billed = stringRes(
                            R.string.syntax_s1_then_s2,
                            if (monthlyIntroCycles == 1) stringRes(R.string.s_for_the_first_month, monthlyIntroText)
                            else pluralRes(R.plurals.p_s2_per_month_for_d1_months, monthlyIntroCycles, monthlyIntroText),
                            billed
                        )
                        if (monthlyTrial != null) billed = stringRes(R.string.syntax_then_s, billed)
                        billed
                    }
                } else if (weekly && weeklyTrial != null) stringRes(
                    R.string.s1_starting_s2, stringRes(R.string.weekly), SubscriptionIab.formatStartDate(weeklyTrial)
                )
                else if (monthlyTrial != null) stringRes(
                    R.string.s1_starting_s2, stringRes(R.string.monthly), SubscriptionIab.formatStartDate(monthlyTrial)
                )
                else if (yearlyTrial != null) stringRes(R.string.no_free_trial)
                else {
                    tvBilledMonthly?.visibility = View.GONE
                    null
                }
                billedMonthly.text = text
            }

            // Same pattern for the yearly billed line; with split views it shows the yearly start
            // date, a no-trial note when only the other option has a trial, or hides itself.
            tvBilledAnnually?.visibility = View.VISIBLE
            val billedAnnually = tvBilledAnnually
            if (billedAnnually != null) {
                val text: String? = if (tvPriceAnnuallyIntro != null && tvPriceAnnuallyBase != null) {
                    if (yearlyTrial != null) stringRes(
                        R.string.s1_starting_s2, stringRes(R.string.yearly), SubscriptionIab.formatStartDate(yearlyTrial)
                    )
                    else if (if (weekly) weeklyTrial != null else monthlyTrial != null) stringRes(R.string.no_free_trial)
                    else {
                        tvBilledAnnually?.visibility = View.GONE
                        null
                    }
                } else if (yearlyPriceText != null) {
                    var billed = stringRes(
                        if (if (weekly) weeklyTrial == null else monthlyTrial == null) R.string.s_per_year
                        else R.string.s_per_year_no_free_trial,
                        yearlyPriceText
                    )
                    if (yearlyIntroText != null) billed = stringRes(
                        R.string.syntax_s1_then_s2,
                        if (yearlyIntroCycles == 1) stringRes(R.string.s_for_the_first_year, yearlyIntroText)
                        else pluralRes(R.plurals.p_s2_per_year_for_d1_years, yearlyIntroCycles, yearlyIntroText),
                        stringRes(R.string.s_per_year, yearlyPriceText)
                    )
                    if (yearlyTrial != null) stringRes(R.string.syntax_then_s, billed) else billed
                } else null
                billedAnnually.text = text
            }

            // The save badges need at least one price text, so they stay blank on the store path
            // until details load. Savings compare the yearly price (intro price when set) with the
            // weekly or monthly full-year cost worked out above.
            if (weeklyPriceText != null || monthlyPriceText != null || yearlyPriceText != null) {
                val savings = if (weekly) Iab.savingsPercent(yearlyIntroPrice ?: yearlyPrice, weeklyYearCost)
                else Iab.savingsPercent(yearlyIntroPrice ?: yearlyPrice, monthlyYearCost)
                tvBestValue?.text = stringRes(R.string.best_value_save_d, savings)
                tvSave?.text = stringRes(R.string.save_d, savings)
            }
        }
    }

    /**
     * Dismissal is recorded for everything but special offers. Trial prompts opened without
     * PROMPT_FLOW, special offers for users with no account, and welcome screens route onward
     * instead of just closing, unless finishDirectly is set.
     */
    override fun finish() {
        if (!isSpecialOffer()) PremiumPrompt.markDismissed()
        if ((isTrialPrompt() && !intent.getBooleanExtra("PROMPT_FLOW", false) ||
                    isSpecialOffer() && !isSignedIn() && !hasGuestAccount() || isWelcome()) && !finishDirectly
        ) {
            // Users with no account go to the landing screen with the upgrade flag, brought to
            // front if it already exists; super.finish() is passed as startActivityThen's
            // follow-up rather than run first.
            if (!isSignedIn() && !hasGuestAccount()) {
                startActivityThen(
                    intentFor<LandingActivity>("UPGRADE_FLOW" to true)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                ) { super.finish() }
            } else {
                // Otherwise the main screen gets the session, new-user and what's-new flags; the
                // new-user flag is read here, before it may be cleared below.
                val newUser = userPrefs().getBool("prefsKeyNew")
                startActivityThen(
                    intentFor<MainActivity>(
                        "argStartSession" to intent.getBooleanExtra("argStartSession", false),
                        "prefsKeyNew" to newUser,
                        "argSkipWhatsNew" to skipWhatsNew()
                    )
                ) { super.finish() }
                // The new-user flag is cleared only for new users once setup is done, skipped, or
                // not needed outside lite and standalone apps.
                if ((!needsSetup() && !isLiteApp() && !isStandaloneApp || isSetupDone() ||
                            defaultPrefs().getBool("prefsKeySkipSetup")) && newUser
                ) userPrefs().putBool("prefsKeyNew", false)
            }
            // Test users are left out of the skip event and of scheduling the free-version
            // notification worker, which is only enqueued for non-offer trial or welcome routes.
            if (!isTestUser()) {
                Analytics.track("Skipped " + if (!isTrialPrompt() && !isWelcome()) "offer" else "trial")
                if ((isTrialPrompt() && !intent.getBooleanExtra("PROMPT_FLOW", false) || isWelcome()) && !isSpecialOffer())
                    FreeVersionNotificationWorker.enqueue(this)
            }
        } else super.finish()
    }

    /**
     * Any leave suppresses the next onStop finish; a permanent leave also makes finish skip
     * routing.
     */
    override fun onLeaving(temporarily: Boolean) {
        if (!temporarily) finishDirectly = true
        ignoreStop = true
    }

    override fun ignoreNextStop() {
        ignoreStop = true
    }

    /**
     * Clears both leave flags so the onStop and finish behaviour applies again.
     */
    override fun resetLeaving() {
        finishDirectly = false
        ignoreStop = false
    }

    /**
     * Trial and retention screens are reported under prefixed names; trial wins if both apply.
     */
    override val screenName: String?
        get() = when {
            isTrialPrompt() -> "trial_" + super.screenName
            isRetention() -> "retention_" + super.screenName
            else -> super.screenName
        }

    /**
     * The range 0..5 adds six review pages, and only the full page has a tour.
     */
    override fun addPages() {
        if (!isLiteApp() && !isStandaloneApp) {
            for (i in 0..5) addPage(Screen.TOUR_APP_REVIEW)
        }
    }

    override fun onRestoreBillingState(bundle: Bundle?) {}
    override fun onBillingConnected() {}
    /**
     * Billing updates trigger a purchase refresh; connecting and restoring billing state need no
     * extra work here.
     */
    override fun onBillingUpdated() = refreshPurchases()

    /**
     * Every purchase goes through the user's selection; none is made on one tap or on its own, and
     * subscriptions are never consumed.
     */
    override fun allowsOneTapPurchase() = false
    override fun purchasesImmediately() = false
    override fun consumesPurchases() = false
    override fun isOneTimePurchase() = false

    override fun extraParams(): Map<String, String>? = null
    override fun billingDetails(): PaymentSheet.BillingDetails? = null

    /**
     * Card payments and the method picker are off in lite apps, which is why paymentMethodSpinner
     * can be absent.
     */
    override fun supportsCardPayments() = !isLiteApp()
    override fun showsPaymentMethods() = !isLiteApp()
    override fun skipWhatsNew() = shouldSkipWhatsNew()

    /**
     * Refreshes usage as a side effect and always returns false, so purchases never require
     * sign-in here.
     */
    override fun requiresSignIn(): Boolean {
        refreshUsage()
        return false
    }

    override fun hasTransparentStatusBar() = true
    override fun hasTransparentNavigationBar() = true
    override fun drawsBehindSystemBars() = true

    /**
     * Order matters: leave flags are reset first, billing state is restored, the product line and
     * selected option are set, and only then does the tour build views that read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        finishDirectly = false
        ignoreStop = savedInstanceState != null && savedInstanceState.getBoolean(IGNORE_STOP_KEY)
        // Billing state (with the cancelled orders isPrompt reads) is restored before the tour
        // creates its views, since onCreateView reads it.
        super<SubscriptionIab>.onCreate(savedInstanceState)
        // Kept in a local as well as the field, so the checks below can use its smart-cast
        // non-null value.
        val productLine = intent.getStringExtra("PRODUCT_LINE")
        this.productLine = productLine
        // The saved flag, or !isPrompt() on first creation, decides whether to recompute. If true,
        // a yearly line forces yearly, and otherwise the alternative is selected when there is any
        // product line or the preselect preference is set. For example, a fresh full page with a
        // monthly line selects the alternative.
        alternativeSelected = if (savedInstanceState?.getBoolean(ALTERNATIVE_SELECTED_KEY) ?: !isPrompt()) {
            if (productLine != null && productLine.contains(Constants.PRODUCT_LINE_YEARLY.substringBefore('_'))) false
            else productLine != null || defaultPrefs().getBool("preselectAlternativeBillingPeriod")
        } else false
        // The tour's onCreate runs after the product line and selection are set, because view
        // creation reads both.
        super<TourActivity>.onCreate(savedInstanceState)
        breadcrumb("Tapped premium content while not premium: $reason")
        // A session is started only when no referrer unlock is pending; the extra is removed so
        // later reads of the intent, such as in finish, see it as false.
        if (intent.getBooleanExtra("argStartSession", false) &&
            defaultPrefs().getString("prefsKeyReferrerUnlockFeatureViaFluer", null) == null
        ) {
            intent.removeExtra("argStartSession")
            SessionManager.starter?.startSession(this, autoEnter = intent.getBooleanExtra("argAutoEnter", false))
        }
        mainThreadHandler = Handler(Looper.getMainLooper())
        // Records that a trial prompt or special offer was shown to a user who is not signed in.
        if ((isTrialPrompt() || isSpecialOffer()) && !isSignedIn())
            defaultPrefs().putBool("prefsKeyShowedUpgradeToGuest", true)
        // First creation only: marks the screen as seen with a timestamp, tracks it, and adds the
        // business logos fragment on the full page, so recreation does not duplicate these.
        if (savedInstanceState == null) {
            userPrefs().putBool("prefsKeySeenUpgradeScreen", true)
            userPrefs().putLong("prefsKeyTimeLastSeenUpgradeScreen", System.currentTimeMillis())
            trackScreen(if (isTrialPrompt()) "trial prompt" else if (isRetention()) "retention prompt" else "upgrade")
            if (!isLiteApp() && !isStandaloneApp) {
                trackScreen("upgrade scrollable")
                addFragment(Screen.BUSINESS_LOGOS, R.id.businessContainer)
            }
            // A non-zero item id cancels that item's download, export and PDF notifications, and
            // stops the download from resuming after upgrade.
            if (intent.hasExtra("item")) {
                val item = intent.getIntExtra("item", 0)
                if (item != 0) {
                    DownloadProjectService.resumeAfterUpgrade = false
                    NotificationService.cancelNotification<DownloadProjectService>(this, item)
                    NotificationService.cancelNotification<PdfExportService>(this, item)
                    if (hasPdfTools()) {
                        NotificationService.cancelNotification<PdfConvertService>(this, item)
                        NotificationService.cancelNotification<PdfMergeService>(this, item)
                        NotificationService.cancelNotification<ConvertToPdfService>(this, item)
                    }
                    if (hasPdfImport()) NotificationService.cancelNotification<PdfImportService>(this, item)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Start automatic sliding.
        if (getCount() > 1) mainThreadHandler.postDelayed(autoScrollTask, SLIDE_INTERVAL_MS)
        val view = liftOnScrollView
        // Videos are checked only when the content is already scrolled; at the top,
        // onScrollChanged starts them once scrolling begins.
        if (view != null && view.scrollY > 0 && !isLiteApp() && !isStandaloneApp) {
            view.getDrawingRect(visibleRect)
            videoView1.playOrPauseVideoDependingOnScrollPosition()
            videoView2.playOrPauseVideoDependingOnScrollPosition()
            videoView3.playOrPauseVideoDependingOnScrollPosition()
        }
    }

    override fun onPause() {
        // Stops sliding and releases every video; stopVideo clears their flags so onResume can
        // load them again.
        mainThreadHandler.removeCallbacks(autoScrollTask)
        videoView1.stopVideo()
        videoView2.stopVideo()
        videoView3.stopVideo()
        super.onPause()
    }

    /**
     * Both parents save their state before this class adds its two flags, which onCreate reads
     * back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super<TourActivity>.onSaveInstanceState(outState)
        super<SubscriptionIab>.onSaveInstanceState(outState)
        outState.putBoolean(IGNORE_STOP_KEY, ignoreStop)
        outState.putBoolean(ALTERNATIVE_SELECTED_KEY, alternativeSelected)
    }

    /**
     * Handles each scroll of liftOnScrollView: slides the see-pricing bar, toggles learn more,
     * tracks scroll events, pans both image strips and updates video playback.
     */
    override fun onScrollChanged() {
        val view = liftOnScrollView ?: return
        val scrollY = view.scrollY
        val height = view.height
        val child = view.getChildAt(0)
        if (clUpgradeOptions != null) {
            rlSeePricing?.let { seePricing ->
                if (scrollY < child.height - height - clUpgradeOptions!!.height) {
                    if (seePricing.translationY == height.toFloat()) {
                        // Moving 1px off the end value before animating makes the equality checks
                        // fail while the animation runs, so further scroll events do not start it
                        // again.
                        seePricing.translationY = height - 1f
                        seePricing.animate().translationY(0f)
                    }
                } else if (seePricing.translationY == 0f) {
                    seePricing.translationY = 1f
                    seePricing.animate().translationY(height.toFloat())
                }
            }
        }
        if (!isLiteApp() && !isStandaloneApp) {
            val learnMore = bLearnMore
            // Learn more is hidden and disabled once a prompt is scrolled past the overview, with
            // one partial-scroll event tracked; it comes back only at the very top.
            if (learnMore != null && learnMore.isEnabled && isPrompt() && scrollY >= llOverview.height) {
                bLearnMore?.isEnabled = false
                bLearnMore?.hide()
                Analytics.track("Upgrade scrolled partially", mapOf("reason" to reason))
            } else if (bLearnMore?.isEnabled == false && scrollY == 0) {
                bLearnMore?.isEnabled = true
                bLearnMore?.show()
            }
            // Tracked when the content's bottom meets the viewport's bottom and the position
            // changed since the last call.
            if (scrollY != lastScrollY && child.bottom - height - scrollY == 0)
                Analytics.track("Upgrade scrolled to bottom", mapOf("reason" to reason))
        }
        // Scroll the image strips along with their position in the viewport
        hsvShutterstock?.let { strip ->
            val range = view.getChildAt(0).width.toFloat() - strip.width
            // Progress runs from 0 as the strip enters the bottom to 1 as it leaves the top: with
            // scrollY 500, height 1000, summed offsets 1200 and strip height 200, (500 + 1000 −
            // 1200) / 1200 = 0.25.
            val progress = (scrollY + height - strip.top - (strip.parent as View).top - (strip.parent.parent as View).top) /
                    (height.toFloat() + strip.height)
            if (progress in 0f..1f) strip.scrollTo((range * progress).toInt(), 0)
        }
        svGoogle?.let { strip ->
            val stripHeight = strip.height.toFloat()
            val range = view.getChildAt(0).height - stripHeight
            val progress = (scrollY + height - strip.top - (strip.parent as View).top - (strip.parent.parent as View).top -
                    (strip.parent.parent.parent as View).top) / (height + stripHeight)
            // The vertical strip uses the same progress, with one more ancestor in its offset and
            // eased at both ends; values outside 0..1 leave it where it is.
            if (progress in 0f..1f) strip.scrollTo(0, (easeInOut(progress) * range).toInt())
        }
        if (scrollY > 0 && !isLiteApp() && !isStandaloneApp) {
            view.getDrawingRect(visibleRect)
            videoView1.playOrPauseVideoDependingOnScrollPosition()
            videoView2.playOrPauseVideoDependingOnScrollPosition()
            videoView3.playOrPauseVideoDependingOnScrollPosition()
        }
        // Stored last so the bottom-event check above compares against the previous call.
        lastScrollY = scrollY
    }

    /**
     * Both parents need the start call, so each is called explicitly.
     */
    override fun onStart() {
        super<TourActivity>.onStart()
        super<SubscriptionIab>.onStart()
    }

    override fun onStop() {
        super.onStop()
        // A trial prompt opened without PROMPT_FLOW, or a welcome screen, finishes (and routes
        // onward) when it goes to the background. Skipped for special offers, ignored stops,
        // finishing or rotating, and while uploads are pending during an active session.
        if ((isTrialPrompt() && !intent.getBooleanExtra("PROMPT_FLOW", false) || isWelcome()) && !isSpecialOffer() &&
            !ignoreStop && !isFinishing && !isChangingConfigurations && (pendingUploads().isEmpty() || !Dorderio.isSessionActive)
        ) finish()
    }

    override fun onDestroy() {
        // The scroll listener is removed before teardown so no scroll callback reaches a destroyed
        // activity; running animators are cancelled last.
        liftOnScrollView?.viewTreeObserver?.removeOnScrollChangedListener(this)
        super<SubscriptionIab>.onDestroy()
        super<TourActivity>.onDestroy()
        animators.forEach { it.cancel() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A running instance closes when a new intent reports the unlock, matching the check at
        // the end of onCreateView.
        if (intent.getBooleanExtra("UNLOCKED_VIA_FLUER", false)) finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results go to both parents so tour and billing flows each see their own requests.
        super<TourActivity>.onActivityResult(requestCode, resultCode, data)
        super<SubscriptionIab>.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Only events whose id or number equals this activity's hashCode are handled: one starts
     * payment with the chosen method, the other closes the screen.
     */
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdExecuteAction" -> if (event.id == hashCode()) pay(event.data as PaymentMethod, null)
            "cmdNotifySharedLove" -> if (event.number == hashCode()) finish()
        }
    }

    /**
     * Lists store billing and card payment in that order, matching the ordinal lookup in
     * paymentMethod; resource 0 is passed because rows are inflated by hand below.
     */
    class PaymentMethodAdapter(context: Context) : ArrayAdapter<PaymentMethod>(
        context, 0, arrayOf(PaymentMethod.GOOGLE, PaymentMethod.CARD)
    ) {
        /**
         * Reuses a recycled row when given one, otherwise inflates the dropdown row, and sets its
         * text from the method's title resource.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: parent.inflate(R.layout.item_spinner_dropdown)
            view.findViewById<TextView>(android.R.id.text1).setText(getItem(position)!!.titleRes)
            return view
        }

        /**
         * The closed spinner uses the same row as the dropdown, so both show the same title.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            getDropDownView(position, convertView, parent)
    }
}
