/*
 * Shows a cart of Licenseable items in a list and runs their payment by combining a recycler-list
 * fragment with the LicensePayment interface's default behaviour. Both supertypes declare the same
 * lifecycle callbacks, so each override calls both explicitly, in an order that differs per
 * callback. The cart lives in licenseables. It is read from the "argLicenseables" JSON argument in
 * onCreate and written back there in refreshLicenses, so removals survive recreation of the
 * fragment. The same list feeds the recycler, and the screen leaves through goBack once the cart
 * is empty.
 */
package com.dorderio.app.fragments.editor

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.LibraryAsset
import com.dorderio.app.model.Licenseable
import com.dorderio.app.utilities.LicensePayment
import com.dorderio.app.utilities.StripePayment
import com.dorderio.app.utilities.isBusinessSubscriber
import com.dorderio.app.utilities.isBusinessUpsellEnabled
import com.dorderio.app.utilities.isUserSignedIn
import com.dorderio.app.utilities.showLicensedAssets
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.error
import com.dorderio.core.util.intentOf
import com.dorderio.core.util.withoutDuplicateKeys
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.stripe.android.paymentsheet.PaymentSheet
import com.stripe.android.paymentsheet.addresselement.AddressDetails
import java.util.concurrent.CancellationException
import org.json.JSONObject

abstract class LicensePaymentScreen : RecyclerScreenFragment<Licenseable>(), LicensePayment {

    override var isPaying = false
    override var upsellPrice = 0.0
    override var upsellModel = ""
    override lateinit var cartProduct: String

    override lateinit var wrapper: StripePayment.PaymentSheetWrapper

    lateinit var licenseables: MutableList<Licenseable>
    /**
     * Aliases licenseables, so a change made through the interface's cart property is the same
     * list the recycler shows.
     */
    override var cartLicenses
        get() = licenseables
        set(value) { licenseables = value }
    override lateinit var licenses: List<Licenseable>
    override lateinit var assets: List<LibraryAsset>

    override val isPro get() = false

    override val paymentActivity: ToolbarActivity?
        get() = toolbarActivity

    override val toolbarActivity: ToolbarActivity?
        get() = super<RecyclerScreenFragment>.toolbarActivity

    override fun onCreateView(savedInstanceState: Bundle?) {
        super<RecyclerScreenFragment>.onCreateView(savedInstanceState)
        super<LicensePayment>.onCreateView(savedInstanceState)
    }

    override fun onResume() {
        super<RecyclerScreenFragment>.onResume()
        super<LicensePayment>.onResume()
    }

    override fun refresh() {
        super<RecyclerScreenFragment>.refresh()
        super<LicensePayment>.refresh()
    }

    /**
     * A null progress view counts as not visible, so a missing view makes this true as well.
     */
    override val isSubscribed: Boolean
        get() = mainProgress?.visibility != View.VISIBLE

    override val currency: String
        get() = "USD"

    override val reason: String
        get() = "Licensing"

    override fun getItemsOrNull(): List<Licenseable> = licenseables

    override val mainProgress by FragmentLazyView<View?>(this, R.id.progressMain, true)

    override val billingDetails: PaymentSheet.BillingDetails?
        get() = null

    override val shippingDetails: AddressDetails?
        get() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // licenseables is lateinit, so it is assigned here before either supertype's onCreate
        // runs; reading it before assignment throws UninitializedPropertyAccessException.
        var restoredLicenseables: MutableList<Licenseable>? = null
        val json = arguments?.getString("argLicenseables")
        if (json != null) {
            val type = object : TypeToken<MutableList<Licenseable>>() {}.type
            var result: Result<MutableList<Licenseable>?> = try {
                Result.success(gson.fromJson<MutableList<Licenseable>?>(json, type))
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Result.failure(t)
            }
            // Only a JsonSyntaxException whose message mentions "duplicate key" takes the retry
            // path; every other failure goes straight to error.
            val failure = result.exceptionOrNull()
            if (failure == null) {
                restoredLicenseables = result.getOrNull()
            } else if (failure is JsonSyntaxException && failure.message?.contains("duplicate key") == true) {
                ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", failure)
                // Retry on the JSON re-serialized without its duplicate keys
                result = try {
                    Result.success(
                        gson.fromJson(json, object : TypeToken<Any>() {})?.let {
                            gson.fromJson<MutableList<Licenseable>?>(withoutDuplicateKeys(it), type)
                        }
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Result.failure(t)
                }
                val retryFailure = result.exceptionOrNull()
                if (retryFailure == null) {
                    restoredLicenseables = result.getOrNull()
                } else {
                    // If error returns, restoredLicenseables is still null and the cart falls back
                    // to empty below.
                    error(Exception("Extra $type cannot be deserialized from $json", retryFailure))
                }
            } else {
                error(Exception("Extra $type cannot be deserialized from $json", failure))
            }
        }
        // A missing argument or a JSON null also yields an empty cart, which makes onViewCreated2
        // close the screen.
        licenseables = restoredLicenseables ?: mutableListOf()

        // Here the interface's onCreate runs before the fragment's; onDestroy keeps the same
        // interface-first order.
        super<LicensePayment>.onCreate(savedInstanceState)
        super<RecyclerScreenFragment>.onCreate(savedInstanceState)
    }

