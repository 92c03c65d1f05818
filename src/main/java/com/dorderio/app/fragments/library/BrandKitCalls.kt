package com.dorderio.app.fragments.library

import android.content.Context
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
import com.dorderio.app.model.setBrandKitColors
import com.dorderio.app.model.setBrandKitContent
import com.dorderio.app.model.setBrandKitFolders
import com.dorderio.app.model.setBrandKitFonts
import com.dorderio.app.model.setBrandKitIcons
import com.dorderio.app.model.setBrandKitImages
import com.dorderio.app.model.setBrandKitLogos
import com.dorderio.app.model.setBrandKitPalettes
import com.dorderio.app.model.setBrandKitTexts
import com.dorderio.app.model.setBrandKitVideos
import com.dorderio.app.network.Repository
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.network.model.RequestResult
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.businesscards.R
import org.json.JSONArray
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

private val pendingCalls: MutableSet<Pair<Boolean, BrandKitAssetType>> = Collections.newSetFromMap(ConcurrentHashMap())

private val callResults: MutableMap<Pair<Boolean, BrandKitAssetType>, RequestResult<*>> = ConcurrentHashMap()

/**
 * The root brand kit lists being fetched now, keyed by (company, type), so that a second screen waits for the running
 * call instead of sending the same one again.
 */
val Repository.pendingBrandKitCalls: MutableSet<Pair<Boolean, BrandKitAssetType>>
    get() = pendingCalls

/** The outcome of the last root brand kit fetch of each (company, type), read by the screens that waited for it. */
val Repository.brandKitCallResults: MutableMap<Pair<Boolean, BrandKitAssetType>, RequestResult<*>>
    get() = callResults

/**
 * Loads every asset of [type] of [context] in one unpaginated request and replaces the cached lists with them (by
 * folder where the cache keeps folders). The failure carries a message to show, in [activity]'s language when given.
 */
suspend fun Repository.fetchAssets(
    context: BrandKitContext,
    type: BrandKitAssetType,
    activity: Context?
): ApiResult<JSONArray, String> {
    val response = api.fetchAssetsWithoutPagination(context, type)
    val array = response.result
        ?: return ApiResult.Failure(response.status, activity?.getString(R.string.could_not_access_your_brand_kit) ?: "")

    val assets = ArrayList<BrandKitAsset>()
    array.mapObjectsTo(assets) { joItem -> type.parse(joItem, true) }

    fun <A : BrandKitAsset> byFolder(list: List<A>) = list.groupByTo(LinkedHashMap()) { it.folderId }

    when (type) {
        BrandKitAssetType.COLOR -> context.setBrandKitColors(assets.filterIsInstance<BrandKitColor>())
        BrandKitAssetType.PALETTE -> context.setBrandKitPalettes(assets.filterIsInstance<BrandKitPalette>())
        BrandKitAssetType.CONTENT -> context.setBrandKitContent(assets.filterIsInstance<BrandKitContent>())
        BrandKitAssetType.FONT -> context.setBrandKitFonts(assets.filterIsInstance<BrandKitFont>())
        BrandKitAssetType.FOLDER -> context.setBrandKitFolders(byFolder(assets.filterIsInstance<BrandKitFolder>()))
        BrandKitAssetType.IMAGE -> context.setBrandKitImages(byFolder(assets.filterIsInstance<BrandKitImage>()))
        BrandKitAssetType.ICON -> context.setBrandKitIcons(byFolder(assets.filterIsInstance<BrandKitIcon>()))
        BrandKitAssetType.LOGO -> context.setBrandKitLogos(byFolder(assets.filterIsInstance<BrandKitLogo>()))
        BrandKitAssetType.VIDEO -> context.setBrandKitVideos(byFolder(assets.filterIsInstance<BrandKitVideo>()))
        BrandKitAssetType.TEXT -> context.setBrandKitTexts(byFolder(assets.filterIsInstance<BrandKitText>()))
    }

    return ApiResult.Success(array)
}

/**
 * The assets that the brand kit contents of [keys] link to in [context], by content key; null when they could not
 * be loaded.
 */
@Suppress("DEPRECATION")
suspend fun Repository.getAssets(keys: Collection<String>, context: BrandKitContext): Map<String, BrandKitAsset>? =
    suspendCancellableCoroutine { continuation ->
        BrandKitContent.loadAssetsByKeys<BrandKitAsset>(keys, context) { assets ->
            if (continuation.isActive)
                continuation.resume(assets)
        }
    }
