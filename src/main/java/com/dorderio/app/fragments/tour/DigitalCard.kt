/*
 * DigitalCard is a setup-step fragment that shows the digital card's fields as a grid list. The
 * list has a header row at position 0 with the include-QR switch, image rows for the logo and card
 * image, an add-more-info button and ordinary field rows. View-model events and each new
 * QrViewState drive redraws: renderState refreshes the header and the logo row, and binding a logo
 * row loads its image through a chain of fallback URLs. After a load, the row reports the image
 * size back to the view model. A wide-logo notice is tracked per logo URL and kept across
 * recreation through the saved instance state.
 */
package com.dorderio.app.fragments.tour

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Size
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.showSimpleUpgradeDialog
import com.dorderio.app.utilities.showUpgradeScreen
import com.dorderio.app.utilities.isFreeUser
import com.dorderio.app.utilities.useSimpleUpgradeDialog
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.sharedPrefs
import com.dorderio.app.utilities.proLabel
import com.dorderio.app.utilities.replaceSegment
import com.dorderio.app.utilities.showDontShowAgainInfo
import com.dorderio.app.utilities.showSupportMessage
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.recycler.CoordinatedGridLayoutManager
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.base.recycler.RecyclerSpanSizeLookup
import com.dorderio.core.base.recycler.loadImage
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ShowcaseHelpers
import com.dorderio.core.util.ShowcaseHelpers.showTooltip
import com.dorderio.core.util.ShowcaseHelpers.tapTarget
import com.dorderio.core.util.TapTargetAction
import com.dorderio.core.util.error
import com.dorderio.core.util.addArguments
import com.dorderio.core.util.extractBaseUrl
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.setTextOrNull
import com.dorderio.core.util.setTextRes
import com.dorderio.app.viewmodel.qrcode.QrViewAction
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewFieldState
import com.dorderio.app.viewmodel.qrcode.QrViewFieldType
import com.dorderio.app.viewmodel.qrcode.QrViewMode
import com.dorderio.app.viewmodel.qrcode.QrViewState
import com.squareup.picasso.RequestCreator
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class DigitalCard : HiltQrFieldsFragment(), AccountSetupScreenBase {
    /**
     * Base URL of the logo that checkWideLogo last handled; the notice appears at most once per
     * URL, and renderState keeps refreshing the logo row while the current URL differs from it.
     */
    private var wideLogoWarningUrl: String? = null

    /**
     * Read from argDigitalCardFlow in onCreate, and only used to choose the close menu over the
     * skip menu.
     */
    private var digitalCardFlow = false

    /**
     * Set by onActivityResult and cleared by the header's onPositionChanged, so the add-QR tip is
     * scheduled at most once for each request.
     */
    private var showAddQrTip = false

    override val screen
        get() = Screen.DIGITAL_CARD

    /** The setup step the card stands for, which the setup activity reads to lay out its buttons. */
    override val pagingState get() = screen

    /**
     * Uses AccountSetupScreenBase's version of this member; the same explicit
     * super<AccountSetupScreenBase> delegation repeats for the other setup-screen members below.
     */
    override fun setNextEnabled(enabled: Boolean) {
        super<AccountSetupScreenBase>.setNextEnabled(enabled)
    }

    /**
     * -1 means no type was passed; mode compares it with UserType.BUSINESS.ordinal, and the
     * field-options dialog receives it as an argument.
     */
    private var selectedUserType = -1

    override fun setSubmitVisible(visible: Boolean) {
        super<AccountSetupScreenBase>.setSubmitVisible(visible)
    }

    /**
     * The single header is the QR switch row at position 0, which is why notifyViewChanged(0) and
     * scrollToPosition(0, 0) target it.
     */
    override val headerCount: Int
        get() = 1

    /**
     * Four columns in landscape or on any tablet size, two otherwise.
     */
    override val spanCount: Int
        get() = if (isLandscape() || isTablet || isLargeTablet) 4 else 2

    override val hostActivity: ToolbarActivity?
        get() = setupActivity

    override fun openFragment(f: ScreenFragment, replaceCurrent: Boolean) {
        super<AccountSetupScreenBase>.openFragment(f, replaceCurrent)
    }

    override fun showDialog(screen: DialogScreen, replaceCurrent: Boolean) {
        super<AccountSetupScreenBase>.showDialog(screen, replaceCurrent)
    }

    override fun isBusinessFlow() = super<AccountSetupScreenBase>.isBusinessFlow()

    /**
     * View types -2 and -1 are the QR header and the add-extra-info button. These must match the
     * same cases in createViewHolder.
     */
    override fun getLayoutResId(viewType: Int): Int = when (viewType) {
        // Fields of IMAGE type use that enum ordinal as their view type, so it must not collide
        // with -2 or -1.
        QrViewFieldType.IMAGE.ordinal -> R.layout.item_digital_card_add_image_option
        -2 -> R.layout.item_add_qr_option
        -1 -> R.layout.item_digital_card_add_extra_info_button
        else -> R.layout.item_qr_field
    }

    override fun createLayoutManager() {
        layoutManager = CoordinatedGridLayoutManager(this).also {
            // Span index caching is off, so span positions are recomputed on each lookup instead
            // of being reused after rows appear or disappear.
            spanSizeLookup = RecyclerSpanSizeLookup(this).also { it.isSpanIndexCacheEnabled = false }
            it.spanSizeLookup = spanSizeLookup
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // 16dp start and end padding and 4dp top and bottom padding, each converted to whole
        // pixels.
        recyclerView.setPaddingRelative(dpToPixelsInt(16), 4f.dpToPixels().toInt(), 16f.dpToPixels().toInt(), 4f.dpToPixels().toInt())

        // Collecting in the view lifecycle's scope ties the subscription to this view, so it stops
        // on view destruction and a recreated view subscribes again; actions other than Exit and
        // ShowUpgradeScreen are ignored.
        viewModel.events.onEach {
            when (it) {
                QrViewAction.Exit -> { goBack() }
                is QrViewAction.ShowUpgradeScreen -> {
                    // The business upgrade screen is used unless the simple dialog is switched on.
                    if (useSimpleUpgradeDialog()) {
                        activity.showSimpleUpgradeDialog(it.reason)
                    } else {
                        activity.showUpgradeScreen(it.reason, isBusiness = true, fragment = this@DigitalCard)
                    }
                }
                else -> {}
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override val layoutRes
        get() = R.layout.fragment_static_list

    override fun openScreen(screen: Screen, replaceCurrent: Boolean) {
        super<AccountSetupScreenBase>.openScreen(screen, replaceCurrent)
    }
    override val menuRes: Int
        get() = (if (digitalCardFlow) R.menu.close else R.menu.skip)

    override suspend fun renderState(newState: QrViewState): Boolean {
        // The old state must be read before super.renderState replaces it, or the comparisons
        // below would compare the new state with itself.
        val previousState = state
        val visibilityChanged = super.renderState(newState)

        withContext(mainDispatcher) {
            // The header is redrawn only when super did not already report a visibility change,
            // and it is either the first render or the lock or includeQr flag changed; for
            // example, includeQr going from true to false with no visibility change redraws row 0.
            if (
                visibilityChanged != true &&
                (previousState == null || newState.isInsertButtonLocked != previousState.isInsertButtonLocked || newState.includeQr != previousState.includeQr)
            )
                notifyViewChanged(0)

            // Business cards use the AddLogo field and personal cards use AddLogoOrPhoto, so only
            // the row that is actually shown is refreshed.
            val field = if (viewModel.readOnlyState.value.viewMode == QrViewMode.BusinessCard) QrViewField.AddLogo else QrViewField.AddLogoOrPhoto
            val url = viewModel.fields[field]?.value?.extractBaseUrl()
            // Refreshing the row reruns bind and then checkWideLogo, which stores the URL; after
            // that the URLs match and the refresh stops. The refresh is skipped entirely once the
            // user has opted out.
            if (
                url != wideLogoWarningUrl &&
                !sharedPrefs.getBoolean("prefsKeyDoNotShowWideLogoInfo")
            )
                notifyItemChanged(field)
        }

        return visibilityChanged
    }

    override val mode: QrViewMode
        get() = if (selectedUserType == UserType.BUSINESS.ordinal || isFreeUser()) QrViewMode.BusinessCard else QrViewMode.PersonalCard

    private var showHeader = true

    /**
     * isLoading simply reads and writes showHeader, so it starts out true.
     */
    override var isLoading
        get() = showHeader
        set(value) { showHeader = value }

    override val reason
        get() = super<AccountSetupScreenBase>.reason

    override fun onSetupComplete() {
        // Finishing setup, and the close or skip menu items, all disable Next; only onSubmit
        // enables it.
        setNextEnabled(false)
    }

    override fun onSetupExit() {
        super<AccountSetupScreenBase>.onSetupExit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val requestCodeCheckIn = 1122

        // When the launched activity returns without RESULT_OK while the QR is included,
        // showAddQrTip is set. If the add-QR showcase counts as shown, the header is redrawn and
        // scrolled into view so onPositionChanged shows the tip; otherwise the QR is switched off.
        if (requestCode == requestCodeCheckIn && resultCode != Activity.RESULT_OK && viewModel.readOnlyState.value.includeQr) {
            showAddQrTip = true

            if (ShowcaseHelpers.isShown(R.string.prefsShowcaseAddQrToWallet)) {
                notifyViewChanged(0)
                scrollToPosition(0, 0)
            } else {
                viewModel.updateIncludeQr(false)
            }
        }
    }

    /**
     * The header row has no field of its own, so its work happens in onPositionChanged; its switch
     * mirrors includeQr and sends user changes to the view model.
     */
    inner class HeaderViewHolder(v: View) : ItemHolder(v, false) {
        val addQrSwitch by lazy { itemView.findViewById<CompoundButton>(R.id.sAddQr) }
        val addQrText by lazy { itemView.findViewById<TextView>(R.id.tvAddQr) }
        private val tooltipText by lazy { itemView.findViewById<TextView>(R.id.tvTooltip) }

        /**
         * True only while onPositionChanged sets the switch from state, so onAddQrToggled ignores
         * that write instead of echoing it back and logging it.
         */
        private var updating = false

        init {
            itemView.findViewById<View>(R.id.clAddQr).setOnClickListener(::onRowClick)
            addQrSwitch.setOnCheckedChangeListener(::onAddQrToggled)

            // This runs once, when the holder is created; the locked text adds an upgrade prompt
            // for free users and the pro label for everyone else. onPositionChanged swaps in the
            // plain text once the lock is gone.
            if (viewModel.readOnlyState.value.isInsertButtonLocked) {
                tooltipText.text = getStringWithArgs(
                    R.string.s1_s2_in_brackets,
                    getStringRes(R.string.enter_your_details_below_and_we_will_generate_a_qr_code_that_you_can_share_etc),
                    if (isFreeUser()) getStringRes(R.string.upgrade_now) else getStringRes(R.string.pro_plus_only).proLabel
                )
            }
        }

        private fun showAddQrTooltip() {
            // When the showcase counts as shown, a dismissible tooltip anchored on the switch is
            // used, and onTooltipAction handles its clicks; otherwise the text and the switch just
            // pulse.
            if (ShowcaseHelpers.isShown(R.string.prefsShowcaseAddQrToWallet)) {
                recycler?.fragment?.showTooltip(
                    addQrSwitch.tapTarget(
                        R.string.tip_try_adding_a_digital_card_without_qr_code_for_free
                    ),
                    R.string.prefsShowcaseAddQrToWallet,
                    dismissible = true,
                    onTapTarget = ::onTooltipAction
                )
            } else {
                addQrText.pulseView(factor = 1.3f)
                addQrSwitch.pulseView(factor = 1.5f)
            }
        }

        /**
         * Scales both axes from their current value to factor over 300 ms after a 300 ms delay,
         * then plays once in reverse, so the view ends at its starting size after 600 ms of
         * motion.
         */
        private fun View.pulseView(factor: Float) {
            ObjectAnimator.ofPropertyValuesHolder(
                this,
                PropertyValuesHolder.ofFloat("scaleX", factor),
                PropertyValuesHolder.ofFloat("scaleY", factor)
            ).apply {
                duration = 300L
                repeatCount = 1
                repeatMode = ValueAnimator.REVERSE
                startDelay = 300L
            }.start()
        }

        private fun onTooltipAction(it: TapTargetAction) {
            // Only a tap on the target turns the QR off; any other action leaves the setting as it
            // is.
            if (it == TapTargetAction.CLICK) {
                Analytics.logEvent(
                    "Toggled wallet add QR",
                    bundleOf("value" to "unset_showcase")
                )
                (this.recycler as? DigitalCard)?.viewModel?.updateIncludeQr(false)
            }
        }

        private fun onRowClick(v: View) {
            // Flipping the switch fires onAddQrToggled, so a tap on the row behaves like a tap on
            // the switch.
            addQrSwitch.isChecked = !addQrSwitch.isChecked
        }

        private fun onAddQrToggled(button: CompoundButton, isChecked: Boolean) {
            // The holder may be detached from a DigitalCard; the updating guard stops changes made
            // in onPositionChanged from being treated as user input.
            val rv = this.recycler as? DigitalCard ?: return
            if (updating) return

            rv.viewModel.updateIncludeQr(isChecked)

            Analytics.logEvent(
                "Toggled wallet add QR",
                bundleOf("value" to if (isChecked) "set" else "unset")
            )

            // If the view model still reports no QR right after being asked to include it, the
            // switch is set back to off. That change re-enters this listener with false, which
            // sends false and logs "unset".
            if (isChecked && !rv.viewModel.readOnlyState.value.includeQr)
                button.isChecked = false
        }

        override fun bind(position: Int, item: QrViewField) {
            // The header row holds no field
        }

        override fun onPositionChanged(position: Int) {
            // The guard wraps the write, because setting isChecked fires the change listener
            // synchronously.
            updating = true
            addQrSwitch.isChecked = viewModel.readOnlyState.value.includeQr
            updating = false

            if (!viewModel.readOnlyState.value.isInsertButtonLocked) {
                addQrText.setTextOrNull(null)
                tooltipText.setTextRes(R.string.enter_your_details_below_and_we_will_generate_a_qr_code_that_you_can_share_etc)
            }

            // The flag is cleared before scheduling, so later position changes do not show the
            // tooltip again; whenLaidOut waits for the row to be laid out before it is used as the
            // tooltip's anchor.
            if (showAddQrTip) {
                showAddQrTip = false
                whenLaidOut(position, ::showAddQrTooltip)
            }
        }
    }

    /**
     * These cases must match getLayoutResId, or a holder would look up view ids missing from the
     * inflated layout.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<QrViewField> = when (viewType) {
        QrViewFieldType.IMAGE.ordinal -> AddImageViewHolder(v)
        -2 -> HeaderViewHolder(v)
        -1 -> AddExtraInfoViewHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    /**
     * Image option row: tapping the image or Add opens the photo picker, and Remove clears the
     * field; each click looks up the field by adapter position, and getOrNull drops positions that
     * are no longer in the list.
     */
    inner class AddImageViewHolder(v: View) : ProgressViewHolder(v) {
        private val nameText by lazy { itemView.findViewById<TextView>(R.id.tvName) }
        private val addButton by lazy { itemView.findViewById<View>(R.id.ivAdd) }

        private val removeButton by lazy { itemView.findViewById<View>(R.id.ivRemove) }

        val imageView by lazy { itemView.findViewById<ImageView>(R.id.ivImage) }

        init {
            imageView.setOnPositionClickListener(::onImageClicked)
            addButton.setOnPositionClickListener(::onAddButtonClicked)
            removeButton.setOnPositionClickListener(::onRemoveButtonClicked)
        }

        private fun onImageClicked(position: Int) {
            val field = recycler?.items?.getOrNull(position) ?: return
            pickMedia(field)
        }

        private fun onAddButtonClicked(position: Int) {
            val field = recycler?.items?.getOrNull(position) ?: return
            pickMedia(field)
        }

        private fun onRemoveButtonClicked(position: Int) {
            val field = recycler?.items?.getOrNull(position) ?: return
            clearField(field)
        }

        /**
         * Card images use the QR_IMAGE flow and both logo fields use QR_LOGO; for any other field,
         * the else branch returns from pickMedia without launching. The flow name and the field
         * name go along as intent extras.
         */
        private fun pickMedia(field: QrViewField) {
            val f = recycler?.fragment ?: return
            f.intentFor<PhotoPickerActivity>(
                "argMediaPickingFlow" to
                    when (field) {
                        QrViewField.AddCardImage -> MediaPickingFlow.QR_IMAGE
                        QrViewField.AddLogo, QrViewField.AddLogoOrPhoto -> MediaPickingFlow.QR_LOGO
                        else -> return
                    }.name,
                "item" to field.name
            )?.let { f.startActivity(it) }
        }

        /**
         * Clearing the card image or the logo nulls both the value and its preview; other fields
         * are ignored.
         */
        fun clearField(field: QrViewField) {
            when (field) {
                QrViewField.AddCardImage -> (recycler as? DigitalCard)?.viewModel?.setCardImage(null, null)
                QrViewField.AddLogo, QrViewField.AddLogoOrPhoto -> (recycler as? DigitalCard)?.viewModel?.updateLogoAndPreview(null, null)
                else -> {}
            }
        }

        private fun fitImage(field: QrViewField, card: DigitalCard, recycler: Recycler<*>, it: RequestCreator) {
            // A wide logo is scaled to fit inside the view so none of it is cut off; other images
            // fill the view and are center-cropped.
            if ((field == QrViewField.AddLogo || field == QrViewField.AddLogoOrPhoto) && card.viewModel.readOnlyState.value.wideLogo)
                it.fit().centerInside()
            else
                it.fit().centerCrop()
        }

        override fun bind(position: Int, item: QrViewField) {
            super.bind(position, item)
            val isLogo = item == QrViewField.AddLogo || item == QrViewField.AddLogoOrPhoto

            // previewUrl is the stored thumbUrl when there is one; otherwise it is only derived
            // when the value is still the field's default. For example, a default ending in
            // "logo.SVG" becomes the same path ending in "logo.png".
            val featuredField = viewModel.fields[item]
            // For the default image, the thumbnail URL is derived from the value itself
            val previewUrl = featuredField?.thumbUrl ?: if (featuredField?.value == item.defaultValue)
                featuredField?.value?.let { if (it.endsWith(".svg", true)) "${it.substringBeforeLast('.')}.png" else it.extractBaseUrl()?.replaceSegment("/thumb/") }
            else
                null
            // The preview is switched to the tablet or mobile size segment; with no preview, the
            // value's base URL is used as is.
            val fullUrl = if (previewUrl != null) previewUrl.replaceSegment(if (isTablet) "/tab/" else "/mobile/") else featuredField?.value?.extractBaseUrl()

            // A title, if present, wins over the icon string resource.
            if (item.title != null)
                nameText.text = item.title
            else if (item.iconRes != null)
                nameText.setTextRes(item.iconRes!!)

            // Only one of Add and Remove is visible: Add when there is nothing to show, Remove
            // when there is.
            addButton.isGone = fullUrl != null
            removeButton.isVisible = fullUrl != null

            val fitImageRequest = { recycler: Recycler<*>, it: RequestCreator -> fitImage(item, this@DigitalCard, recycler, it) }

            // Three cases: a real image is loaded and its result goes to onLogoImageLoaded; an
            // empty logo row shows the device-sized placeholder, with onPlaceholderImageLoaded as
            // fallback; anything else cancels any pending load and clears the view, so a recycled
            // row keeps no old image.
            if (fullUrl != null) {
                loadImage(fullUrl, imageView, modify = fitImageRequest, onFinish = { success ->
                    onLogoImageLoaded(position, item, featuredField, isLogo, previewUrl, this@AddImageViewHolder, fitImageRequest, this, success)
                })
            } else if ((item == QrViewField.AddLogo || item == QrViewField.AddLogoOrPhoto) &&
                viewModel.logoPlaceholderUrl(cropSquared = false) != null
            ) {
                val rawPlaceholder = viewModel.logoPlaceholderUrl(cropSquared = false)
                val placeholderUrl = rawPlaceholder?.replaceSegment(if (isTablet) "/tab/" else "/mobile/")

                loadImage(placeholderUrl, imageView, modify = fitImageRequest, onFinish = { success ->
                    onPlaceholderImageLoaded(position, rawPlaceholder, this@AddImageViewHolder, fitImageRequest, this, success)
                })
            } else {
                this@DigitalCard.cancelImageLoad(imageView)
                imageView.setImageDrawable(null)
            }

            // Runs on every bind, using the view model's current wideLogo flag rather than the
            // result of the load just started.
            checkWideLogo(this, isLogo, featuredField, item)
        }
    }

    /**
     * Handles the first load of a logo or image. Results for a holder that has moved to another
     * position are dropped. A successful load of the default AddLogo reports the drawable's
     * intrinsic width and height back. A failed logo load with a preview gets one retry. An empty
     * value counts as null before the comparison with the default.
     */
    private fun onLogoImageLoaded(
        position: Int,
        field: QrViewField,
        fieldState: QrViewFieldState?,
        isLogo: Boolean,
        previewUrl: String?,
        holder: AddImageViewHolder,
        modify: (Recycler<*>, RequestCreator) -> Unit,
        itemHolder: RecyclerItemHolder<*>,
        success: Boolean,
    ) {
        if (position != itemHolder.itemPosition) return

        if (success && field == QrViewField.AddLogo && fieldState?.value?.takeIf { it.isNotEmpty() } == field.defaultValue) {
            (itemHolder.recycler as? DigitalCard)?.viewModel?.updateLogoAndPreview(fieldState?.value, null,
                Size(holder.imageView.drawable.intrinsicWidth, holder.imageView.drawable.intrinsicHeight))
        } else if (!success && isLogo && previewUrl != null && fieldState != null && !fieldState.value.isNullOrEmpty()) {
            // A different extension after the last dot means the preview is a separate PNG
            // rendition. The retry then uses that preview; otherwise it retries the original
            // value.
            val svgToPng = !fieldState.value.substringAfterLast('.').equals(previewUrl.substringAfterLast('.'), ignoreCase = true)
            // For example, value "a/logo.svg" and preview "a/logo.png" compare "svg" with "png",
            // so the PNG is loaded; matching extensions retry the original value instead.
            itemHolder.loadImage(if (svgToPng) previewUrl else fieldState.value, holder.imageView, modify = modify, onFinish = { loaded ->
                onSvgLogoLoadFailed(position, fieldState, svgToPng, previewUrl, holder, this, loaded)
            })
        }
    }

    /**
     * Handles the result of that single retry; again, results for a holder that has moved on are
     * dropped.
     */
    private fun onSvgLogoLoadFailed(
        position: Int,
        fieldState: QrViewFieldState,
        svgToPng: Boolean,
        previewUrl: String?,
        holder: AddImageViewHolder,
        itemHolder: RecyclerItemHolder<*>,
        success: Boolean,
    ) {
        if (position != itemHolder.itemPosition) return

        (itemHolder.recycler as? DigitalCard)?.let { card ->
            if (success) {
                // The preview URL is stored only when the PNG rendition was what loaded, together
                // with the size of the displayed drawable.
                card.viewModel.updateLogoAndPreview(fieldState.value, if (svgToPng) previewUrl else null,
                    Size(holder.imageView.drawable.intrinsicWidth, holder.imageView.drawable.intrinsicHeight))
            } else if (svgToPng) {
                card.viewModel.updateLogoAndPreview(null, null)
                val company = currentCompany()
                // The workspace's own logo is logged with its domain; any other SVG without a PNG
                // also opens the support message for the user.
                if (fieldState.value == company?.logoUrl) {
                    "User trying to create digital business card from workspace with SVG logo: ${company?.domain}".let {
                        error(Exception(it))
                    }
                } else {
                    error(Exception("User trying to create digital business card using SVG logo missing PNG version"))
                    card.activity?.showSupportMessage("wallet_missing_png_for_svg_logo")
                }
            }
        }
    }

    private fun onPlaceholderImageLoaded(
        position: Int,
        placeholderUrl: String?,
        holder: AddImageViewHolder,
        modify: (Recycler<*>, RequestCreator) -> Unit,
        itemHolder: RecyclerItemHolder<*>,
        success: Boolean
    ) {
        // If the device-sized placeholder fails, the raw placeholder URL is tried once, with no
        // further callback.
        if (!success && position == itemHolder.itemPosition)
            itemHolder.loadImage(placeholderUrl, holder.imageView, modify = modify)
    }

    /**
     * Shows the wide-logo notice at most once per logo URL, and only while the view model reports
     * a wide logo.
     */
    private fun checkWideLogo(
        itemHolder: RecyclerItemHolder<*>,
        isLogo: Boolean,
        fieldState: QrViewFieldState?,
        field: QrViewField
    ) {
        if (isLogo) {
            val rv = (itemHolder.recycler as? DigitalCard)
            if (rv != null && rv.viewModel.readOnlyState.value.wideLogo) {
                val url = fieldState?.value?.extractBaseUrl()

                // The URL is stored before the default-value and opt-out checks, so a URL counts
                // as handled even when no dialog appears; rebinding the same logo does nothing.
                if (url != rv.wideLogoWarningUrl) {
                    rv.wideLogoWarningUrl = url

                    if (fieldState?.value != field.defaultValue && !sharedPrefs.getBoolean("prefsKeyDoNotShowWideLogoInfo"))
                        rv.showDontShowAgainInfo(
                            "prefsKeyDoNotShowWideLogoInfo",
                            R.string.logo_too_wide,
                            R.string.text_next_to_the_logo_will_be_hidden_etc
                        )
                }
            }
        }
    }

    /**
     * Row whose button opens the field-options dialog with the current user type; nothing happens
     * when there is no toolbar activity, and bind has no field to show.
     */
    inner class AddExtraInfoViewHolder(v: View) : BaseItemHolder(v) {
        val addMoreInfoButton by lazy { itemView.findViewById<View>(R.id.bAddMoreInfo) }

        init {
            addMoreInfoButton.setOnClickListener(::onAddMoreInfoClick)
        }

        private fun onAddMoreInfoClick(v: View) {
            val rv = this.recycler as? DigitalCard ?: return
            rv.toolbarActivity?.let {
                DialogScreen.FIELD_OPTIONS.create().apply {
                    addArguments("argSelectedUserType" to rv.selectedUserType)
                }.let(it::showDialog)
            }
        }

        override fun bind(position: Int, item: QrViewField) {

        }
    }

    override val isSubscribed: Boolean
        get() = super<AccountSetupScreenBase>.isSubscribed && super<HiltQrFieldsFragment>.isSubscribed

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Both items only disable Next and report the click as handled.
            R.id.close, R.id.skip -> {
                setNextEnabled(false)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun themeToDefaultUiValue(theme: Int) = super<AccountSetupScreenBase>.themeToDefaultUiValue(theme)

    override fun onSubmit() {
        setNextEnabled(true)
    }

    override fun getItemCountOffset(): Int =
        if (viewModel.fields.isNotEmpty() && viewModel.fields.any { !it.value.isVisible }) 1 else 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are read here, before any view exists, because menuRes and mode depend on
        // them; a missing argSelectedUserType keeps -1.
        digitalCardFlow = arguments?.getBoolean("argDigitalCardFlow") == true
        selectedUserType = arguments?.getInt("argSelectedUserType", selectedUserType) ?: selectedUserType

        // Restoring the URL keeps the wide-logo notice from reappearing for the same logo after
        // recreation.
        wideLogoWarningUrl = savedInstanceState?.getString(WIDE_LOGO_WARNING_KEY)
    }

    override fun onDismiss() {
        super<AccountSetupScreenBase>.onDismiss()
    }

    override fun onEventMainThread(event: BusEvent) {
        // Each bus event goes to both supertypes, the setup screen first.
        super<AccountSetupScreenBase>.onEventMainThread(event)
        super<HiltQrFieldsFragment>.onEventMainThread(event)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved under the same key that onCreate reads, so the two must stay in step.
        outState.putString(WIDE_LOGO_WARNING_KEY, wideLogoWarningUrl)
    }

    companion object {
        const val WIDE_LOGO_WARNING_KEY = "WIDE_LOGO_WARNING_SHOWN_FOR_URL"
    }
}