    override fun refreshLicenses() {
        arguments?.run {
            // Stores the current cart, after any removals, so a recreated fragment restores it in
            // onCreate; when there are no arguments nothing is saved.
            putString("argLicenseables", gson.toJson(licenseables, object : TypeToken<List<Licenseable>>() {}.type))
        }

        super.refreshLicenses()
    }

    override fun openUpgrade() {
        // The business upsell route applies only when upsell is enabled, the user is signed in and
        // is not already a business subscriber; otherwise the interface's upgrade flow runs. With
        // no attached activity nothing is launched.
        if (isBusinessUpsellEnabled && isUserSignedIn && !isBusinessSubscriber)
            activity?.let {
                // Opens account setup in workspace-creation mode, tagged with the upsell reason,
                // under request code 9201.
                intentOf(it, AccountSetupActivity::class.java, "argCreateWorkspaceFlow" to true, "argReason" to "Business upsell")
            }?.let { startActivityForResult(it, 9201) }
        else {
            super.openUpgrade()
        }
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super<RecyclerScreenFragment>.onViewCreated2(savedInstanceState)
        super<LicensePayment>.onViewCreated2(savedInstanceState)

        // An empty cart, for example from a failed restore, closes the screen right after the view
        // is set up.
        if (licenseables.isEmpty())
            goBack()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The interface's no-argument onActivityCreated runs before the fragment's own.
        onActivityCreated()
        super<RecyclerScreenFragment>.onActivityCreated(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<RecyclerScreenFragment>.onActivityResult(requestCode, resultCode, data)
        super<LicensePayment>.onActivityResult(requestCode, resultCode, data)
    }

    override fun notifyLayoutDone() {}

    override fun handleResponse(response: JSONObject?, jo: JSONObject): Boolean {
        // The supertype's result is discarded, so this always reports the response as handled.
        super.handleResponse(response, jo)
        return true
    }

    override fun onDestroy() {
        super<LicensePayment>.onDestroy()
        super<RecyclerScreenFragment>.onDestroy()
    }

    // The bus finds its subscriber's methods on the class, not on an interface's default, as LicensePaymentActivity's
    override fun onEventMainThread(event: BusEvent) = super<LicensePayment>.onEventMainThread(event)

    override fun onPaymentFailed() {}
    override fun onPaymentCanceled() {}
    override fun onPaymentStarted() {}
    override fun onPaymentFailed2() {}

    override fun onLicensed(assetsByLicenseId: Map<String, Collection<LibraryAsset>>, assets: List<LibraryAsset>, joParams: JSONObject, close: Boolean) {
        // On close, the newly licensed assets are shown followed by those already held, and the
        // screen leaves; the supertype still receives the same arguments afterwards.
        if (close) {
            paymentActivity?.showLicensedAssets(assets + this.assets) {}
            goBack()
        }

        super.onLicensed(assetsByLicenseId, assets, joParams, close)
    }

    override fun onRemoveFromCart(licenseId: String, fromOnLicensed: Boolean) {
        // removeAll drops every entry with that licenseId and returns true only if at least one
        // matched, so the supertype and the rebuild run only on a real removal.
        if (licenseables.removeAll { it.licenseId == licenseId }) {
            super.onRemoveFromCart(licenseId, fromOnLicensed)
            recreateAndRestore()
        }

        // Checked even when nothing matched, but skipped while a payment is in progress, so
        // emptying the cart mid-payment keeps the screen open.
        if (licenseables.isEmpty() && !isPaying)
            goBack()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<RecyclerScreenFragment>.onSaveInstanceState(outState)
        super<LicensePayment>.onSaveInstanceState(outState)
    }
}
