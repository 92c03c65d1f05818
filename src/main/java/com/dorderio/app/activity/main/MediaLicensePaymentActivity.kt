/*
 * Runs a checkout screen for licensing one or more media items by filling the hooks of
 * LicensePaymentActivity with this layout's views and a media item list. onCreate reads the brand
 * kit context and picking flow from the intent before the base class builds the screen.
 * onCreateView then tracks window insets for the header image and shows the primary licenseable.
 * showItem waits for the coordinator layout to be measured, loads a cache-only thumbnail, then
 * swaps in a larger image, keeping the content's minimum height equal to layoutHeight minus
 * toolbarHeight minus bottomInset. After a closing license, the chosen asset is posted as a
 * delayed bus event.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Size
import com.dorderio.app.network.PaymentRepository
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.isSubscriptionActive
import com.dorderio.app.utilities.isUnlimitedAccess
import com.dorderio.app.utilities.replaceUrlPath
import com.dorderio.app.utilities.saveCompanyAssetsSelected
import com.dorderio.app.utilities.showToast
import com.dorderio.app.utilities.upsellCount
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.createRequest
import com.dorderio.core.util.fetch
import com.dorderio.core.util.into
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.resize
import com.dorderio.core.util.transform
import com.squareup.picasso.NetworkPolicy
import java.util.concurrent.CancellationException
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MediaLicensePaymentActivity : LicensePaymentActivity() {
    /**
     * Set only from the intent in onCreate; while it is non-null, context changes are not saved,
     * and it is passed on in the bus event.
     */
    var launchContext: BrandKitContext? = null
    var pickingFlow: MediaPickingFlow? = null

    private val orderTotalLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llOrderTotal) }
    private val priceView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvPrice) }
    private val availableCreditsView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvAvailableCredits) }

    private val contextButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.bContext) }
    private val orderButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.bOrder) }
    private val buyCreditButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.bBuyCredit) }

    private val imageView by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.ivImage) }
    private val descriptionView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDescription) }
    private val productPriceView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvProductPrice) }
    private val contentLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llContent) }
    /**
     * Shared by the inset listener and the image callbacks: with layoutHeight 1800, toolbarHeight
     * 600 and bottomInset 120, the content's minimum height becomes 1800 - 600 - 120 = 1080.
     */
    var topInset = 0
    var bottomInset = 0
    var layoutHeight = 0
    var toolbarHeight = 0
    /**
     * Set to true when a thumbnail callback re-measures the toolbar, and cleared when the user
     * picks another item.
     */
    var pendingLayout = false
    private val scrollView by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.sv) }

    /**
     * The setter stores the company-assets choice only when no context came with the intent, so a
     * context passed by the caller does not overwrite the saved selection.
     */
    var currentContext: BrandKitContext = BrandKitContext.defaultContext()
        private set(value) {
            field = value
            if (launchContext == null)
                saveCompanyAssetsSelected(value.isCompany)
        }

    override val layoutId: Int
        get() = R.layout.activity_media_license_payment

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Licenseable> =
        LicensePayment.ViewHolder(this, v)

    override fun getLayoutResId(viewType: Int) = R.layout.item_licenseable_media

    override val priceText: TextView
        get() = priceView

    override val creditsText: TextView
        get() = availableCreditsView

    override val payButton: TextView
        get() = orderButton

    override val useCreditsButton: TextView
        get() = buyCreditButton

    override val addAssetButton: TextView
        get() = contextButton

    override val priceContainer: View
        get() = orderTotalLayout

    override fun refreshUi() = updatePriceText()

    /**
     * Clicking the item already shown does nothing; any other item is shown and the options menu
     * is rebuilt for it.
     */
    override fun onItemClick(v: View, position: Int) {
        pendingLayout = false
        val item = items[position]
        if (primaryLicenseable != item) {
            showItem(item)
            invalidateOptionsMenu()
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        // With no transition name in the intent, the first cart license's id is used instead.
        imageView.transitionName = intent.getStringExtra("argTransitionName") ?: cartLicenses.firstOrNull()?.licenseId
        toolbarHeight = ToolbarActivity.defaultToolbarHeight

        scrollView.setOnApplyWindowInsets {
            topInset = it.systemWindowInsetTop
            bottomInset = it.systemWindowInsetBottom

            (imageView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = -topInset
            imageView.requestLayout()

            applyTopInset(topInset)

            // layoutHeight stays 0 until showItem measures the coordinator layout, so the minimum
            // height is only updated once that has happened.
            if (layoutHeight > 0)
                contentLayout.minimumHeight = layoutHeight - toolbarHeight - bottomInset
        }

        // One item hides the list and keeps the single-item details; two or more show the list and
        // hide the description and product price.
        if (cartLicenses.size < 2)
            recyclerView.visibility = View.GONE
        else {
            descriptionView.visibility = View.GONE
            productPriceView.visibility = View.GONE
        }

        // Without a subscription and with no positive amount, the description is shown again to
        // carry the upsell text, even for several items.
        if (!isSubscriptionActive() && amount <= 0) {
            descriptionView.visibility = View.VISIBLE
            productPriceView.visibility = View.GONE

            collapsingToolbar?.title = getStringRes(R.string.shutterstock_premium_image)
        }

        // Without a primary licenseable there is nothing to display.
        val licenseable = primaryLicenseable ?: return
        showItem(licenseable)
    }

    private fun showItem(item: Licenseable) {
        primaryLicenseable = item

        descriptionView.text = when {
            // A subscription or a positive amount shows the plain item description; otherwise the
            // upsell text is built.
            isSubscriptionActive() || amount > 0 -> item.description
            else -> {
                val containsUpsell = cartLicenses.any { it.businessUpsell }
                val millionCount = upsellCount(containsUpsell)

                // The "get pro plus" prefix appears only when no cart item is a business upsell;
                // with unlimited access and millionCount 5 the plural string gets 5, with 0 it
                // falls back to the generic text.
                val s = ("".takeIf { containsUpsell } ?: "${getStringRes(R.string.get_pro_plus)} | ") +
                    if (!isUnlimitedAccess)
                        getStringRes(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)
                    else if (millionCount > 0)
                        getQuantityStringWithArgs(R.plurals.p_unlimited_access_to_over_d_million_professional_shutterstock_images, millionCount)
                    else
                        getStringRes(R.string.unlimited_access_to_over_x_professional_shutterstock_images)

                // A single item with a description puts it above the upsell text, separated by two
                // empty lines.
                if (cartLicenses.size < 2 && !item.description.isNullOrEmpty())
                    "${item.description}\n\n\n$s"
                else s
            }
        }

        // Copies whatever text the base class last put in the order total.
        productPriceView.text = priceView.text

        // Boxed so the lambdas below read the width that onLaidOut stores later.
        val targetWidth = Ref.IntRef()
        // Acts only for a blurred thumbnail of the item still shown: once the image is laid out,
        // the toolbar takes the image height, at least the minimum toolbar height plus the top
        // inset, e.g. max(500, 168 + 72) = 500.
        val onImageReady = { activity: MediaLicensePaymentActivity, blurThumb: Boolean ->
            if (blurThumb && activity.primaryLicenseable == item) {
                activity.pendingLayout = true

                activity.imageView.onLaidOut {
                    activity.toolbarHeight = maxOf(height, ToolbarActivity.minToolbarHeight() + activity.topInset)
                    activity.contentLayout.minimumHeight = activity.layoutHeight - activity.toolbarHeight - activity.bottomInset
                }
            }
        }

        // Replaces the thumbnail with the large version, reusing the loaded thumbnail as placeholder
        val onLicenseImage = { activity: MediaLicensePaymentActivity, fromThumb: Boolean ->
            if (activity.primaryLicenseable == item) {
                // A result for an item that is no longer shown is ignored.
                onImageReady(activity, fromThumb)

                val largeVersion = item.getBestLargeVersion()
                // The box is the screen width by three quarters of the layout height, e.g. 1080 by
                // 1500 for a 1080x2000 layout; without a large version the thumbnail size is
                // fitted.
                val largeSize = (largeVersion?.size ?: item.thumbSize)?.fitSize(Size(targetWidth.element, activity.layoutHeight * 3 / 4))
                // Without a large version URL, the item URL's path is swapped for "/web/" on
                // tablets and "/tab/" otherwise.
                val largeImage = largeVersion?.imageUrl ?: item.url?.replaceUrlPath(if (activity.isTablet) "/web/" else "/tab/")

                // A known positive size allows resizing directly; otherwise the bitmap is fetched
                // first so its real dimensions can be fitted.
                if (largeSize != null && largeSize.widthValue > 0 && largeSize.heightValue > 0)
                    createRequest(largeImage).transform(if (fromThumb) activity.imageView.drawable else fitSize(this, largeSize)).resize(largeSize.widthValue, largeSize.heightValue).centerCrop(Gravity.TOP or Gravity.START).into(activity.imageView, activity, onImageReady)
                else
                    createRequest(largeImage).fetch(this) { bitmap ->
                        if (bitmap != null) {
                            val bmpSize = Licenseable.Version.fitInto(bitmap, Size(targetWidth.element, layoutHeight * 3 / 4), item)
                            createRequest(largeImage).transform(if (fromThumb) imageView.drawable else fitSize(this, bmpSize)).resize(bmpSize.widthValue, bmpSize.heightValue).centerCrop(Gravity.TOP or Gravity.START).into(imageView, this, onImageReady)
                        }
                    }
            }
        }

        // All loading waits for the coordinator layout's size, because the target box is derived
        // from it.
        coordinatorLayout?.onLaidOut {
            targetWidth.element = width
            layoutHeight = height
            contentLayout.minimumHeight = layoutHeight - toolbarHeight - bottomInset
            // Called with true before any image loads so the toolbar height follows the image
            // view's laid-out height.
            onImageReady(this@MediaLicensePaymentActivity, true)

            val thumbSize = item.thumbSize?.fitSize(Size(targetWidth.element, layoutHeight * 3 / 4))
            // Falls back to the best thumbnail version for this device class.
            val thumbUrl = item.thumbUrl ?: item.getBestThumbVersion(isTablet)?.imageUrl

            // The thumbnail is only taken from cache, the large version is loaded afterwards
            if (thumbSize != null && thumbSize.widthValue > 0 && thumbSize.heightValue > 0)
                createRequest(thumbUrl).networkPolicy(NetworkPolicy.OFFLINE).transform(fitSize(this@MediaLicensePaymentActivity, thumbSize)).resize(thumbSize.widthValue, thumbSize.heightValue).centerCrop(Gravity.TOP or Gravity.START).into(imageView, this@MediaLicensePaymentActivity, onLicenseImage)
            else
                createRequest(thumbUrl).fetch(this@MediaLicensePaymentActivity) { bitmap ->
                    if (bitmap != null) {
                        // The fetched bitmap sets the size; a null bitmap skips the thumbnail and
                        // loads the large image with fromThumb false, so no old drawable is
                        // reused.
                        val bmpSize = Licenseable.Version.fitInto(bitmap, Size(targetWidth.element, layoutHeight * 3 / 4), item)
                        createRequest(thumbUrl).networkPolicy(NetworkPolicy.OFFLINE).transform(fitSize(this, bmpSize)).resize(bmpSize.widthValue, bmpSize.heightValue).centerCrop(Gravity.TOP or Gravity.START).into(imageView, this@MediaLicensePaymentActivity, onLicenseImage)
                    } else
                        onLicenseImage(this, false)
                }
        }
    }

    /**
     * Routes the base class's context changes through currentContext's saving setter.
     */
    override var context: BrandKitContext
        get() = currentContext
        set(value) {
            currentContext = value
        }

    override val publishableKey: String
        get() = PaymentRepository.licenseStripeKey

    /**
     * Neither payment start nor failure needs extra work on this screen.
     */
    override fun onPaymentStarted() {}

    override fun onPaymentFailed2() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        // getOrNull turns a missing extra (-1) or an out-of-range index into null.
        launchContext = BrandKitContext.values().getOrNull(intent.getIntExtra("argBrandKitContext", -1))
        launchContext?.let { context = it }
        if (intent.hasExtra("argMediaPickingFlow")) {
            // valueOf needs the exact enum name stored in the extra.
            pickingFlow = MediaPickingFlow.valueOf(intent.getStringExtra("argMediaPickingFlow")!!)
        }

        // Called last so the context and picking flow are set before the base class creates the
        // screen.
        super.onCreate(savedInstanceState)
    }

    override fun onLicensed(assetsByLicenseId: Map<String, Collection<BrandKitAsset>>, assets: List<BrandKitAsset>, joParams: JSONObject, close: Boolean) {
        super.onLicensed(assetsByLicenseId, assets, joParams, close)

        // Only a closing license reports back to the picker.
        if (close) {
            try {
                // Carries the caller's text, the thumbnail URL and the first asset licensed for
                // the first license, posted after 500 ms; a missing key in getValue throws and
                // ends up in the catch.
                BusEvent(
                    "cmdBrandKitElementSelected",
                    intent.getStringExtra("text"),
                    0,
                    primaryLicenseable?.thumbUrl ?: primaryLicenseable?.getBestThumbVersion(isTablet)?.imageUrl,
                    assetsByLicenseId.getValue(licenses.first().licenseId).firstOrNull(),
                    launchContext,
                    pickingFlow = pickingFlow
                ).postDelayed(500L)
            } catch (t: Throwable) {
                // Cancellation is rethrown so it is not logged and shown as an error.
                if (t is CancellationException) throw t
                logThrowable(6, t)
                showToast()
            }
        }
    }

    override fun onRemoveFromCart(licenseId: String, fromOnLicensed: Boolean) {
        super.onRemoveFromCart(licenseId, fromOnLicensed)

        // When the shown item leaves the cart, the first remaining item takes its place; an empty
        // cart leaves the display unchanged.
        if (primaryLicenseable?.licenseId == licenseId && cartLicenses.isNotEmpty())
            showItem(cartLicenses.first())
    }
}
