package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.BrandKitVideo
import com.dorderio.app.utilities.currentCompanyIdString
import com.dorderio.core.util.logThrowable
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * The kinds of brand kit assets. [toString] gives the type value the server uses ("logo",
 * "image", …); the assets of a kind live under brand/companies/{company}/assets/{type}s for the
 * workspace and brand/companies/{company}/library/{type}s for the user.
 */
enum class BrandKitAssetType(private val parser: (JSONObject) -> BrandKitAsset) {
    LOGO(::BrandKitLogo),
    ICON(::BrandKitIcon),
    IMAGE(::BrandKitImage),
    VIDEO(::BrandKitVideo),
    TEXT(::BrandKitText),
    FONT(::BrandKitFont),
    COLOR(::BrandKitColor),
    PALETTE(::BrandKitPalette),
    FOLDER(::BrandKitFolder),
    CONTENT(::BrandKitContent);

    /** The type value of the server, e.g. "logo". */
    val typeKey: String
        get() = name.lowercase(Locale.ROOT)

    override fun toString(): String = typeKey

    /** The type in the singular, for messages, e.g. "logo". */
    val singularName: String
        get() = typeKey

    /** Path of this kind's assets relative to the API, for the workspace or the user. */
    fun urlPath(company: Boolean): String =
        "brand/companies/${currentCompanyIdString()}/${if (company) "assets" else "library"}/${typeKey}s"

    /**
     * Endpoint of this kind's assets; with [ids] it addresses only those assets, e.g.
     * "…/logos?ids=1,2".
     */
    fun endpoint(enterprise: Boolean, vararg ids: Long): String =
        if (ids.isEmpty()) urlPath(enterprise) else "${urlPath(enterprise)}?ids=${ids.joinToString(",")}"

    fun urlFor(company: Boolean, vararg ids: Long): String = endpoint(company, *ids)

    fun buildPath(company: Boolean): String = urlPath(company)

    fun apiPath(company: Boolean): String = urlPath(company)

    fun serviceEndpointUrl(company: Boolean): String = urlPath(company)

    /** The path for the owner named by [contextKey] ("company" or "user"). */
    fun pathFor(contextKey: String, vararg ids: Long): String = endpoint(contextKey == "company", *ids)

    /** The asset of this kind in [json]; throws when the JSON does not describe one. */
    fun parse(json: JSONObject): BrandKitAsset = parser(json)

    /**
     * The asset of this kind in [json]; with [ignoreErrors] an unreadable asset is logged and
     * gives null instead of throwing.
     */
    fun parse(json: JSONObject, ignoreErrors: Boolean): BrandKitAsset? =
        if (!ignoreErrors) parse(json)
        else try {
            parse(json)
        } catch (e: JSONException) {
            logThrowable(5, e)
            null
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(6, e)
            null
        }

    fun fromJson(json: JSONObject, ignoreErrors: Boolean): BrandKitAsset? = parse(json, ignoreErrors)

    /** The asset in [json], or null when it cannot be read. */
    fun parseAsset(json: JSONObject): BrandKitAsset? = parse(json, true)

    companion object {
        /** The kind with the server type value [type], e.g. "logo"; null for unknown values. */
        fun fromString(type: String?): BrandKitAssetType? =
            entries.firstOrNull { it.typeKey.equals(type, ignoreCase = true) }

        fun fromValue(type: String?): BrandKitAssetType? = fromString(type)

        /** The kind with the position [typeId] in this list; null when out of range. */
        fun from(typeId: Int): BrandKitAssetType? = entries.getOrNull(typeId)
    }
}
