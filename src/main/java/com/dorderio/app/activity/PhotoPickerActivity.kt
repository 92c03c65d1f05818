/*
 * Hosts a tabbed image picker whose pages are chosen from intent flags, sign-in state and the
 * current picking flow, and sits over an AI image screen shown in a Compose view. onCreate reads
 * the intent extras into fields before the base class starts. rebuildPages uses those fields to
 * decide which pages exist and in what order, and onPageFragmentBound copies the same settings
 * into each page's arguments. Selections are gathered in MediaPickerViewModel. Its state drives
 * the add button, and its events are forwarded on the bus before the activity finishes. Bus events
 * and activity results route AI requests, colour picks and upgrade offers to the AI handler.
 */
package com.dorderio.app.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.feature.imageAi.AiScreenHandler
import com.dorderio.app.feature.imageAi.AiScreenHandler2
import com.dorderio.app.fragments.create.MediaPicker
import com.dorderio.app.fragments.create.ImageSendEvent as MediaPickerEffect
import com.dorderio.app.fragments.create.MediaPickerAction as MediaPickerIntent
import com.dorderio.app.fragments.create.MediaPickerViewModel
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.canUseAi
import com.dorderio.app.utilities.creditCount
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.hasWorkspace
import com.dorderio.app.utilities.isProUser
import com.dorderio.app.utilities.isRestrictedUser
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isStockEnabled
import com.dorderio.app.utilities.offerUpgrade
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.takeIfNotEmpty
import com.dorderio.businesscards.R
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@AndroidEntryPoint
class PhotoPickerActivity : Hilt_PhotoPickerActivity(), AiScreenHandler2 {

    /**
     * Set from the intent in onCreate. When true, the gallery, Facebook, previously uploaded and
     * more pages are left out, and the stock pages are too, so only asset pages can appear.
     */
    private var brandAssetsOnly = false
    /**
     * Set from the intent in onCreate. Together with the new-user preference it can hide the asset
     * and previously uploaded pages, and it changes the logo title and the brand kit context
     * passed to pages.
     */
    private var automationFlow = false

    /**
     * Only a MediaPicker page reports how many items the user has picked; any other page counts as
     * one item.
     */
    override val selectedCount: Int
        get() = if (fragments[selectedPosition] is MediaPicker) viewModel.state.value.selection.size else 1

    override fun restoreSelectedPage(value: Int) {
        selectedPage = value
    }

    /**
     * For ADD_EXTRA the last page index is maxImageCount, and for ADD_AI it is 0. Every other
     * action uses the base value, and writes always go to the base.
     */
    override var lastPageIndex: Int
        get() = when {
            pickerAction == "ADD_EXTRA" -> maxImageCount
            pickerAction == "ADD_AI" -> 0
            else -> super.lastPageIndex
        }
        set(value) {
            super.lastPageIndex = value
        }

    override fun onBackPressed3() {
    }

    override var mediaPickingFlow: MediaPickingFlow = MediaPickingFlow.LIBRARY_IMAGE

