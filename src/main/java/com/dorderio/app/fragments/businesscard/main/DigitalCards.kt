/*
 * Shows the user's digital business cards as a horizontal carousel that snaps each card to the
 * centre, with a row of page dots under it that follows the snapped card. Card data comes from an
 * activity-scoped view model and from the shared cache, and the recycler base class turns it into
 * card, add-card and empty rows. Each card holder fills in the text fields, link rows, images and
 * an asynchronously generated QR bitmap, and it locks every card after the first for non-pro
 * users. Event bus commands, the editor's activity result and pull to refresh all end in the same
 * view model reload, and the first time exactly one card is shown a success dialog and a confetti
 * animation appear.
 */
package com.dorderio.app.fragments.businesscard.main

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.businesscard.CardEditorActivity
import com.dorderio.app.activity.businesscard.CardOnboardingActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CardItemDTO
import com.dorderio.app.model.CardItemType
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.DigitalCard
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.QRGenerator
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.utilities.canCreateDigitalCard
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.goPro
import com.dorderio.app.utilities.getFileName
import com.dorderio.app.utilities.withVariant
import com.dorderio.app.utilities.createPlaceholder
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewFieldType
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.contrastRatio
import com.dorderio.core.base.colorAccent
import com.dorderio.core.base.hexToColorRRGGBBAA
import com.dorderio.core.base.hasNavigationBar
import com.dorderio.core.base.findActivity
import com.dorderio.core.base.displayMetrics
import com.dorderio.core.base.resourceId
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.applyInsets
import com.dorderio.core.base.dimenPixelSize
import com.dorderio.core.base.colorCompat
import com.dorderio.core.base.drawableCompat
import com.dorderio.core.base.recycler.FlexibleCenterLinearLayoutManager
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.ScrollListener
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.CenteredSnapHelper
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.util.launchFlowOnStarted
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.setBackgroundTint
import com.dorderio.core.util.applyTextColor
import com.dorderio.core.util.shouldNeverHappen
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.openUrl
import com.dorderio.core.util.startActivity
import com.dorderio.core.util.startActivityForResult
import com.dorderio.core.util.placeholderResource
import com.dorderio.core.util.placeholderDrawable
import com.dorderio.core.util.placeholderImage
import com.dorderio.core.base.recycler.RecyclerItemHolder
import de.greenrobot.event.EventBus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.min

@StabilityInferred(parameters = 0)
class DigitalCards : RecyclerScreenFragment<DigitalCard>() {

    /**
     * Scoped to the activity, so other screens of the same activity share the card state and the
     * previewing flag with this fragment.
     */
    private val viewModel: DigitalCardViewModel by activityViewModels()
    private val indicatorContainer: ViewGroup by FragmentLazyView<ViewGroup>(this, R.id.llIndicator)

    /**
     * Adapter position of the card now snapped to the centre. It is kept across configuration
     * changes through onSaveInstanceState and drives which page dot is selected.
     */
    private var selectedPosition = 0

    /**
     * Attached to the recycler in onViewCreated2 and read by SnapScrollListener to find the
     * centred card.
     */
    val snapHelper by lazy { CenteredSnapHelper() }

    internal var cards: List<DigitalCard>? = null

    val celebrationView: LottieAnimationView by FragmentLazyView<LottieAnimationView>(this, R.id.animationView)

    private val indicatorLayout get() = R.layout.item_indicator

    private fun screenWidthDp() =
        displayMetrics.widthPixels / displayMetrics.density

    private fun screenHeightDp() =
        displayMetrics.heightPixels / displayMetrics.density

    /**
     * Card width in dp. A tablet uses 60% of the relevant screen side, capped at 480, and a phone
     * uses 85% with no cap. For example, a phone in portrait 411 dp wide gives 0.85 * 411 ≈ 349
     * dp, and a tablet in portrait 800 dp wide gives min(480, 480) = 480 dp.
     */
    private fun computeCardWidth(): Float =
        when {
            isTablet && isLandscape() -> min(0.6f * screenHeightDp(), 480f)
            isTablet -> min(0.6f * screenWidthDp(), 480f)
            isLandscape() -> 0.85f * screenHeightDp()
            else -> 0.85f * screenWidthDp()
        }

