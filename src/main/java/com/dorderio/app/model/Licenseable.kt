/*
 * Abstract base that keeps the licensing and pricing data of a content item and derives its sales
 * state from it. The derived properties build on `paid`, which reads `provider`, `model` and the
 * remote `Dorderio.pushData` lists, so those fields must be set before the derived values are
 * read. Each derived value is computed again on every read and is not stored. The two version
 * pickers choose a thumbnail or large image from `versions`. `setPurchaseData` trims an incoming
 * purchase JSON before storing it as a string, and `copyLicenseDataFrom` carries these fields over
 * to another instance.
 */
package com.dorderio.app.model

import android.graphics.Bitmap
import androidx.annotation.CallSuper
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.formatPrice
import com.dorderio.app.utilities.hasSubscription
import com.dorderio.app.utilities.currentCompany
import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.util.containsValue
import com.google.android.gms.common.annotation.KeepName
import org.json.JSONObject

abstract class Licenseable {

    abstract val licenseId: String

    abstract val thumbSize: Size?

    @Transient
    var asset: LibraryAsset? = null

    /**
     * Looks up the cached price for `priceCode`; with no cached entry it gives 0.0 when credits
     * are required and 9999.0 otherwise.
     */
    val price: Double
        get() = Cache.doubleValues[priceCode] ?: if (requiredCredits > 0) 0.0 else 9999.0

    var priceCode: String? = null

    /**
     * A price code takes precedence; otherwise one required credit yields "credits1", and no
     * credits yields null.
     */
    val priceCodeOrCredits
        get() = priceCode ?: requiredCredits.takeIf { it > 0 }?.let { "credits$it" }

    /**
     * Needs a paid item with no price code. The "subscription" model asks `hasSubscription()`, any
     * other model asks the current company for access to it, and a null model gives false.
     */
    val includedInSubscription: Boolean
        get() = paid && priceCode == null && when(model) {
            "subscription" -> hasSubscription()
            else -> model?.let { currentCompany()?.hasModelAccess(it) } == true
        }

    var thumbUrl: String? = null

    var url: String? = null

    data class Version(

        @KeepName
        val key: String,

        @KeepName
        val url: String,

        @KeepName
        val width: Float = 0f,

        @KeepName
        val height: Float = 0f

    ) {

        companion object {

            /**
             * Shrinks the shorter side to 4/5 using integer division, e.g. a 1000x1500 bitmap
             * gives 800x1500 and a 7-pixel side gives 5.
             */
            fun cropSize(bitmap: Bitmap) =
                if (bitmap.height > bitmap.width) Size((bitmap.width * 4 / 5).toFloat(), bitmap.height.toFloat())
                else Size(bitmap.width.toFloat(), (bitmap.height * 4 / 5).toFloat())

            /**
             * Cropping happens only when a licenseable is passed; otherwise the full bitmap size
             * is fitted.
             */
            fun fitInto(bitmap: Bitmap, containerSize: Size, licenseable: Licenseable? = null) =
                fitSize(licenseable?.let { cropSize(bitmap) } ?: Size(bitmap.width.toFloat(), bitmap.height.toFloat()), containerSize)
        }

        val size = Size(width, height)

        /** The same [width], [height] and [url], under the names the marketplace code reads. */
        val widthPx: Float get() = width

        val heightPx: Float get() = height

        val imageUrl: String get() = url

    }

    var versions: MutableList<Version>? = null

    /**
     * Takes the version whose key matches `preferredSize`, or else the last one. With `withSize`,
     * a match lacking positive dimensions returns null rather than falling back to another
     * version.
     */
    fun getBestLargeVersion(preferredSize: String? = null, withSize: Boolean = false): Version? =
        (preferredSize?.let { size -> versions?.firstOrNull { it.key == size } } ?: versions?.lastOrNull())
            ?.takeIf { !withSize || it.width > 0f && it.height > 0f }

    fun getBestThumbVersion(isTablet: Boolean, withSize: Boolean = false): Version? {
        // Shutterstock thumbs are one size larger than those of other providers
        val thumbKey = if (isTablet && provider == "sstk") "web"
        else if (provider == "sstk" || isTablet) "tab"
        else "mobile"
        return (versions?.firstOrNull { it.key == thumbKey } ?: versions?.firstOrNull())
            ?.takeIf { !withSize || it.width > 0f && it.height > 0f }
    }

    val paid: Boolean
        get() = provider == "sstk" || model?.let {
            Dorderio.pushData?.optJSONObject("shutterstock")?.optJSONObject("models")?.optJSONArray("free")
                ?.let { free -> !free.containsValue(it) } ?: (it != "free")
        } == true

    val free: Boolean
        get() = !paid

    var model: String? = null

    val businessUpsell: Boolean
        get() = paid && priceCode == null && model?.let { it != "subscription" && it != "pro" } == true

    val requiredCredits: Int
        get() = if (paid && priceCode == null && collection != null) {
            val isPayedWithCredits = Dorderio.pushData?.optJSONObject("shutterstock")?.optJSONObject("collections")?.optJSONArray("pay_with_credits")?.containsValue(collection) == true
            if (isPayedWithCredits) 1 else 0
        } else 0

    val formattedPrice: String
        get() {
            val creditBundles = requiredCredits
            // Credit items show a pluralised credit count, all others the formatted `price`.
            return if (creditBundles > 0) getQuantityStringWithArgs(R.plurals.p_credits, creditBundles)
            else formatPrice(price)
        }

    var provider: String? = null

    var collection: String? = null

    var contentType: String? = null

    var description: String? = null

    var purchaseJson: String? = null

    /**
     * Parses `purchaseJson` anew on each read and requires it to be non-null.
     */
    val joPurchase
        get() = JSONObject(purchaseJson!!)

    var willReplaceSvgId: String? = null

    /**
     * Subclasses that override this must call it. It assigns the same `versions` list reference,
     * and it leaves `licenseId`, `thumbSize` and `asset` untouched.
     */
    @CallSuper
    open fun copyLicenseDataFrom(other: Licenseable) {
        thumbUrl = other.thumbUrl
        url = other.url
        description = other.description
        provider = other.provider
        model = other.model
        collection = other.collection
        contentType = other.contentType
        purchaseJson = other.purchaseJson
        versions = other.versions
        priceCode = other.priceCode
        willReplaceSvgId = other.willReplaceSvgId
    }

    @Suppress("UNCHECKED_CAST")
    fun setPurchaseData(joItem: JSONObject) {
        // Mutates `joItem`. Each nested field's keys are lifted to the root without overwriting
        // existing ones, and then the field is removed. For example,
        // {"id":1,"price":2,"marketplace":{"price":5,"sku":"a"}} becomes {"price":2,"sku":"a"}
        // once the irrelevant fields are dropped.
        MOVE_CONTENT_OF_PURCHASE_FIELDS_TO_ROOT.onEach { field ->
            joItem.optJSONObject(field)?.let { values ->
                (values.keys() as Iterator<String>).forEach {
                    if (!joItem.has(it))
                        joItem.put(it, values.get(it))
                }
            }

            joItem.remove(field)
        }
        IRRELEVANT_PURCHASE_FIELDS.onEach(joItem::remove)
        purchaseJson = joItem.toString()
    }

    companion object {
        private val MOVE_CONTENT_OF_PURCHASE_FIELDS_TO_ROOT = setOf("marketplace")
        private val IRRELEVANT_PURCHASE_FIELDS = setOf("id", "description", "type")
    }
}
