/*
 * A logo or icon asset from a brand kit that reads its name, source URL and type from the JSON
 * "data" object and writes the type and source back. It derives download and thumbnail URLs from
 * the source, where type 2 keeps the raw URL or swaps its .png and .svg ending, and other types
 * get a path segment inserted.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.insertPathSegment
import com.dorderio.core.activity.ToolbarActivity
import org.json.JSONObject

abstract class BrandKitLogoOrIcon : BrandKitAsset {
    constructor(type: String) : super(0L, type, 0, 0L)

    constructor(joItem: JSONObject) : super(joItem) {
        with(joItem.getJSONObject("data")) {
            label = optString("name")
            url = optString("source")
            // getInt throws when "type" is missing, unlike the optString reads above.
            logoType = getInt("type")
        }
    }

    var logoType = 0

    var url: String? = null

    var size = Size(100, 100)

    override fun toMedia(): Media {
        val m = super.toMedia()
        m.url = url
        // The size is copied so the media and this asset do not share one Size instance.
        m.size = size.copy()
        return m
    }

    override fun buildJsonData(jo: JSONObject) = jo.put("type", logoType)
            .put("source", url)

    override val downloadUrl: String? get() = when {
        isPlatformUseOnly -> null
        // For type 2 a ".png" source is offered as ".svg", so "logo.png" downloads as "logo.svg".
        logoType == 2 && url?.endsWith(".png", ignoreCase = true) == true -> url?.substringBeforeLast('.')?.plus(".svg")
        else -> url
    }

    override fun getThumbUrlFor(context: Context?) = when {
        logoType == 2 -> url
        url != null -> url!!.insertPathSegment(
            if ((context as? ToolbarActivity)?.usesTabLayout == true) "/tab/" else "/mobile/"
        )
        else -> null
    }

    override val defaultThumbUrl get() = when {
        logoType == 2 && url?.endsWith(".png", ignoreCase = true) == true -> url!!
        // For type 2 an .svg source is shown through its .png form, so "logo.svg" becomes
        // "logo.png".
        logoType == 2 && url?.endsWith(".svg", ignoreCase = true) == true -> url!!.replaceAfterLast('.', "png")
        logoType == 2 && url != null -> url!!
        url != null -> url!!.insertPathSegment("/thumb/")
        else -> ""
    }

    abstract override fun copy(): BrandKitLogoOrIcon

    /**
     * Cloning delegates to each subclass's copy().
     */
    public override fun clone(): BrandKitLogoOrIcon = copy()
}
