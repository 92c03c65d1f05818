package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.createJsonObject
import com.dorderio.core.util.containsValue
import com.dorderio.core.util.formatName
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.toKey
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class BrandKitAsset(
        id: Long,
        type: String,
        order: Int,
        folder: Long
) : Cloneable {
    var assetId = id
    var type = type

    var name: String? = null
    open val defaultThumbUrl = ""

    private var displayName: String? = null
    var children: List<EditorElement>? = null

    var meta: JSONObject? = null
    var licence: JSONObject? = null
    var folderId = folder
    var order = order
    var justCreated = false

    /** The local file of an upload of this asset that is still under way; null once the asset is on the server. */
    @Transient
    var pendingUpload: String? = null

    /** When set, [toJsonBody] leaves out the order. */
    var omitOrder = false

    @Transient
    var brandKitContext: BrandKitContext? = null

    var tags: JSONArray? = null

    /** The sizes a licensed stock asset comes in, as the cart license it was bought for had them. */
    @Transient
    var versions: MutableList<Licenseable.Version>? = null

    /**
     * Throws when "type" is missing; id, order and folder fall back to zero.
     */
    @Throws(JSONException::class)
    constructor(joItem: JSONObject) : this(
            id = joItem.optLong("id"),
            type = joItem.getString("type"),
            order = joItem.optInt("order"),
            folder = joItem.optLong("folder")
    ) {
        joItem.optJSONObject("meta")?.let { meta = it }

        // Tags come either as a plain array or nested under "labels" in an object; the plain array
        // wins when both exist.
        tags =
        joItem.optJSONArray("tags")
            ?: (
                joItem
                    .optJSONObject("tags")
                    ?.optJSONArray("labels")
            )

        joItem.optJSONObject("licence")?.let { licence = it }
    }

    open fun getDisplayName(): String? = displayName

    /** The asset's name as shown and sent under "name". */
    var label: String?
        get() = name
        set(value) {
            name = value
        }

    /** Where the asset's file can be downloaded from; null when it may not be downloaded. */
    open val downloadUrl: String? get() = null

    open fun getThumbUrlFor(context: Context?): String? = null

    open fun toMedia(): Media =
        Media(Media.typeLibrary).apply {
            justCreated = this@BrandKitAsset.justCreated
            // Marks the media as AI generated when the tags contain the AI logo maker key.
            aiGenerated = this@BrandKitAsset.tags?.containsValue(MediaPickingFlow.AI_LOGO_MAKER.toKey()) == true
            thumbUrl = defaultThumbUrl
            // An empty default thumb is stored as null so consumers see no thumbnail rather than a
            // blank URL.
            if (thumbUrl?.isEmpty() == true)
                thumbUrl = null

            mediaId = this@BrandKitAsset.assetId.toString()
            assetId = this@BrandKitAsset.assetId.toString()
            assetName = formatName(this@BrandKitAsset.name)
        }

    @Throws(JSONException::class)
    protected abstract fun buildJsonData(jo: JSONObject): JSONObject

    /** The asset as the JSON body the API takes. */
    val jo: JSONObject
        get() = toJsonBody()

    @Throws(JSONException::class)
    fun toJsonBody(): JSONObject {
        val jo = createJsonObject()
            .put("type", type)

        val data = JSONObject()
        if (name != null)
            data.put("name", name)
        jo.put("data", buildJsonData(data))

        if (meta != null)
            jo.put("meta", meta)

        if (tags != null)
            // Tags go back nested under "labels", matching one of the two shapes the parsing
            // constructor accepts.
            jo.put("tags", JSONObject().put("labels", tags!!))

        // For any type other than content, a skipped order resets the flag so only this one body
        // omits it; content keeps omitting the order.
        if (!omitOrder)
            jo.put("order", order)
        else if (!type.equals(BrandKitAssetType.CONTENT.toString(), true))
            omitOrder = false

        // A positive folder is sent as is, a negative one clears the folder with JSON null, and
        // zero leaves the key out.
        if (folderId > 0)
            jo.put("folder", folderId)
        else if (folderId < 0)
            jo.put("folder", JSONObject.NULL)

        return jo
    }

    @Throws(JSONException::class)
    open fun toJson(): JSONObject =
            toJsonBody()
                .put("id", assetId)

    fun getLicenceId() = licence?.optStringOrNull("licence_id")

    val isPlatformUseOnly: Boolean get() = licence?.optString("licence_type") == "platform_use_only"

    abstract fun addToCache(context: BrandKitContext, folderId: Long = this.folderId, onlyIfNew: Boolean = false): BrandKitAssetType?

    /** A copy of this asset; without an own implementation, a field-by-field clone. */
    open fun copy(): BrandKitAsset = clone() as BrandKitAsset
}

/** The cached brand kit lists of [context], as calls. */
fun getBrandKitFonts(context: BrandKitContext) = context.brandKitFonts

fun getBrandKitLogos(context: BrandKitContext) = context.brandKitLogos

fun getBrandKitColors(context: BrandKitContext) = context.brandKitColors

fun getBrandKitPalettes(context: BrandKitContext) = context.brandKitPalettes