    /**
     * Height follows from the width. In landscape it is 1.7 times the width. In portrait it is the
     * screen aspect ratio minus 0.3 with a navigation bar, or minus 0.1 without one. For example,
     * 411 x 891 dp gives a ratio of about 2.17, which becomes 1.87 with a navigation bar, so a 349
     * dp card is about 652 dp tall.
     */
    private fun computeCardHeight(): Float = computeCardWidth() *
            if (isLandscape()) 1.7f
            else (screenHeightDp() / screenWidthDp() - if (hasNavigationBar()) 0.3f else 0.1f)

    /**
     * A proxy for the view model's previewing flag, so the pending state outlives this fragment's
     * view and is shared with the activity.
     */
    private var isRefreshPending: Boolean
        get() = viewModel.previewing
        set(value) {
            viewModel.previewing = value
        }

    private fun observeViewModel() {
        // The card list follows the view model's state, and creation results end the progress or
        // report the error.
        launchFlowOnStarted {
            viewModel.state.collectLatest { onCardsState(it) }
        }

        launchFlowOnStarted {
            viewModel.events.collectLatest { onCreationResult(it) }
        }
    }

    /**
     * Null cache returns true and forces a load. An empty cached list returns false whatever the
     * base class decides, so an empty result is not refetched only for its age. A non-empty cache
     * defers to the base class's age check.
     */
    override fun isDataTooOld(dataKey: String): Boolean {
        return if (Cache.digitalCards.isNullOrEmpty() || !super.isDataTooOld(dataKey)) {
            if (Cache.digitalCards == null) true else false
        } else {
            true
        }
    }

    override val screen: ScreenDescriptor = Screen.DIGITAL_CARDS

    override val emptyItemLayout get() = R.layout.item_digital_cards_empty

    /**
     * Below -4, so createViewHolder routes this type to EmptyViewHolder.
     */
    override val emptyViewType get() = -5

    /**
     * The empty view shows only while the list shows no empty item; getItemCountOffset adds the add
     * card row under the same condition.
     */
    override val isEmptyStateVisible: Boolean get() = !isHeaderShown

    override fun isConvertFilesScreen() = true

    /**
     * Any view type below -4 is the empty row. Everything else goes to createItemViewHolder, which
     * tells the add row apart from a card.
     */
    override fun createViewHolder(view: View, viewType: Int): RecyclerItemHolder<DigitalCard> =
        if (viewType < -4)  EmptyViewHolder(view) else
            createItemViewHolder(view, viewType)


    /**
     * Asks the view model to load the cards with the application context. Nothing happens when the
     * fragment is not attached to an activity.
     */
    override fun notifyLayoutDone() {
        activity?.applicationContext?.let { viewModel.getCards(it) }
    }

    /** A reload (nothing cached yet, or a pull to refresh) asks the server for the cards too. */
    override fun refreshFromNetwork() {
        super.refreshFromNetwork()
        notifyLayoutDone()
    }

    override fun getItemsOrNull(): List<DigitalCard> = Cache.digitalCards ?: emptyList()


    @SuppressLint("ResourceType")
    override fun setItems(items: Collection<DigitalCard>?) {
        super.setItems(items)

        val cardItems = items ?: return
        val justCreated = cardItems.size == 1
        val alreadyShown = userPrefs.getBoolean("prefsKeyShownCardConfetti")
        if (!justCreated || alreadyShown)
            return
        userPrefs.putBoolean("prefsKeyShownCardConfetti", true)

        alertCompat {
            setCustomView(this@DigitalCards.inflateLayout(R.layout.dialog_card_success_message))
        }.showAlert()?.run {
            // Dialog width is 60% of the screen
            window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                val width = (displayMetrics.widthPixels * 0.6).toInt()
                setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }
        // The Lottie animation is looked up by name in the raw resources and shown over the list.
        // The listener below hides it again when it ends.
        celebrationView.setAnimation(resourceId("celebrate_animation", "raw"))
        celebrationView.visibility = View.VISIBLE

        celebrationView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                celebrationView.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
    }

    override fun getLayoutResId(viewType: Int) =
        if (viewType == ADD_VIEW_TYPE) R.layout.item_digital_card_add_layout
        else R.layout.item_digital_card_front_layout

    /**
     * Replaces the layout manager with a horizontal, centring one. Its third argument is true on
     * tablets or in landscape, so the layout is rebuilt for the current device and orientation.
     */
    override fun clearCache() {
        val context = recyclerView.context
        val layoutManager = FlexibleCenterLinearLayoutManager(
            context,
            RecyclerView.HORIZONTAL,
            isTablet || isLandscape(),
            true
        )
        this.layoutManager = layoutManager
    }

