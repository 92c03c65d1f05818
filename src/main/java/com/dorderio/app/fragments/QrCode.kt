/*
 * Runs a QR code editor as a list with one header row, the base class's field rows and whichever
 * common QR fields the view model marks visible. The tabs switch the view model between link and
 * contact-card modes. renderState pushes each new state back into the tab, the insert button's
 * icon and its enabled flag before the base class renders the list. View holders read
 * viewModel.readOnlyState at bind time and send clicks to the view model, which answers through an
 * events flow. Those events open the upgrade screen or photo picker, refresh the preview row or
 * close the screen. Inserting waits for all pending field jobs and never overlaps a running
 * insert.
 */
package com.dorderio.app.fragments

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.launchUpgradeScreen
import com.dorderio.app.viewmodel.qrcode.QrViewAction
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewFieldType
import com.dorderio.app.viewmodel.qrcode.QrViewModal
import com.dorderio.app.viewmodel.qrcode.QrViewMode
import com.dorderio.app.viewmodel.qrcode.QrViewState
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColorOfFragment
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.drawableRes
import com.dorderio.core.base.iconColorActive
import com.dorderio.core.base.resolveColorOfFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.bottomMargin
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.endDrawableId
import com.dorderio.core.util.imageId
import com.dorderio.core.util.setImageColor
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.textId
import com.dorderio.core.util.uiDispatcher
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class QrCode : HiltQrFieldsFragment() {

    override val screen = Screen.QR_CODE
    override val layoutRes = R.layout.fragment_qr_code

    private val appBar by FragmentLazyView<View>(this, R.id.appBarLayout, true)
    private val tabLayout by FragmentLazyView<TabLayout>(this, R.id.tl)
    private val insertButton by FragmentLazyView<MaterialButton>(this, R.id.bInsert)

    private var hasDismissed = false

    /**
     * Holds the running insert coroutine, so repeated taps on the insert button can't start a
     * second insert while one is still active.
     */
    private var loadJob: Job? = null

    override val isFullyVisible: Boolean get() = hasDismissed

    /**
     * Reports a single header row ahead of the field items; its layout and holder are the -2 view
     * type branches below.
     */
    override val headerCount: Int get() = 1

    fun initViews() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        // SRC_ATOP paints the active icon color over the drawable while keeping its alpha shape,
        // so the close icon takes that color.
        val closeIcon = activity.drawableRes(R.drawable.ic_close_24dp).apply {
            colorFilter = PorterDuffColorFilter(activity.iconColorActive, PorterDuff.Mode.SRC_ATOP)
        }
        toolbar.navigationIcon = closeIcon

        toolbar.setNavigationOnClickListener {
            closeScreen()
        }

        // Tab order matters: onTabSelected maps position 0 to link mode and any other position to
        // contact card, and renderState picks index 0 or 1 the same way.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.link))
        tabLayout.addTab(tabLayout.newTab().setText(R.string.qr_contact))

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab is ignored and the view model is left unchanged.
                val pos = tab?.position ?: return

                val mode = if (pos == 0) QrViewMode.QrLink else QrViewMode.QrContactCard
                viewModel.selectTab(mode)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

            override fun onTabReselected(tab: TabLayout.Tab?) = Unit
        })

        insertButton.setOnClickListener {
            val existingJob = loadJob

            // A new insert starts only when there is no earlier job or that job has finished or
            // been cancelled; taps during a running insert are dropped.
            if (existingJob == null || !existingJob.isActive) {
                loadJob = lifecycleScope.launch {
                    // Let pending field updates finish before inserting
                    for (job in fieldJobs.values) {
                        // join suspends until each job completes; a job that has already finished
                        // returns at once, so insert sees every pending field update.
                        job.join()
                    }
                    viewModel.insert()
                }
            }
        }
    }

    /**
     * Appends the visible common fields after the base list. With base items [A, B] and only
     * QrPreview visible among the common fields, the result is [A, B, QrPreview].
     */
    override fun getItemsOrNull(): List<QrViewField> {
        val baseList = super.getItemsOrNull()
        val visibleFixedFields = viewModel.readOnlyState.value.commonQrFields
            .filter { it.value.isVisible }
            .keys

        return baseList + visibleFixedFields
    }

    /**
     * View type -2 is the header and the other listed types are QrViewFieldType ordinals; any type
     * not listed gets the plain item_qr_field layout.
     */
    override fun getLayoutResId(viewType: Int): Int = when (viewType) {
        -2 -> R.layout.item_qr_header
        QrViewFieldType.IMAGE.ordinal -> R.layout.item_qr_add_image_option
        QrViewFieldType.FRAME_PREVIEW.ordinal -> R.layout.item_qr_barcode_preview
        QrViewFieldType.SECTION_HEADER.ordinal -> R.layout.item_qr_section_header_option
        QrViewFieldType.COLOR_PICKER.ordinal -> R.layout.item_qr_color_picker_option
        QrViewFieldType.ADJUSTER_SECTION.ordinal -> R.layout.item_qr_adjuster_option
        else -> R.layout.item_qr_field
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        recyclerView.bottomMargin = 16.dpToPixelsInt
        // With no item animator, notifyItemChanged calls such as the preview refresh redraw the
        // row without a change animation.
        recyclerView.itemAnimator = null
        recyclerView.isNestedScrollingEnabled = false
        initViews()

        // The collector is tied to the view lifecycle scope, so it is cancelled when the view is
        // destroyed.
        viewModel.events.onEach { event ->
            when(event) {
                is QrViewAction.ShowUpgradeScreen -> activity.launchUpgradeScreen(event.reason, showOffer = true)
                is QrViewAction.UploadImage -> {
                    // The extras name the picking flow, pass the current brand kit context by
                    // ordinal, and name the target field, so the picker knows which item the image
                    // belongs to.
                    val extras = arrayOf<Pair<String, Any?>>(
                        "argMediaPickingFlow" to "EDITOR_QR_LOGO",
                        "argBrandKitContext" to BrandKitContext.current().ordinal,
                        "item" to event.field.name
                    )
                    // When the fragment has no activity, no intent is built and the upload request
                    // is dropped.
                    val intent = activity?.let { createIntent(it, PhotoPickerActivity::class.java, *extras) }
                    if (intent != null) {
                        startActivity(intent)
                    }
                }
                is QrViewAction.ShowPreview -> {
                    // Only the preview row is rebound, so PreviewViewHolder reloads its HTML from
                    // the current state.
                    notifyItemChanged(QrViewField.QrPreview)
                }
                QrViewAction.Exit -> closeScreen()
                else -> {}
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

    }

    override fun createViewHolder(v: View, viewType: Int) = when (viewType) {
        -2 -> HeaderViewHolder(v)
        QrViewFieldType.IMAGE.ordinal -> AddImageViewHolder(v)
        QrViewFieldType.FRAME_PREVIEW.ordinal -> PreviewViewHolder(v)
        QrViewFieldType.SECTION_HEADER.ordinal -> SectionHeaderViewHolder(v)
        QrViewFieldType.COLOR_PICKER.ordinal -> ColorPickerViewHolder(v)
        QrViewFieldType.ADJUSTER_SECTION.ordinal -> MarginAdjusterViewHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    override suspend fun renderState(newState: QrViewState): Boolean {
        // The comparison is made before super.renderState runs. On a first render state is null,
        // so modeChanged is true and the matching tab is selected.
        withContext(uiDispatcher()) {
            val modeChanged = newState.viewMode != state?.viewMode
            if (modeChanged) {
                val index = if (newState.viewMode == QrViewMode.QrLink) 0 else 1
                // If the tab wasn't already selected, this fires onTabSelected, which passes the
                // same mode back to viewModel.selectTab.
                tabLayout.selectTab(tabLayout.getTabAt(index))
            }

            // A resource id of 0 clears the icon, so the crown shows only while the color picker
            // is locked.
            insertButton.setIconResource(
                if (newState.isQrCodeColorPickerLocked) R.drawable.crown_circle else 0
            )

            // Validity comes from the view model at render time, not from a field of newState.
            insertButton.isEnabled = viewModel.isInputValid()
        }

        return super.renderState(newState)
    }

    override val liftView: View? get() = appBar

    // region VIEW HOLDERS

    inner class HeaderViewHolder(v: View) : StaticHolder(v) {

        private val descriptionView
                by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvDescription) }

        /**
         * The description depends only on the current view mode read at bind time; any mode other
         * than link or contact card throws.
         */
        override fun bind(position: Int) {
            descriptionView.setText(
                when (viewModel.readOnlyState.value.viewMode) {
                    QrViewMode.QrLink ->
                        R.string.add_a_link_and_well_generate_a_qr_code_etc
                    QrViewMode.QrContactCard ->
                        R.string.enter_your_details_below_and_we_will_generate_a_qr_code_that_you_can_share_etc
                    else -> error("Impossible")
                }
            )
        }
    }

    inner class AddImageViewHolder(v: View) : ProgressViewHolder(v) {

        private val uploadText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvUpload) }
        private val addIcon by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivAdd) }

        /**
         * The label is set when the holder is created and again on every bind, so it follows the
         * logo state. The icon and its tint also update on every bind.
         */
        init {
            v.setOnPositionClickListener { onAddImageClick(it) }
            uploadText.textId = if (viewModel.hasLogo()) R.string.remove_logo else R.string.upload_a_logo
        }

        /**
         * Looks up the clicked field by adapter position and leaves the decision to the view
         * model; nothing happens if recycler is not a QrCode.
         */
        private fun onAddImageClick(i: Int) {
            (recycler as? QrCode)?.let { recycler ->
                recycler.viewModel.onImageFieldClick(recycler.items[i])
            }
        }

        override fun bind(position: Int, item: QrViewField) {
            super.bind(position, item)

            uploadText.textId = if (viewModel.hasLogo()) R.string.remove_logo else R.string.upload_a_logo

            // With a logo present the row becomes a remove action tinted with the error color;
            // without one it is an add action in the fragment's accent color.
            addIcon.imageId =
                if (viewModel.hasLogo()) R.drawable.ic_remove_24dp
                else R.drawable.ic_add_24dp

            addIcon.setImageTint(
                if (viewModel.hasLogo())
                    resolveColorOfFragment(R.color.error_pale)
                else
                    accentColorOfFragment
            )
        }
    }

    inner class PreviewViewHolder(v: View) : BaseItemHolder(v) {

        private val webView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<WebView>(R.id.wvPreview) }
        private val previewStub by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivPreviewStub) }

        override fun bind(position: Int, item: QrViewField) {
            // The preview field's value holds HTML; a missing field or empty value shows the stub
            // view instead of the WebView.
            val html = viewModel.readOnlyState.value.commonQrFields[QrViewField.QrPreview]?.value.orEmpty()

            if (html.isNotEmpty()) {
                webView.isVisible = true
                previewStub.isVisible = false

                // A null MIME type makes loadData treat the content as text/html.
                webView.loadData(html, null, null)
            } else {
                webView.isVisible = false
                previewStub.isVisible = true
            }
        }
    }

    inner class MarginAdjusterViewHolder(v: View) : BaseItemHolder(v) {

        private val adjusterLabel by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvAdjuster) }
        private val amountView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvAmount) }
        private val downButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivDown) }
        private val upButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivUp) }
        private val seekBar by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<SeekBar>(R.id.sbAdjuster) }

        init {
            downButton.setOnClickListener { onMinusClick() }
            upButton.setOnClickListener { onPlusClick() }
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    sb: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Only user drags change the margin. Setting progress in bind also fires this
                    // callback, but with fromUser false, so binding doesn't feed back into the
                    // view model.
                    if (fromUser) (recycler as? QrCode)?.let { it.viewModel.setMargin(progress) }
                }
                override fun onStartTrackingTouch(sb: SeekBar?) = Unit
                override fun onStopTrackingTouch(sb: SeekBar?) = Unit
            })
        }

        /**
         * Steps the margin down by one: intValue 5 gives setMargin(4), and a missing margin field
         * gives 2.
         */
        private fun onMinusClick() {
            (recycler as? QrCode)?.let { recycler ->
                val newValue = recycler.viewModel.readOnlyState.value
                    .commonQrFields[QrViewField.MarginAdjuster]?.let { it.intValue - 1 } ?: 2
                recycler.viewModel.setMargin(newValue)
            }
        }

        /**
         * Mirrors onMinusClick upward: intValue 5 gives setMargin(6), and a missing margin field
         * gives 2.
         */
        private fun onPlusClick() {
            (recycler as? QrCode)?.let { recycler ->
                val newValue = recycler.viewModel.readOnlyState.value
                    .commonQrFields[QrViewField.MarginAdjuster]?.let { it.intValue + 1 } ?: 2
                recycler.viewModel.setMargin(newValue)
            }
        }

        override fun bind(position: Int, item: QrViewField) {
            adjusterLabel.textId = item.titleRes
                ?: R.string.margin

            // Falls back to 2 when the state has no entry for this item, the same default the plus
            // and minus buttons use.
            val currentValue = viewModel.readOnlyState.value.commonQrFields[item]?.intValue ?: 2

            amountView.text = currentValue.toString()
            seekBar.progress = currentValue
        }
    }

    inner class SectionHeaderViewHolder(v: View) : BaseItemHolder(v) {

        private val chevronView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivExpandChevron) }

        init {
            v.setOnClickListener { onSectionClick() }
        }

        private fun onSectionClick() {
            (recycler as? QrCode)?.let { recycler ->
                recycler.viewModel.toggleAdvancedOptions()
            }
        }

        /**
         * The chevron points up when any of the three advanced fields is visible and down when
         * none is; clicking the row calls toggleAdvancedOptions.
         */
        override fun bind(position: Int, item: QrViewField) {
            val fields = viewModel.readOnlyState.value.commonQrFields

            val visible = (fields[QrViewField.BackgroundColorPicker]?.isVisible == true
                    || fields[QrViewField.BarcodeColorPicker]?.isVisible == true
                    || fields[QrViewField.MarginAdjuster]?.isVisible == true)

            chevronView.imageId =
                if (visible) R.drawable.ic_keyboard_arrow_up_24dp
                else R.drawable.ic_keyboard_arrow_down_24dp
        }
    }

    inner class ColorPickerViewHolder(v: View) : BaseItemHolder(v) {

        private val titleView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTitle) }
        private val colorView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivColor) }

        init {
            v.setOnPositionClickListener { onColorPickerClick(it) }
        }

        private fun onColorPickerClick(i: Int) {
            // The background row opens its modal directly; any other color row goes through
            // onBarcodeColorPickerClick, which receives no field.
            val recycler = recycler as? QrCode ?: return
            if (recycler.items[i] == QrViewField.BackgroundColorPicker) {
                recycler.viewModel.showModal(QrViewModal.BackgroundColorPicker)
            } else {
                recycler.viewModel.onBarcodeColorPickerClick()
            }
        }

        override fun bind(position: Int, item: QrViewField) {
            titleView.textId = item.titleRes
                ?: R.string.select_color
            // The crown marks the barcode color row only while shownDigitalCardInput is set; 0
            // clears the end drawable.
            titleView.endDrawableId =
                if (item == QrViewField.BarcodeColorPicker && viewModel.readOnlyState.value.shownDigitalCardInput) R.drawable.crown_circle else 0

            // Missing color values default to a white background and a black barcode.
            colorView.setImageColor(
                if (item == QrViewField.BackgroundColorPicker) {
                    viewModel.readOnlyState.value.commonQrFields[QrViewField.BackgroundColorPicker]?.intValue
                        ?: Color.WHITE
                } else {
                    viewModel.readOnlyState.value.commonQrFields[QrViewField.BarcodeColorPicker]?.intValue
                        ?: Color.BLACK
                }
            )
        }
    }
}
