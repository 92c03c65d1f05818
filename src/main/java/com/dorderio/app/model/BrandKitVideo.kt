/*
 * Models a brand kit video that is read from a server JSON item and written back with the same
 * keys, so clone can rebuild it through JSON. Its playable URL comes from the file, or else from a
 * youtu.be link built from source. Thumbnail URLs are layout-specific paths under the selected
 * thumbnail.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.appendPath
import com.dorderio.app.utilities.validUrlOrNull
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.optStringOrNull
import org.json.JSONArray
import org.json.JSONObject

class BrandKitVideo : BrandKitAsset {
  constructor(type: String = BrandKitAssetType.VIDEO.toString()) : super(0L, type, 0, 0L)

  /**
   * Fields come from the nested "data" object, which getJSONObject requires to exist; missing
   * selected and index_in_set values become false and 0.
   */
  constructor(joItem: JSONObject) : super(joItem) {
    joItem.getJSONObject("data").run {
      label = optString("name")
      file = optStringOrNull("file")
      source = optStringOrNull("source")
      selectedThumbnail = optStringOrNull("selected_thumbnail")
      thumbnails = optJSONArray("thumbnails")
      selected = optBoolean("selected")
      indexInSet = optInt("index_in_set")
    }
  }

  var file: String? = null
  var source: String? = null
  var selectedThumbnail: String? = null
  var thumbnails: JSONArray? = null
  var size = Size(100, 100)
  /** Sent when the video is the first of its folder, so the server makes it the selected one. */
  var selected = false
  /** Its place in the folder's list, as the server keeps it. */
  var indexInSet = 0
  /** The upload and the registration of the video have finished. */
  var uploaded = false

  override fun toMedia() = super.toMedia().apply {
    url = this@BrandKitVideo.videoUrl
    this.size = this@BrandKitVideo.size.copy()
  }

  override fun copy(): BrandKitAsset = clone()

  /**
   * Copies through JSON, so the ids, file, source and thumbnails carry over; size does not.
   */
  override public fun clone() = BrandKitVideo(toJson())

  /**
   * Returns VIDEO only when folderId has a list and the video was put at its front. Returns null
   * when the folder has no list, or when onlyIfNew is set and a video with the same assetId is
   * already there.
   */
  override fun addToCache(context: BrandKitContext, folderId: Long, onlyIfNew: Boolean): BrandKitAssetType? =
    context.brandKitVideos.let { folderBrandKitVideos ->
      val list = folderBrandKitVideos[folderId] as MutableList<BrandKitVideo>?

      if (onlyIfNew && list?.any { it.assetId == assetId } != false)
        null
      else
        list?.add(0, this)?.let { BrandKitAssetType.VIDEO }
    }

  override val downloadUrl: String? get() = if (isPlatformUseOnly) null else file

  /**
   * The "/tab/" variant is used only when context is a ToolbarActivity reporting a tab layout; any
   * other or null context gets "/mobile/".
   */
  override fun getThumbUrlFor(context: Context?): String? =
    selectedThumbnail?.let { appendPath(it, when ((context as? ToolbarActivity)?.isTabLayout) { true -> "/tab/" else -> "/mobile/" }) }

  override val defaultThumbUrl get() = selectedThumbnail?.let { appendPath(it, "/mobile/") } ?: ""

  override fun buildJsonData(jo: JSONObject) = jo.apply {
    if (file != null)
      put("file", file)
    if (source != null)
      put("source", source)
    if (selectedThumbnail != null)
      put("selected_thumbnail", selectedThumbnail)
    if (thumbnails != null)
      put("thumbnails", thumbnails)
    if (selected)
      put("selected", true)
    put("index_in_set", indexInSet)
  }

  val videoUrl get() = file ?: source?.let { "https://www.youtu.be/$it".takeIf { it.validUrlOrNull() != null } }
}
