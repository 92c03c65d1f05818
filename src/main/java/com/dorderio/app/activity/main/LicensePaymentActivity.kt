/*
 * Shows a list of licenseable items for review and payment, and hands the payment flow to
 * LicensePayment while RecyclerActivity drives the list. The list is built in onCreate from the
 * launch extras plus the companion cart, which is shared by every instance in the process. The
 * addToCart flag decides whether finish writes the current list back into that cart. Most
 * lifecycle methods call both parents; onCreate needs licenseables set before either parent's
 * onCreate runs.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.activity.ToolbarActivity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Licenseable
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.StripePayment
import com.dorderio.app.utilities.showLicensedAssets
import com.dorderio.businesscards.R
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.gson
import com.dorderio.core.base.getDrawableRes
import com.dorderio.core.util.bindOptional
import com.dorderio.core.util.jsonTypeFromJson
import com.dorderio.core.util.tintDrawable
import com.dorderio.core.view.CollapsingToolbarLayoutWithScrimListener
import com.google.gson.reflect.TypeToken
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import org.json.JSONObject

abstract class LicensePaymentActivity : RecyclerActivity<Licenseable>(), LicensePayment {
    companion object {
        /**
         * Shared across all instances; finish replaces its contents with the current list when
         * addToCart is set, and onLicensed or onRemoveFromCart prune it.
         */
        val cart = mutableListOf<Licenseable>()

        const val ADD_TO_CART_KEY = "ADD_TO_CART"
    }

    // RecyclerActivity and LicensePayment both implement these; each part runs, the activity first.
    override val toolbarActivity: ToolbarActivity get() = this

    override fun onResume() {
        super<RecyclerActivity>.onResume()
        super<LicensePayment>.onResume()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super<RecyclerActivity>.onCreateView(savedInstanceState)
        super<LicensePayment>.onCreateView(savedInstanceState)
    }

    override fun refresh() {
        super<RecyclerActivity>.refresh()
        super<LicensePayment>.refresh()
    }

    /**
     * Assigned at the start of onCreate, before either parent's onCreate reads it through
     * cartLicenses.
     */
    lateinit var licenseables: MutableList<Licenseable>
    var primaryLicenseable: Licenseable? = null
    override lateinit var licenses: List<Licenseable>
    override lateinit var assets: List<BrandKitAsset>
    override var upsellPrice = 0.0
    override var upsellModel = ""
    override lateinit var cartProduct: String
    override var isPaying: Boolean = false
    override var screenName = ""
    override lateinit var wrapper: StripePayment.PaymentSheetWrapper
    private val progressView by bindOptional<View>(R.id.progressMain)

    override val billingDetails: PaymentSheet.BillingDetails?
        get() = null
    override val shippingDetails: AddressDetails?
        get() = null

    private var toolbarCollapsed = false
    private var addToCart = false

    override val homeAsUpIndicator: Int
        get() = if (toolbarCollapsed) super.homeAsUpIndicator else Color.WHITE

    override val menuResId: Int
        get() = R.menu.add_to_cart

    override val currency: String
        get() = "USD"

    /**
     * Teardown runs in the reverse order from setup, with LicensePayment first.
     */
    override fun onDestroy() {
        super<LicensePayment>.onDestroy()
        super<RecyclerActivity>.onDestroy()
    }

    override fun restart() {
        // onCreate reads argLicenseables before "item", so the restarted screen rebuilds this
        // exact list.
        intent.putExtra("argLicenseables", gson.toJson(licenseables, object : TypeToken<List<Licenseable>>() {}.type))
        super<LicensePayment>.restart()
    }

    override fun onEventMainThread(e: BusEvent) = super<LicensePayment>.onEventMainThread(e)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super<RecyclerActivity>.onViewCreated2(savedInstanceState)

        super<LicensePayment>.onViewCreated2(savedInstanceState)

        // The check waits until both parents have finished setting up.
        if (licenseables.isEmpty())
            finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<RecyclerActivity>.onSaveInstanceState(outState)

        super<LicensePayment>.onSaveInstanceState(outState)

        // On recreation, this saved value is used instead of recomputing the flag from cart
        // membership.
        outState.putBoolean(ADD_TO_CART_KEY, addToCart)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<RecyclerActivity>.onActivityResult(requestCode, resultCode, data)
        super<LicensePayment>.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.add_to_cart) {
            // finish then copies licenseables into the cart.
            addToCart = true
            finish()
            true
        } else super.onOptionsItemSelected(item)

    override fun finish() {
        if (addToCart) {
            // The cart is replaced, not merged; onCreate already folded the old cart entries into
            // licenseables, so only removed items drop out.
            cart.clear()
            cart.addAll(licenseables)
        }
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val item = intent.extras?.getString("item")?.jsonTypeFromJson<Licenseable>()
        // Precedence: the serialized list, then the single item, then an empty list.
        licenseables = intent.extras?.getString("argLicenseables")?.jsonTypeFromJson<MutableList<Licenseable>>()
            ?: item?.let { mutableListOf(it) } ?: mutableListOf()

        // Without saved state, the flag is true when the first licenseable's licenseId is already
        // in the cart; an empty list gives false.
        addToCart = savedInstanceState?.getBoolean(ADD_TO_CART_KEY) ?:
            licenseables.firstOrNull()?.let { u -> cart.any { it.licenseId == u.licenseId } } ?: false

        // Add what is already in the cart, one entry per license
        licenseables = (licenseables.asSequence() + cart).distinctBy(Licenseable::licenseId).toMutableList()

        // distinctBy keeps first occurrences, so launched items win over cart entries with the
        // same licenseId.
        primaryLicenseable = item ?: licenseables.firstOrNull()

        // Payment setup runs before the recycler is created, once the list and flag are in place.
        super<LicensePayment>.onCreate(savedInstanceState)

        super<LicensePayment>.onActivityCreated()

        super<RecyclerActivity>.onCreate(savedInstanceState)

        (collapsingToolbar as? CollapsingToolbarLayoutWithScrimListener)?.setScrimListener { collapsed ->
            toolbarCollapsed = collapsed

            // The flag is set first because homeAsUpIndicator, used in the retint below, reads it.
            showUpButton(!collapsed)
            supportActionBar?.setHomeAsUpIndicator(getDrawableRes(homeButtonImageResId).tintDrawable(homeAsUpIndicator))
            invalidateOptionsMenu()
        }
        setTitle(R.string.confirm_and_pay)
    }

    // PAYMENT IMPLEMENTATION

    override fun handleResponse(json: JSONObject?, joParams: JSONObject): Boolean {
        // The parent's result is ignored; this always reports the response as handled.
        super<LicensePayment>.handleResponse(json, joParams)

        return true
    }

    override fun notifyLayoutDone() {
    }

    override fun onPaymentCanceled() {
    }

    override fun onPaymentFailed() {
    }

    override val mainProgress: View? get() = progressView

    override val isPro get() = false

    /**
     * True when there is no progress view or it is not visible.
     */
    override val isSubscribed get() = mainProgress?.visibility != View.VISIBLE

    override val activity get() = this

    override var cartLicenses
        get() = licenseables
        set(value) { licenseables = value }

    override val reason get() = "Licensing"

    override fun onLicensed(
        assetsByLicenseId: Map<String, Collection<BrandKitAsset>>,
        assets: List<BrandKitAsset>,
        joParams: JSONObject,
        close: Boolean
    ) {
        // On close, the flag is cleared so finish does not refill the cart, and finish runs only
        // after the licensed assets have been shown. Otherwise, only the licensed ids leave the
        // cart.
        if (close) {
            addToCart = false
            cart.clear()
            setResult(RESULT_OK)
            showLicensedAssets(assets + this.assets) {
                finish()
            }
        } else {
            cart.removeAll { it.licenseId in assetsByLicenseId }
        }

        super<LicensePayment>.onLicensed(assetsByLicenseId, assets, joParams, close)
    }

    override fun onRemoveFromCart(licenseId: String, fromOnLicensed: Boolean) {
        // The cart is always pruned. The parent callback and the reload run only if the id was
        // also in licenseables.
        cart.removeAll { it.licenseId == licenseId }
        if (licenseables.removeAll { it.licenseId == licenseId }) {
            super<LicensePayment>.onRemoveFromCart(licenseId, fromOnLicensed)
            reloadAndNotify()
        }

        // The screen stays open while a payment is in progress, even with an empty list.
        if (licenseables.isEmpty() && !isPaying)
            finish()
    }
}
