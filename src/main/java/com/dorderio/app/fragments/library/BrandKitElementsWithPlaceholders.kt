package com.dorderio.app.fragments.library

import android.view.View

import androidx.lifecycle.lifecycleScope

import com.dorderio.app.Screen
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.getBrandKitColors
import com.dorderio.app.model.brandKitFolders
import com.dorderio.app.model.getBrandKitLogos
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.minimalBrandKitLoad
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.core.util.normalizedTitle
import com.dorderio.multiplatform.data.core.util.asyncAll

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

abstract class BrandKitElementsWithPlaceholders<T : BrandKitAsset> : BrandKitElements<T>() {

    inner class LogosOrIconsViewHolder(v: View) : PlaceholdersViewHolder(v) {
        override fun onLogoAssetsLoaded(assets: Map<*, *>) {
            lifecycleScope.launch {
                // Folders and logos are only fetched here when nothing has been cached for them yet
                val minimalFoldersLoad = brandKitContext.brandKitFolders[0L] == null && minimalBrandKitLoad
                val minimalLogosLoad = getBrandKitLogos(brandKitContext)[0L] == null && minimalBrandKitLoad
                val logosLimit = 100
                val logosEndpoint = "${ BrandKitAssetType.LOGO.endpoint(brandKitContext.isCompany) }?limit=$logosLimit&first=0"
                // Either task may be null when its data is already cached; failures are collected
                // as errors instead of stopping the other task.
                val errors = asyncAll(
                        if (minimalFoldersLoad) suspend {
                            when (val f = repository.fetchAssets(brandKitContext, BrandKitAssetType.FOLDER, activity)) {
                                is ApiResult.Failure<*, *> -> throw IllegalStateException("Error loading folders ${f.message}")
                                else -> Unit
                            }
                        } else null,
                        if (minimalLogosLoad) suspend {
                            val response = repository.request<JSONArray>(logosEndpoint, null, brandKitContext.baseUrl, method = MethodType.GET)

                            (response.result ?: JSONArray().takeIf { response.status < 300 } ?: throw IllegalStateException("Error loading logos - ${ response.status }")).let {
                                val row = ArrayList<BrandKitLogo>().apply {
                                    it.mapObjectsTo(this) { obj ->
                                        if (obj.optString("type").equals(BrandKitAssetType.LOGO.name, ignoreCase = true)) BrandKitLogo(obj) else null
                                    }
                                }
                                // Cache key of the first page of logos
                                val key = "${ Screen.BRAND_KIT_LOGOS.name.normalizedTitle }_${ if (brandKitContext.isCompany) "company" else "user" }_0"
                                // Offset counts every returned object, including non-logo entries
                                // filtered out of the row, so the next page starts after all of
                                // them.
                                getPaginationData(key).itemCount = it.length()
                                // A full page means more logos may follow; a shorter page marks
                                // the end. With limit 100, 100 items sets hasMore, 37 clears it.
                                getPaginationData(key).morePages = it.length() == logosLimit
                                getBrandKitLogos(brandKitContext)[0L] = row
                                refreshFromCache(key)
                            }
                        } else null
                )

                // The base handling runs after both loads finish, so it sees any freshly cached
                // folders and logos.
                super@LogosOrIconsViewHolder.onLogoAssetsLoaded(assets)

                if (errors.isNotEmpty())
                    showError()
            }
        }
    }

    inner class PalettesViewHolder(v: View) : PlaceholdersViewHolder(v) {
        fun add(newColor: BrandKitColor, palette: BrandKitPalette?) {
            lifecycleScope.launch {
                val result = repository.request<JSONObject>(BrandKitAssetType.COLOR.endpoint(brandKitContext.isCompany), newColor.toJson().toRequestBody(), brandKitContext.baseUrl, method = MethodType.POST).result
                if (result != null) {
                    val color = BrandKitColor(result).also {
                        it.justCreated = true
                        // A missing palette is stored as id 0.
                        it.palette = palette?.paletteId ?: 0L
                    }
                    (palette?.colors ?: getBrandKitColors(brandKitContext))?.add(0, color)
                    refreshColors()
                } else {
                    // Progress is hidden only on failure; on success refreshColors handles the
                    // view.
                    showError()
                    hideProgress()
                }
            }
        }
    }
}