    /** The extra row of getItemCountOffset is the add card row. */
    override fun getFooterViewType(position: Int) = ADD_VIEW_TYPE

    /**
     * The order matters here. The saved position must be restored before the view model is
     * observed, because the first state may rebuild the page dots from selectedPosition. The snap
     * helper must be attached before scrolling begins. Padding clipping is off so that
     * neighbouring cards peek in at the edges.
     */
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        isRefreshPending = viewModel.previewing

        selectedPosition = savedInstanceState?.getInt(ARG_ITEM_POSITION) ?: 0

        recyclerView.clipToPadding = false

        snapHelper.attachToRecyclerView(recyclerView)

        observeViewModel()

        val llContent = requireView().findViewById<View>(R.id.llContent)
        llContent.applyInsets()
    }

    /**
     * Card rows and the add row both derive from BaseItemHolder, so bind calls reach either one in
     * the same way.
     */
    fun createItemViewHolder(view: View, viewType: Int): BaseItemHolder {
        return if (viewType == ADD_VIEW_TYPE) AddViewHolder(view)
        else ViewHolder(view)
    }

    /**
     * Waits 50 ms so the adapter has laid out the new list. If a preview refresh is pending, it
     * moves to the last card, which is where a newly created card lands, and clears the flag so
     * later refreshes keep the user's position. The dots are rebuilt only while the view still
     * exists, because the delay can outlive it.
     */
    fun refreshCardsDelayed() {
        runDelayed(50) {
            if (viewModel.previewing) {
                selectedPosition = items.lastIndex
                isRefreshPending = false
                scrollToPosition(items.lastIndex)
            }
            if (hasActiveView()) {
                updateIndicators(selectedPosition)
            }
        }
    }

    /**
     * Request code 204 matches the card editor launched from onEditClick. The list reloads only
     * when the editor finishes with RESULT_OK and sets the argRefresh extra, so a cancelled edit
     * costs no network call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 204 &&
            resultCode == Activity.RESULT_OK &&
            data != null &&
            data.getBooleanExtra("argRefresh", false)

        ) {
            activity?.applicationContext?.let { viewModel.getCards(it) }
        }
    }

    /**
     * Handler for bus events delivered on the main thread, which is why it can touch views and the
     * adapter directly.
     */
    fun onEventMainThread(event: BusEvent) {
        with(event) {
            when (command) {
                "cmdExecuteAction" -> {
                    // The action is handled only when its number matches this fragment's hash code, so
                    // other screens listening to the same command ignore it.
                    if (event.number == this@DigitalCards.hashCode()) {
                        // Any other value in data, including one that is not a CreateFlow, is
                        // ignored.
                        when (event.data as? CreateFlow) {
                            CreateFlow.EXPLORE_TEMPLATES -> {
                                Analytics.logEvent(
                                    "Add Print Card Flow Triggered",
                                    mapOf("from" to "digital cards page")
                                )
                                // Posting the drawer item hands the template flow to whoever
                                // listens for drawer selections on the bus, not to this fragment.
                                EventBus.getDefault().post(DrawerItem.CREATE)
                            }
                            CreateFlow.DIGITAL_CARD -> {
                                Analytics.logEvent(
                                    "Add Digital Card Flow Triggered",
                                    mapOf("from" to "digital cards page")
                                )
                                startActivity<CardOnboardingActivity>()
                            }

                            else -> {
                            }
                        }
                    }
                }

                "cmdNotifyProUnlocked" -> refreshAdapter()

                "cmdRefreshCards" -> {
                    // Set before the reload so that refreshCardsDelayed jumps to the last card
                    // once the new list arrives.
                    isRefreshPending = true

                    activity?.applicationContext?.let { viewModel.getCards(it) }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_ITEM_POSITION, selectedPosition)
    }

    /**
     * Returns 1 only while the list is empty and no header is shown, which adds one extra row.
     * With any cards present it returns 0, so no row is added here.
     */
    override fun getItemCountOffset(): Int = if (!isHeaderShown && isEmpty())1 else 0

    /**
     * Users allowed to create a card go straight to onboarding. Everyone else gets the upgrade
     * screen with the intro skipped.
     */
    fun openAddCard() {
        if (canCreateDigitalCard()) {
            startActivity<CardOnboardingActivity>()
        } else {
            activity?.goPro("Add new digital card", skipIntro = true)
        }
    }

    /**
     * Marks only the dot at position as selected. A position outside the child range leaves every
     * dot unselected.
     */
    fun setIndicatorSelection(position: Int) {
        with(indicatorContainer) {
            for (i in 0 until childCount) {
                getChildAt(i).isSelected = i == position
            }
        }
    }

    /**
     * Rebuilds the dots from nothing on each call, so the count always matches items.size, which
     * counts cards only and never the add row. One card or none hides the row. For example, with 3
     * cards and currentPosition 2, three dots are inflated with the first one selected, and
     * setIndicatorSelection then moves the selection to the third dot.
     */
    fun updateIndicators(currentPosition: Int) {
        with(indicatorContainer) {
            removeAllViews()
        }
        val itemCount = items.size

      if(itemCount<2){
            indicatorContainer.visibility = LinearLayout.GONE
          return
        }

        for (i in 0 until itemCount) {
            with(layoutInflater) {
                val indicator = inflate(indicatorLayout, indicatorContainer, false)
                indicator.isSelected = i == 0
                indicatorContainer.addView(indicator)
            }
        }
        indicatorContainer.visibility = LinearLayout.VISIBLE
        setIndicatorSelection(currentPosition)
    }

    companion object {
        private const val ADD_VIEW_TYPE = 1
        private const val ARG_ITEM_POSITION = "argItemPosition"
    }

    override val layoutRes get() = R.layout.fragment_digital_cards

    /**
     * A new listener is built on each read and is bound to this fragment so it can update
     * selectedPosition and the dots.
     */
    override val scrollListener: ScrollListener<*> get() = SnapScrollListener(this)

    /**
     * Binds one card. The views are found lazily without synchronisation because a holder is used
     * only on the main thread.
     */
    inner class ViewHolder(view: View) : BaseItemHolder(view) {

        val logoCardView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<CardView>(R.id.cvLogo) }

        private val logoImage by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivLogo) }
        private val coverImage by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivCover) }
        private val profileImage by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivProfile) }
        private val nameText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }
        private val jobTitleText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvJobTitle) }
        private val companyText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvCompanyName) }
        private val previewStubImage by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivPreviewStub) }
        private val socialLayout by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<LinearLayout>(R.id.llSocial) }
        private val emailText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvEmail) }
        private val phoneText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvPhone) }
        private val websiteText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvWebsite) }
        private val addressText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvAddress) }
        private val departmentText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvDepartment) }
        private val accreditationsText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvAccreditations) }
        private val headlineText by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvHeadline) }
        val shareButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.bShare) }
        private val editButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bEdit) }
        private val qrLoadingLayout by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.flQrLoading) }
        private val fluerBadgeView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivFluerBadge) }

        private val cardView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.cardView) }
        val overlayView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.vOverlay) }
        private val lockedView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivLocked) }

        // Every card is sized from the current screen metrics when its holder is created. The
        // click handlers read itemPosition at click time, so they still act on the right card
        // after the holder is recycled.
        init {
            cardView.apply {
                layoutParams = layoutParams.apply {
                    width = computeCardWidth().dpToPixels().toInt()
                    height = computeCardHeight().dpToPixels().toInt()
                }
            }
            shareButton.setOnClickListener { onShareClick() }
            editButton.setOnClickListener { onEditClick() }
            overlayView.setOnClickListener { onCreateNewCardClick() }
        }

        // A locked card, one that isItemEditable reports true for, ignores share taps. Otherwise
        // the card is passed to the share dialog as an argument.
        private fun onShareClick() {
            if (isItemEditable(itemPosition)) return
            itemPosition?.let { safeValidPosition ->
                val card = items[safeValidPosition]
                toolbarActivity?.let { activity ->
                    val fragment = DialogScreen.SHARE_CARD.create()
                    fragment.withArgs("argCardDetails" to card)
                    activity.showDialog(fragment)
                }
            }

        }

        // Uses the same lock check as share. The editor's result comes back through
        // onActivityResult with request code 204.
        private fun onEditClick() {
            if (isItemEditable(itemPosition)) return
            itemPosition?.let { safeValidPosition ->
                val card = items[safeValidPosition]
                startActivityForResult<CardEditorActivity>(204, "argCardDetails" to card)
            }
        }

        // The overlay is visible only on locked cards, so this tap sends non-pro users to the
        // upgrade screen. Position 0 is never locked and is excluded again here.
        private fun onCreateNewCardClick() {
            if (!isPro() && !(itemPosition == 0)) {
                activity.goPro("Create new card", skipIntro = true)
            }
        }

        // The QR bitmap arrives asynchronously, and by then the holder may show another card. For
        // example, if a holder is bound at position 3 and rebound to 7 before the bitmap for 3
        // arrives, dataPosition is 7 and that bitmap is recycled instead of being shown.
        private fun onQrBitmapLoaded(i: Int, bitmap: Bitmap) {
            if (i == dataPosition) {
                previewStubImage.setImageBitmap(bitmap)
                qrLoadingLayout.visibility = View.GONE
            } else {
                bitmap.recycle()
            }
        }

        private fun onRemoveBrandingClick() {
            activity?.goPro("Remove Fluer Branding", skipIntro = true)
        }

        override fun bind(position: Int, item: DigitalCard) {
            bindImages(item)

            val isEditable = isItemEditable(position)

            // An accent that does not parse falls back to the theme accent.
            val accentColor = item.accentColor.hexToColorRRGGBBAA() ?: colorAccent
            shareButton.setBackgroundTint(accentColor)
            // The share label switches to black when white text on the accent would fall below a
            // 4.5:1 contrast ratio. A white accent has a ratio of 1, so it gets black text, while
            // a dark navy accent keeps white text.
            val textColor = if (contrastRatio(accentColor, Color.WHITE) < 4.5f) Color.BLACK else Color.WHITE
            shareButton.applyTextColor(textColor)


            // Locked cards lie flat under their overlay, and unlocked ones keep a small elevation
            // on the logo.
            logoCardView.setCardElevation(if (isEditable) 0f else 3f)

            overlayView.visibility = if (isEditable) View.VISIBLE else View.GONE
            lockedView.visibility = if (isEditable) View.VISIBLE else View.GONE

            nameText.text = item.displayName


            // Handle optional fields - hide if empty/null
            val department = item.findItemValue(CardItemType.DEPARTMENT)
            departmentText.visibility = if (department.isNullOrEmpty()) View.GONE else View.VISIBLE
            departmentText.text = item.findItemValue(CardItemType.DEPARTMENT)

            val jobTitle = item.findItemValue(CardItemType.JOB_TITLE)
            jobTitleText.visibility = if (jobTitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            jobTitleText.text = item.findItemValue(CardItemType.JOB_TITLE)

            val company = item.findItemValue(CardItemType.COMPANY)
            companyText.visibility = if (company.isNullOrEmpty()) View.GONE else View.VISIBLE
            companyText.text = item.findItemValue(CardItemType.COMPANY)

            // Handle accreditations list - hide if empty
            val accreditations = item.accreditations
            accreditationsText.visibility = if (accreditations.isNullOrEmpty()) View.GONE else View.VISIBLE
            accreditationsText.text = item.accreditations?.joinToString(", ")

            val headline = item.findItemValue(CardItemType.HEADLINE)
            headlineText.visibility = if (headline.isNullOrEmpty()) View.GONE else View.VISIBLE
            headlineText.text = item.findItemValue(CardItemType.HEADLINE)


            // The loading layer shows until the bitmap for this same position arrives. QRGenerator
            // receives the lifecycle scope, so its work is tied to the fragment's lifecycle, and
            // it is keyed by the card id.
            qrLoadingLayout.visibility = View.VISIBLE
            QRGenerator.getOrCreateQrBitmap(lifecycleScope, item.id, item.idUrl) { bitmap ->
                onQrBitmapLoaded(position, bitmap)
            }
            // The branding badge shows only for non-pro users, and tapping it opens the upgrade
            // screen.
            val cardsBrandingOption = !isPro()
            fluerBadgeView.visibility = if (cardsBrandingOption) View.VISIBLE else View.GONE
            fluerBadgeView.setOnClickListener { onRemoveBrandingClick() }
            // Only card items whose field type is a social URL get a row of their own. The other
            // fields are bound to dedicated text views below.
            val socialItems = item.items?.filter { cardItem ->
                cardItem.type?.field?.type == QrViewFieldType.TEXT_FIELD_SOCIAL_URL
            }
            if (socialItems?.isEmpty() == true) {
                socialLayout.visibility = View.GONE
            } else {
                // The old social rows are cleared before they are refilled, so rebinding a
                // recycled holder does not pile up rows from earlier cards.
                socialLayout.visibility = View.VISIBLE
                socialLayout.removeAllViews()
                socialItems?.forEach { cardItem ->
                    addSocialItem(cardItem)
                }
            }


            val emailValue = item.findItemValue(CardItemType.EMAIL)
            // The link text is set even for an empty value so that any label and click listener
            // from a previous card is replaced. The visibility test below then hides the row. The
            // phone, website and address rows follow the same pattern.
            emailText.setLinkText(emailValue ?: "", CardItemType.EMAIL)

            emailText.visibility =
                if (item.findItemValue(CardItemType.EMAIL).isNullOrEmpty()) View.GONE else View.VISIBLE


            val phoneValue = item.findItemValue(CardItemType.PHONE)
            phoneText.setLinkText(phoneValue ?: "", CardItemType.PHONE)

            phoneText.visibility =
                if (item.findItemValue(CardItemType.PHONE).isNullOrEmpty()) View.GONE else View.VISIBLE


            val websiteValue = item.findItemValue(CardItemType.COMPANY_WEBSITE)
            websiteText.setLinkText(websiteValue ?: "", CardItemType.COMPANY_WEBSITE)

            websiteText.visibility =
                if (item.findItemValue(CardItemType.COMPANY_WEBSITE).isNullOrEmpty()) View.GONE else View.VISIBLE


            val addressValue = item.findItemValue(CardItemType.ADDRESS)
            addressText.setLinkText(addressValue ?: "", CardItemType.ADDRESS)

            addressText.visibility =
                if (item.findItemValue(CardItemType.ADDRESS).isNullOrEmpty()) View.GONE else View.VISIBLE

        }

        // The cover loads in up to three steps. First the thumbnail variant loads. When that
        // request finishes, whatever its result, the named size variant or the original URL loads
        // with the current drawable as its placeholder, so the thumbnail stays visible. If that
        // fails, the original URL is tried once more.
        fun bindImages(item: DigitalCard) {
            val cardCoverUrl = item.coverImageUrl
            val coverImageFileName = cardCoverUrl.getFileName(QrViewField.AddCardImage)

            // Thumbnail first, then the sized image, then the original if that fails
            loadImage(cardCoverUrl?.withVariant("/thumb/"), coverImage, modification = {
                if (!cardCoverUrl.isNullOrEmpty()) {
                    // The placeholder keeps an 11:5 aspect ratio at the cover height. For example,
                    // 100 px gives a 220 x 100 px card-coloured placeholder.
                    val coverHeight = dimenPixelSize(R.dimen.card_cover_height)
                    it.placeholderImage(
                        itemView.context.createPlaceholder(
                            Size(coverHeight * 11 / 5, coverHeight),
                            itemView.context.colorCompat(R.color.card_background)
                        )
                    )
                } else {
                    // A cover with no URL gets a fixed placeholder resource instead of a generated
                    // one.
                    it.placeholderResource(2131232126)
                }
            }) { _, _ ->
                if (cardCoverUrl != null) {
                    loadImage(coverImageFileName?.let { cardCoverUrl.withVariant(it) } ?: cardCoverUrl, coverImage, modification = {
                        it.placeholderDrawable(coverImage.drawable, false)
                    }) { _, success ->
                        if (!success) {
                            loadImage(cardCoverUrl, coverImage, modification = {
                                it.placeholderDrawable(coverImage.drawable, false)
                            })
                        }
                    }
                }
            }

            val profilePicUrl = item.profilePicUrl
            val profileImageFileName = profilePicUrl.getFileName(QrViewField.AddPhoto)
            // The profile picture tries the named size variant first and falls back to the
            // original URL on failure. Which shimmer placeholder style it uses depends on whether
            // the cover URL is empty, not on the profile URL.
            loadImage(profileImageFileName?.let { profilePicUrl?.withVariant(it) } ?: profilePicUrl, profileImage, modification = {
                if (cardCoverUrl.isNullOrEmpty())
                    it.placeholderResource(R.drawable.shimmer_avatar)
                else
                    it.placeholderDrawable(itemView.context.drawableCompat(R.drawable.shimmer_avatar), true)
            }) { _, success ->
                if (profilePicUrl != null && !success) {
                    loadImage(profilePicUrl, profileImage, modification = {
                        it.placeholderDrawable(profileImage.drawable, false)
                    })
                }
            }


            item.logoUrl.let { logoUrl ->
                if (logoUrl.isNullOrEmpty()) {
                    // Cancels any logo load still running for this recycled holder, so an earlier
                    // card's logo cannot arrive after the container is hidden.
                    this@DigitalCards.cancelImageLoad(logoImage)
                    logoCardView.visibility = View.GONE
                } else {
                    loadImage(logoUrl, logoImage)
                    logoCardView.visibility = View.VISIBLE
                }

            }
        }

        // Cards other than the first one are locked for non-pro users
        fun isItemEditable(position: Int?): Boolean {
            // Returns true when the card is locked: the user is not pro and the card is not at
            // position 0. A null position also counts as locked for non-pro users.
            return !isPro() && (position != 0)
        }

        // Returns null when the row was added, or the caught throwable otherwise, so one bad entry
        // cannot break the rest of the bind. Coroutine cancellation is rethrown so that it still
        // propagates.
        fun addSocialItem(cardItem: CardItemDTO): Throwable? {
            return try {
                // Inflate the social icon + text layout
                val itemView = inflater.inflate(R.layout.item_card_social, socialLayout, false)
                val iconView = itemView.findViewById<ImageView>(R.id.ivSocialIcon)
                val textView = itemView.findViewById<TextView>(R.id.tvSocialText)

                // A type with no icon is reported, but its text row is still added with an empty
                // icon.
                val iconRes = cardItem.type?.iconRes ?: 0
                if (iconRes != 0) {
                    iconView.setImageResource(iconRes)
                } else {
                    "Icon resource not found for ${cardItem.type?.name}".shouldNeverHappen()
                }

                val value = cardItem.payload ?: ""
                // An item with no type is shown as a plain link.
                textView.setLinkText(value, cardItem.type ?: CardItemType.LINK)
                socialLayout.addView(itemView)
                null
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logThrowable(6, e)
                e
            }
        }

        // When the type can turn the value into a link, the row shows the link's label and opens
        // its URL on tap. An invalid URL shows the invalid_url message. Otherwise the raw text is
        // shown and the click listener is removed, so a recycled view does not keep an older
        // card's link.
        fun TextView.setLinkText(value: String, type: CardItemType) {
            val linkInfo = type.toLinkInfo(value)
            if (linkInfo != null) {
                text = linkInfo.label
                setOnClickListener { view ->
                    view.context?.findActivity()?.openUrl(linkInfo.url, R.string.invalid_url)
                }
            } else {
                text = value
                setOnClickListener(null)
            }
        }
    }

    /**
     * Updates the selection only once a snap view exists and its position is real and different
     * from the current one, so repeated scroll state changes do not re-select the same dot.
     */
    inner class SnapScrollListener(recycler: DigitalCards) : ScrollListener<DigitalCards>(recycler) {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            val snappedView = snapHelper.findSnapView(recyclerView.layoutManager) ?: return

            val centeredPosition = recyclerView.getChildAdapterPosition(snappedView)

            if (centeredPosition != RecyclerView.NO_POSITION && centeredPosition != selectedPosition) {
                selectedPosition = centeredPosition
                setIndicatorSelection(centeredPosition)
            }
        }
    }


    /**
     * The add row gets the same size as a card so the carousel snaps evenly onto it.
     */
    inner class AddViewHolder(view: View) : BaseItemHolder(view) {

        private val cardView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.cardView) }

        init {
            view.setOnClickListener { openAddCard() }
            cardView.apply {
                layoutParams = layoutParams.apply {
                    width = computeCardWidth().dpToPixels().toInt()
                    height = computeCardHeight().dpToPixels().toInt()
                }
            }
        }

        override fun bind(position: Int, item: DigitalCard) {
            // Nothing to bind for add button
        }
    }

    /**
     * Both the whole row and the create button, if the layout has one, open the add card flow. The
     * button lookup is nullable so a layout without it still works.
     */
    inner class EmptyViewHolder(view: View) : ItemHolder(view) {
        override fun bind(position: Int, item: DigitalCard) = Unit


        private val createButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View?>(R.id.bCreate) }

        init {
            view.setOnClickListener { openAddCard() }
            createButton?.setOnClickListener { openAddCard() }
        }
    }
}
