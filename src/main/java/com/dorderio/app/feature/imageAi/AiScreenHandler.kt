package com.dorderio.app.feature.imageAi

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.buyCredits
import com.dorderio.app.utilities.hasProAccess
import java.lang.ref.WeakReference

/**
 * Shows the AI image and logo screen ([AiScreenComposables]) in a host screen's [ComposeView] and
 * keeps its state: the picking flow it works for, the prompt, the colour, and the logo it produced.
 * The host ([AiScreenHost]) is asked for colour picks and hears of taken results and closing. A handler
 * made by [createDetached] has no view and is never available.
 */
class AiScreenHandler private constructor(
    activity: Activity?,
    host: AiScreenHost?,
    composeView: ComposeView?,
    val brandKitContext: BrandKitContext?,
    private val autoStart: Boolean,
    val fullScreen: Boolean
) {
    private var activityRef = WeakReference(activity)
    private var hostRef = WeakReference(host)
    private var view: ComposeView? = composeView

    private var visibleState by mutableStateOf(false)

    var flow: MediaPickingFlow? = null
        private set

    /** The screen is asked for a logo, by the picker's rule for its AI entry (MediaPicker.AiHeaderViewHolder) or the logo maker's screen. */
    val isLogo: Boolean
        get() = flow.let { it == null || it == MediaPickingFlow.LIBRARY_ICON || it == MediaPickingFlow.AI_LOGO_MAKER || it.name.endsWith("_LOGO") }

    /** The key of the request the screen was opened for (a picker action or a host's id). */
    var requestKey: String? = null
        private set

    var prompt: String? = null
        private set

    var onboardingWorkspace: String? = null
        private set

    var addToBrandKitLabel: String? = null
        private set

    var industry: String? = null
        private set

    /** The command the screen was opened with, if any. */
    var action: String? = null
        private set

    val isVisible: Boolean
        get() = visibleState

    var isGenerating = false
        private set

    /** Counts the generations asked of the screen; the screen opens its generation view on each new one. */
    var generationRequest by mutableStateOf(0)
        private set

    /** Whether the screen was opened by a setup wizard step rather than by the user. */
    var isAiWizardAction = false
        private set

    var aiLogoHidden = false
        private set

    /** The url of the logo or image the screen produced or was given. */
    var logo: String? = null
        private set

    var logoThumbUrl: String? = null
        private set

    /** Extra information that came with [logo]. */
    var logoExtra: String? = null
        private set

    var brandColor: Int? = null

    /** The colour picked for the logo, as state: the logo screen shows a pick made while it is open. */
    var selectedColor: Int? by mutableStateOf(null)
        @JvmName("putSelectedColor") private set

    init {
        composeView?.let { attachView(it) }
    }

    private fun attachView(composeView: ComposeView) {
        view = composeView
        composeView.visibility = if (visibleState) View.VISIBLE else View.GONE
        composeView.setContent {
            if (visibleState)
                CompositionLocalProvider(AiScreenComposables.LocalAiScreenHandler provides this) {
                    AiScreenComposables.composable()
                }
        }
    }

    private fun setVisible(visible: Boolean) {
        visibleState = visible
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** The screen is open on its host (a handler without a view never is). */
    fun isAvailable(): Boolean = view != null && visibleState && activityRef.get()?.isFinishing == false

    fun isLoading(): Boolean = isGenerating

    fun isShowingResults(): Boolean = visibleState && logo != null

    /**
     * Opens the screen for [flow]. With [wizard] the screen counts as a setup wizard step; with an
     * [initialPrompt] and auto start, generation is requested from the host right away.
     */
    fun show(
        activity: Activity,
        flow: MediaPickingFlow?,
        key: String?,
        wizard: Boolean = false,
        onboardingWorkspace: String? = null,
        initialPrompt: String? = null,
        addToBrandKitLabel: String? = null,
        action: String? = null
    ) {
        if (activityRef.get() !== activity)
            activityRef = WeakReference(activity)
        if (activity is AiScreenHost && hostRef.get() !== activity)
            hostRef = WeakReference(activity)

        this.flow = flow ?: hostRef.get()?.mediaPickingFlow
        requestKey = key
        isAiWizardAction = wizard
        this.onboardingWorkspace = onboardingWorkspace
        this.addToBrandKitLabel = addToBrandKitLabel
        this.action = action
        if (initialPrompt != null)
            prompt = initialPrompt

        val wasHidden = aiLogoHidden
        aiLogoHidden = false
        setVisible(true)
        if (wasHidden)
            hostRef.get()?.onAiLogoStateChanged()

        if (autoStart && initialPrompt != null)
            generate()
    }

    /** Opens the screen for the host's own flow. */
    fun start() {
        val activity = activityRef.get() ?: return
        show(activity, hostRef.get()?.mediaPickingFlow, requestKey)
    }

    /** Opens the screen for an image a page of the host asked for. */
    fun requestImage(activity: Activity, flow: MediaPickingFlow, key: String?, industry: String? = null) {
        this.industry = industry
        show(activity, flow, key)
    }

    /** Opens the screen as the logo step of a setup wizard. */
    fun goToImageWizard(activity: Activity, flow: MediaPickingFlow, screenName: String, extra: String? = null) {
        logoExtra = extra
        show(activity, flow, screenName, wizard = true)
    }

    /** Starts the wizard step again, dropping the logo it produced. */
    fun reRunAiWizard() {
        val activity = activityRef.get() ?: return
        logo = null
        logoThumbUrl = null
        show(activity, flow, requestKey, wizard = true)
    }

    /** Opens the screen for an image of [requestedFlow] described by [prompt]. */
    fun onImageGenerated(
        context: Context,
        flow: MediaPickingFlow,
        requestedFlow: String,
        logoAi: Boolean,
        prompt: String?,
        logName: String
    ) {
        val activity = context as? Activity ?: activityRef.get() ?: return
        Analytics.logEvent("AI image requested", mapOf("source" to logName, "logo" to logoAi.toString()))
        show(activity, flow, requestedFlow, initialPrompt = prompt?.takeIf { it.isNotBlank() })
    }

    private fun generate() {
        isGenerating = true
        generationRequest++
    }

    /** The screen opened or closed its generation view. */
    fun onGenerationScreenChanged(open: Boolean) {
        isGenerating = open
    }

    /** The AI service refused the generation for want of credits: the credit packs are offered. */
    fun onNoCredits() {
        isGenerating = false
        activityRef.get()?.buyCredits("AI ${if (flow?.name?.contains("LOGO") == true) "logo" else "image"} from ${requestKey ?: flow?.name ?: ""}")
    }

    /**
     * The user took the generated logo: it becomes the result, the host hears generation is done (a picker host
     * closes), and it goes to the flow it was made for as a picked medium (an AI-made one, so a brand kit tags it) 500 ms
     * later, as the pickers deliver a pick, once the screen below has started again.
     */
    fun onLogoGenerated(url: String?, thumbUrl: String?, name: String?) {
        setLogo(url, thumbUrl)
        logoExtra = name
        hostRef.get()?.onGenerate()
        if (url != null)
            BusEvent("cmdMediaSelected", requestKey, obj = brandKitContext, mediaPickingFlow = flow,
                media = Media(Media.typeOnlineUrl).also { it.url = url; it.aiGenerated = true }).postDelayed(500L)
    }

    /** The screen's colour row: the host's colour picker opens, starting from [color]. */
    fun pickColor(color: Int?) {
        hostRef.get()?.onColorSelected(color)
    }

    /** A logo arrived from the screen: it is shown as the result. */
    fun onLogoGenerated(assetUrl: String?, extra: String?) {
        isGenerating = false
        logo = assetUrl
        logoExtra = extra
    }

    fun setLogo(url: String?, thumbUrl: String?) {
        isGenerating = false
        logo = url
        logoThumbUrl = thumbUrl
    }

    /** The logo screen was hidden by the host's page. */
    fun onLogoHidden() {
        aiLogoHidden = true
        setVisible(false)
        hostRef.get()?.onAiLogoStateChanged()
    }

    fun hide() {
        if (!visibleState)
            return
        setVisible(false)
        hostRef.get()?.onAiScreenClosed()
    }

    /** Steps back inside the screen, from the result to the prompt, then closes it; false when it is not shown. */
    fun onBackPressed(): Boolean {
        if (!visibleState)
            return false
        hostRef.get()?.onBackPressed3()
        if (isShowingResults()) {
            logo = null
            logoThumbUrl = null
        } else {
            hide()
            hostRef.get()?.onDismiss()
        }
        return true
    }

    fun goBack(): Boolean = onBackPressed()

    fun handleBack(): Boolean = onBackPressed()

    /** A colour the host's picker returned. */
    fun setColor(color: Int?) {
        selectedColor = color
    }

    fun applyColor(color: Int?) = setColor(color)

    fun setSelectedColor(color: Int?) = setColor(color)

    /** A colour of the user's branding: it also becomes the brand colour. */
    fun applyBrandingColor(color: Int?) {
        brandColor = color
        setColor(color)
    }

    /**
     * Hands the result on once the user may use it: AI results need pro access, so nothing is
     * taken before that.
     */
    fun confirmSelection() {
        if (logo != null && hasProAccess())
            hide()
    }

    fun onProUnlocked() = confirmSelection()

    fun refreshAccess() = confirmSelection()

    /** Reports a bad result. */
    fun report() {
        Analytics.logEvent("AI result reported", mapOf("flow" to (flow?.name ?: ""), "url" to (logo ?: "")))
    }

    fun rateAi() = report()

    /**
     * Lets go of [activity] and its view once it is gone; a host that finished (rather than one being recreated)
     * takes the state along, so the screen's next start begins afresh.
     */
    fun detach(activity: Activity) {
        if (activityRef.get() === activity || activityRef.get() == null) {
            activityRef = WeakReference(null)
            hostRef = WeakReference(null)
            view?.disposeComposition()
            view = null
            if (activity.isFinishing)
                handlers.values.remove(this)
        }
    }

    fun onDestroy(activity: Activity) = detach(activity)

    fun onHostDestroyed(activity: Activity) = detach(activity)

    fun release(activity: Activity) = detach(activity)

    companion object {
        // One handler per host screen class, so the screen's state outlives a recreated activity
        private val handlers = HashMap<String, AiScreenHandler>()

        fun create(
            activity: Activity,
            host: AiScreenHost,
            composeView: ComposeView,
            brandKitContext: BrandKitContext? = null,
            autoStart: Boolean = true,
            fullScreen: Boolean = true
        ) = AiScreenHandler(activity, host, composeView, brandKitContext, autoStart, fullScreen)

        /** The handler the same screen had before it was recreated, or a new one; [showOnStart] opens it at once. */
        fun getOrCreate(activity: Activity, host: AiScreenHost, composeView: ComposeView, showOnStart: Boolean = true): AiScreenHandler {
            val key = activity.javaClass.name
            val handler = handlers[key]?.also {
                it.activityRef = WeakReference(activity)
                it.hostRef = WeakReference(host)
                it.attachView(composeView)
            } ?: create(activity, host, composeView).also { handlers[key] = it }
            if (showOnStart && !handler.isVisible)
                handler.show(activity, host.mediaPickingFlow, null)
            return handler
        }

        /** A handler without a screen, for hosts that have no place for it. */
        fun createDetached() = AiScreenHandler(null, null, null, null, autoStart = false, fullScreen = false)
    }
}