    /**
     * Unsynchronized lazy lookups like this one assume the views are only touched on the main
     * thread, after the layout is set.
     */
    override val countView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvAddImages) }

    /**
     * Wires the selection count to the add button, forwards finished selections, and reopens the
     * AI screen if the intent asks for it.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Starts with the zero-count text; the state collector below replaces it once the state is
        // emitted.
        addImagesButton.text = getQuantityStringWithArgs(R.plurals.p_add_d_images, 0)

        addImagesButton.setOnClickListener {
            viewModel.handleEvent(MediaPickerIntent.Reset)
        }

        // Only a change in count passes the filter, so the button is updated once per count change
        // and not on every state emission.
        viewModel.state
            .distinctUntilChanged { old, new -> old.count == new.count }
            .onEach {
                addImagesButton.isVisible = it.count > 0
                addImagesButton.text = getQuantityStringWithArgs(R.plurals.p_add_d_images, it.count)
            }
            .launchIn(lifecycleScope)

        // Each event from the view model is handled as a finished selection: the images are posted
        // on the bus under the picker action and flow, then the activity closes.
        viewModel.events
            .onEach { event ->
                val images = (event as MediaPickerEffect.SendImages).data

                BusEvent(
                    "cmdMediaListSelected",
                    pickerAction,
                    data = images,
                    pickingFlow = mediaPickingFlow
                )
                    .postDelayed(10L)

                finish()
            }
            .launchIn(lifecycleScope)

        // The AI image request stores this extra (see cmdAiImageRequested), so when the activity
        // is rebuilt the AI screen opens again for the same flow and prompt. onGenerate removes
        // the extra so this stops once generation starts.
        val requestedFlowName = intent.getStringExtra("argAiImageRequestedFlow")

        if (requestedFlowName != null) {
            aiScreenHandler.show(
                this@PhotoPickerActivity,
                MediaPickingFlow.valueOf(requestedFlowName),
                pickerAction,
                onboardingWorkspace = onboardingWorkspace,
                initialPrompt = intent.getStringExtra("argReason").takeIfNotEmpty(),
                addToBrandKitLabel = addToBrandKitLabel,
            )
        } else if (pickerAction == "ADD_AI") {
            // An ADD_AI action opens the AI screen straight away using the activity's own flow.
            aiScreenHandler.show(
                this@PhotoPickerActivity,
                mediaPickingFlow,
                pickerAction,
                onboardingWorkspace = onboardingWorkspace,
                initialPrompt = intent.getStringExtra("argReason").takeIfNotEmpty(),
                addToBrandKitLabel = addToBrandKitLabel,
            )
        }
    }

    /**
     * Opens the colour picker for the AI screen. The result comes back in onActivityResult under
     * the same request code.
     */
    override fun onColorSelected(selectedColor: Int?) {
        val i = createIntent(
            this,
            ColorPickerActivity::class.java,
            "argShowBrandKitAndAddToRecent" to true,
            "item" to selectedColor,
            "argBrandAssetsOnly" to brandAssetsOnly,
        )

        // The activity's brand kit context is reduced to the default context, switched to company
        // or user by isCompany, and passed on as its ordinal.
        brandKitContext?.let {
            i.putExtra("argBrandKitContext", BrandKitContext.defaultContext().forCompany(it.isCompany).ordinal)
        }

        // Request code for the color picker result
        startActivityForResult(i, 9103)
    }

    /**
     * Logo, QR logo and icon flows use maxImageCount as the tab index. CONVERT_IMAGE opens tab 1
     * when stock pages are allowed, and every other flow uses the base value.
     */
    override var selectedTab: Int
        get() = when (mediaPickingFlow) {
            MediaPickingFlow.QR_LOGO,
            MediaPickingFlow.EDITOR_QR_LOGO,
            MediaPickingFlow.LIBRARY_LOGO,
            MediaPickingFlow.LIBRARY_ICON -> maxImageCount
            MediaPickingFlow.CONVERT_IMAGE -> if (!brandAssetsOnly && isStockEnabled()) 1 else super.selectedTab
            else -> super.selectedTab
        }
        set(value) {
            super.selectedTab = value
        }

    /**
     * The "_MLS" suffix keeps the tab group of an MLS launch apart from a plain launch.
     */
    override val tabGroupName: String
        get() = super.tabGroupName + if (intent.hasExtra("argMlsImages")) "_MLS" else ""

    /**
     * Removing the requested-flow extra means a rebuilt activity will not reopen the AI screen. In
     * the AI-only cases (ADD_AI action or argAiFlow) the picker closes once generation starts.
     */
    override fun onGenerate() {
        intent.removeExtra("argAiImageRequestedFlow")

        if (pickerAction == "ADD_AI" || intent.getBooleanExtra("argAiFlow", false))
            finish()
    }

    /**
     * Caption for the AI screen's confirm action. Library flows with a brand kit context name the
     * target asset set, for example "Add to" with the workspace assets string for a company
     * context. Slideshow, background removal and add-image flows get their own strings, and
     * everything else gets null.
     */
    val addToBrandKitLabel: String?
        get() = when {
            brandKitContext != null && mediaPickingFlow.name.startsWith("LIBRARY") -> {
                val c = when {
                    brandKitContext?.isCompany == true -> R.string.workspace_assets
                    else -> R.string.my_assets
                }

                getStringWithArgs(R.string.add_to_s, getStringRes(c))
            }
            mediaPickingFlow == MediaPickingFlow.IMAGE_FOR_VIDEO ||
            mediaPickingFlow == MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO -> getStringRes(R.string.create_slideshow)
            mediaPickingFlow == MediaPickingFlow.EDITOR_IMAGE_FOR_VIDEO -> getStringRes(R.string.add_image_slideshow)
            mediaPickingFlow == MediaPickingFlow.REMOVE_BACKGROUND -> getStringRes(R.string.remove_background)
            mediaPickingFlow == MediaPickingFlow.ADD_IMAGE -> getStringRes(R.string.use)
            else -> null
        }

    /**
     * The AI handler always sees the back press first. If it consumes it, back stops here when
     * this is not an AI-only launch or the AI screen is still visible. Otherwise, or if it did not
     * consume it, the base class handles back.
     */
    override fun handleBackPressed(): Boolean =
        aiScreenHandler.onBackPressed() && (
            pickerAction != "ADD_AI" && !intent.getBooleanExtra("argAiFlow", false) ||
            aiScreenHandler.isVisible
        ) || super.handleBackPressed()

    /**
     * Adds pages in a fixed order: MLS, stock, gallery, assets, Facebook, previously uploaded,
     * more. Each page is added only when its own condition holds.
     */
    override fun rebuildPages() {
        // New users in an automation flow get neither the asset pages nor previously uploaded
        // uploads; see the two checks of isNewUser below.
        val isNewUser = prefs.getBoolean("prefsKeyNew")

        if (intent.hasExtra("argMlsImages"))
            addPageWithTitle(
                Screen.MLS_PHOTO_PICKER,
                currentCompany()?.companyName ?: "MLS",
                key = imagePicker.button.mls.key
            )

        // Which stock page appears depends on the flow. QR_IMAGE needs sign-in, and other flows
        // whose name contains IMAGE or BACKGROUND get photos. Logo and icon flows get elements,
        // with QR_LOGO also needing sign-in.
        if (!brandAssetsOnly && isStockEnabled()) {
            // Background removal and add image contain those words in their names but get no stock
            // page.
            if (mediaPickingFlow == MediaPickingFlow.REMOVE_BACKGROUND || mediaPickingFlow == MediaPickingFlow.ADD_IMAGE) {
                // Do nothing
            } else if (
                when {
                    mediaPickingFlow == MediaPickingFlow.QR_IMAGE -> isSignedIn()
                    else -> mediaPickingFlow.name.contains("IMAGE") || mediaPickingFlow.name.contains("BACKGROUND")
                }
            ) {
                addPage(
                    Screen.ONLINE_PHOTO_PICKER,
                    R.string.stock,
                    key = imagePicker.button.stock.key,
                )
            } else if (
                mediaPickingFlow == MediaPickingFlow.LIBRARY_LOGO ||
                mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON ||
                mediaPickingFlow == MediaPickingFlow.EDITOR_QR_LOGO ||
                mediaPickingFlow == MediaPickingFlow.QR_LOGO && isSignedIn()
            ) {
                addPage(
                    Screen.ONLINE_ELEMENT_PICKER,
                    R.string.stock,
                    key = imagePicker.button.stock.key,
                )
            }
        }

        if (!brandAssetsOnly) {
            addPage(
                Screen.DEVICE_PHOTO_PICKER,
                R.string.gallery,
                key = imagePicker.button.gallery.key,
            )
        }

        // Either the user is not new or this is not an automation flow, and in both cases a
        // signed-in account is needed for asset pages.
        if ((!isNewUser || !automationFlow) && isSignedIn()) {
            val galleryString = getStringRes(
                if (brandKitContext?.isCompany == true)
                    R.string.workspace_assets
                else
                    R.string.my_assets
            )

            if (
                !automationFlow && brandKitContext?.isBrandKitSetup() != true &&
                mediaPickingFlow.name.startsWith("LIBRARY") &&
                mediaPickingFlow != MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO
            ) {
                if (brandKitContext?.isBrandKitSetup() == true) {
                    when (mediaPickingFlow) {
                        MediaPickingFlow.LIBRARY_LOGO -> {
                            if (brandKitContext!!.showsLogos()) {
                                addPageWithTitle(
                                    Screen.BRAND_KIT_LOGOS,
                                    galleryString,
                                    key = imagePicker.button.brandKit.key,
                                )
                            }
                        }
                        MediaPickingFlow.LIBRARY_ICON -> {
                            addPageWithTitle(
                                Screen.BRAND_KIT_ICONS,
                                galleryString,
                                key = imagePicker.button.brandKit.key,
                            )
                        }
                        MediaPickingFlow.LIBRARY_IMAGE -> {
                            addPageWithTitle(
                                Screen.BRAND_KIT_IMAGES,
                                galleryString,
                                key = imagePicker.button.brandKit.key,
                            )
                        }
                        MediaPickingFlow.LIBRARY_BACKGROUND -> {
                            addPageWithTitle(
                                Screen.BRAND_KIT_IMAGES,
                                galleryString,
                                key = imagePicker.button.brandKit.key,
                            )
                        }
                        else -> Unit
                    }
                }
            } else {
                // Used by the branch below. Logo and QR logo flows open logo assets, the icon flow
                // opens icons, and all other flows open images.
                val screenForFlow = when (mediaPickingFlow) {
                    MediaPickingFlow.LIBRARY_LOGO,
                    MediaPickingFlow.EDITOR_QR_LOGO,
                    MediaPickingFlow.QR_LOGO -> Screen.BRAND_KIT_LOGOS
                    MediaPickingFlow.LIBRARY_ICON -> Screen.BRAND_KIT_ICONS
                    else -> Screen.BRAND_KIT_IMAGES
                }

                val context = brandKitContext

                // A known context on a non-QR flow gives a single asset page, keyed as company or
                // personal by isCompany.
                if (context != null &&
                    mediaPickingFlow != MediaPickingFlow.EDITOR_QR_LOGO &&
                    mediaPickingFlow != MediaPickingFlow.QR_LOGO
                ) {
                    addPageWithTitle(
                        screenForFlow,
                        galleryString,
                        key = when {
                            context.isCompany -> imagePicker.button.companyAssets
                            else -> imagePicker.button.brandKit
                        }.key
                    )
                } else {
                    // Without a fixed context, or for QR logo flows, personal assets are listed,
                    // plus workspace assets when the user has a workspace. Both pages use the same
                    // screen, so onPageFragmentBound tells them apart by position.
                    addPage(
                        screenForFlow,
                        R.string.my_assets,
                        key = imagePicker.button.brandKit.key
                    )

                    if (hasWorkspace()) {
                        addPage(
                            screenForFlow,
                            R.string.workspace_assets,
                            key = imagePicker.button.companyAssets.key
                        )
                    }
                }
            }
        }

        if (!brandAssetsOnly) {
            addPage(
                Screen.FACEBOOK_PHOTO_PICKER,
                R.string.facebook,
                key = imagePicker.button.facebook.key,
            )

            // The previously uploaded page also needs a user who is not restricted.
            if ((!isNewUser || !automationFlow) && !isRestrictedUser() && isSignedIn()) {
                addPage(
                    Screen.PLATFORM_PHOTO_PICKER,
                    R.string.previously_uploaded,
                    key = imagePicker.button.previouslyUploaded.key,
                )
            }

            addPage(Screen.MEDIA_SOURCE_PICKER, R.string.more, key = imagePicker.button.more.key)
        }
    }

    /**
     * The result is 6 or 5, minus 1 unless the user is signed in and not restricted. Signed in and
     * unrestricted in LIBRARY_LOGO with a brand kit set up gives 6 - 0 = 6. LIBRARY_ICON with a
     * brand kit but no workspace gives 5 - 0 = 5. A user who is not signed in gives 5 - 1 = 4. It
     * serves as a page or tab index, not a selection limit.
     */
    val maxImageCount get() =
        (if (isSignedIn()) {
            if (mediaPickingFlow.name.startsWith("LIBRARY") &&
                mediaPickingFlow != MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO
            ) {
                val isIconFlow = mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON

                if (brandKitContext?.isBrandKitSetup() == true && (!isIconFlow || hasWorkspace())) 6 else 5
            }
            else 6
        } else 5) - (if (!isRestrictedUser() && isSignedIn()) 0 else 1)

    /**
     * An empty value means no onboarding workspace; it is then left out of page arguments.
     */
    private var onboardingWorkspace: String = ""

    private var folderId: Long = 0

    /**
     * Null unless the intent carries a context ordinal or asks for brand assets only. The lazy AI
     * handler captures it when first created.
     */
    private var brandKitContext: BrandKitContext? = null

    /**
     * Request code 9103 is the colour picker opened by onColorSelected. Every other result goes
     * out on the bus so pages can handle their own requests.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode != 9103) {
            BusEvent(
                "cmdPickerOnActivityResult",
                number = requestCode,
                data = resultCode,
                extra = data
            )
                .postDelayed()
        } else if (resultCode == RESULT_OK && data != null && data.hasExtra("item")) {
            // A missing extra reads as -1; a colour of 0 reaches the AI screen as null.
            val color = data.getIntExtra("item", -1)
            aiScreenHandler.applyColor(if (color != 0) color else null)
        }
    }

    /**
     * Fields are filled from the intent before super.onCreate, so everything the base class does
     * during creation already sees them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        brandAssetsOnly = intent.getBooleanExtra("argBrandAssetsOnly", false)
        automationFlow = intent.getBooleanExtra("argAutomationFlow", false)

        // -1 means no context was passed. With brand assets only and no explicit context, company
        // assets are used.
        val brandKitContextOrdinal = intent.getIntExtra("argBrandKitContext", -1)
        if (brandKitContextOrdinal > -1) {
            brandKitContext = BrandKitContext.values()[brandKitContextOrdinal]
        } else if (brandAssetsOnly) {
            brandKitContext = BrandKitContext.COMPANY_ASSETS
        }
        onboardingWorkspace = intent.getStringExtra("argOnboardingWorkspaceForCustomization") ?: onboardingWorkspace
        folderId = intent.getLongExtra("argFolderId", folderId)

        super.onCreate(savedInstanceState)

        // Reading the lazy property when restored creates the AI handler right after the base
        // class restores its state.
        if (isRestored) aiScreenHandler

        // Library logo and icon titles change only when a brand kit is set up. Automation uses the
        // shorter logo title.
        when (mediaPickingFlow) {
            MediaPickingFlow.LIBRARY_LOGO -> {
                if (brandKitContext?.isBrandKitSetup() == true) {
                    setTitle(
                        if (automationFlow) R.string.logo
                        else R.string.logotype
                    )
                }
            }

            MediaPickingFlow.LIBRARY_ICON -> {
                if (brandKitContext?.isBrandKitSetup() == true) setTitle(R.string.logomark)
            }

            MediaPickingFlow.EDITOR_QR_LOGO,
            MediaPickingFlow.QR_LOGO -> setTitle(R.string.logo)

            else -> Unit
        }

        // Read after the base class is created; each bound page gets this value as its showAi
        // argument.
        showAi = intent.getBooleanExtra("showAi", true)
    }

    /**
     * The handler is told before the base class tears down the activity.
     */
    override fun onDestroy() {
        aiScreenHandler.onHostDestroyed(this@PhotoPickerActivity)
        super.onDestroy()
    }

    var showAi: Boolean = true

    /**
     * Created on first use with this activity as both host and handler, using the Compose
     * container and the brand kit context at that moment. The last flag is false only for ADD_AI.
     */
    private val aiScreenHandler: AiScreenHandler by lazy {
        AiScreenHandler.create(
            this@PhotoPickerActivity,
            this@PhotoPickerActivity,
            composeView,
            brandKitContext,
            pickerAction != "ADD_AI"
        )
    }

    private val composeView: ComposeView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.composeView) }

    private val addImagesButton: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bAddImages) }

    /**
     * Activity-scoped, so the selection survives configuration changes.
     */
    private val viewModel: MediaPickerViewModel by viewModels()

    /**
     * Handles pro unlocks, completed picks for this flow and action, and AI image requests. All
     * other events go to the base class.
     */
    override fun onEventMainThread(event: BusEvent) {
        when (event.type) {
            "cmdNotifyProUnlocked" -> {
                if (isProUser())
                    aiScreenHandler.onProUnlocked()
            }

            "cmdMediaSelected" -> {
                // A pick made elsewhere with the same flow and action closes this picker too.
                if (event.pickingFlow == mediaPickingFlow && event.text == pickerAction)
                    finish()
            }

            "cmdAiImageRequested" -> {
                // Only requests carrying this activity's hash code are handled, so other open
                // pickers ignore them.
                if (event.number == hashCode()) {
                    // An argReason from the intent takes priority; the event text is the prompt
                    // only when that extra is missing or empty.
                    val context = intent.getStringExtra("argReason").takeIfNotEmpty() ?: event.text

                    // The request is written back into the intent so onCreateView can reopen the
                    // AI screen after recreation.
                    if (isSignedIn() || canUseAi()) {
                        intent.putExtra("argAiImageRequestedFlow", event.pickingFlow?.name).putExtra("argReason", context)

                        aiScreenHandler.show(
                            this@PhotoPickerActivity,
                            event.pickingFlow,
                            pickerAction,
                            onboardingWorkspace = onboardingWorkspace,
                            initialPrompt = context,
                            addToBrandKitLabel = addToBrandKitLabel,
                        )
                    } else {
                        // Users who still hold credits are offered the weekly plan with
                        // auto-renew; all others get an upgrade dialog with no plan preset.
                        val autoRenew = creditCount() > 0

                        offerUpgrade(
                            "AI ${if (event.logo == true) "logo" else "image"} from $context",
                            forceDialog = true,
                            autoRenew = autoRenew,
                            actionId = if (autoRenew) AppConfig.WEEKLY_PLAN_ID else null,
                        )
                    }
                }
            }

            else -> super.onEventMainThread(event)
        }
    }

    /**
     * Copies the activity's launch settings into each page fragment's arguments when it is bound.
     * argReason is copied even when null.
     */
    override fun onPageFragmentBound(position: Int, page: ScreenDescriptor, pageFragment: ScreenFragment) {
        super.onPageFragmentBound(position, page, pageFragment)

        if (onboardingWorkspace.isNotEmpty())
            pageFragment.ensureArguments().putString("argOnboardingWorkspaceForCustomization", onboardingWorkspace)

        pageFragment.ensureArguments().putString("argReason", intent.getStringExtra("argReason"))
        pageFragment.ensureArguments().putBoolean("argOfferSeparateGifOption", intent.getBooleanExtra("argOfferSeparateGifOption", false))
        pageFragment.ensureArguments().putBoolean("argBrandAssetsOnly", brandAssetsOnly)
        pageFragment.ensureArguments().putBoolean("argAutomationFlow", automationFlow)
        pageFragment.ensureArguments().putBoolean("showAi", showAi)
        pageFragment.ensureArguments().putLong("argFolderId", folderId)

        // Only the MLS page gets the MLS data, and folder lists reach pages only in
        // brand-assets-only mode.
        when {
            page == Screen.MLS_PHOTO_PICKER ->
                pageFragment.ensureArguments().putString("argMlsImages", intent.getStringExtra("argMlsImages"))

            brandAssetsOnly && intent.hasExtra("argFolders") ->
                pageFragment.ensureArguments().putString("argFolders", intent.getStringExtra("argFolders"))
        }

        // A fixed context, except on QR logo flows, is passed to every page as is. Otherwise, for
        // the flows checked below, each page derives one from its position.
        if (brandKitContext == null ||
            mediaPickingFlow == MediaPickingFlow.EDITOR_QR_LOGO ||
            mediaPickingFlow == MediaPickingFlow.QR_LOGO
        ) {
            if (automationFlow || !mediaPickingFlow.name.startsWith("LIBRARY") || (
                mediaPickingFlow == MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO ||
                mediaPickingFlow == MediaPickingFlow.EDITOR_QR_LOGO ||
                mediaPickingFlow == MediaPickingFlow.QR_LOGO
            )) {
                // True when this page sits after the index indexOfPage reports for its screen. If
                // that is the first page with the screen, the workspace page added after personal
                // assets gets company assets, or forCompany(true) of an existing context.
                val goingRight = position > indexOfPage(page)

                pageFragment.ensureArguments().putInt(
                    "argBrandKitContext", (brandKitContext?.forCompany(goingRight) ?: when {
                        goingRight -> BrandKitContext.COMPANY_ASSETS
                        else -> BrandKitContext.USER_ASSETS
                    }).ordinal
                )
            }
        } else {
            pageFragment.ensureArguments().putInt("argBrandKitContext", brandKitContext!!.ordinal)
        }
    }
}
