/*
 * Uploads videos and, when a brand-kit context is given, registers them as brand-kit assets.
 * Without that context the intent passes to the parent service tagged as video. With one, a local
 * file has its metadata read, is rejected if unreadable or too long, and is uploaded; an item that
 * is already a URL skips straight to registration. Registration POSTs the video, PATCHes it when
 * the stored name or folder differs, then updates the folder cache and either shows a success
 * notification or selects the video in the editor. Network work runs on the service scope, with
 * callbacks switched to the main dispatcher.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.dorderio.app.AppConfig
import com.dorderio.app.RedirectActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitVideo
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.cachedVideos
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Limits
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.areAutomatedVideoLayoutsEnabled
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.skipCredentials
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.businesscards.R
import com.dorderio.core.base.i18n
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.fetchBitmap
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.isUrl
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.picasso
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

class VideoUploadService : FileUploadService() {

  /**
   * Set from each intent in handleIntent and returned by uploadEnabled, so it stays false until
   * the first intent arrives.
   */
  private var assemblySkipped = false

  /** Names the pings for an uploaded video's thumbnail in the log. */
  private val pingTag = "video thumbnail ping"

  /** Pings [url] in the background until it answers or the ping gives up, then runs [then] on the main thread. */
  @Suppress("UNUSED_PARAMETER")
  private fun ping(url: String, context: Context, tag: String, then: () -> Unit) {
    scope.launch {
      com.dorderio.app.utilities.ping(url, tag)
      withContext(mainDispatcher) { then() }
    }
  }

  override val uploadEnabled get() = assemblySkipped

  override val statusHeading get() = i18n(R.string.uploading)

  override fun handleIntent(intent: Intent) {
    // A missing extra falls back to the opposite of whether automated video layouts are enabled.
    assemblySkipped = intent.getBooleanExtra("argVideoAssemblySkipped", !areAutomatedVideoLayoutsEnabled())
    // An index of -1 means no brand-kit context; any other value is looked up as an enum ordinal.
    val context = intent.getIntExtra("argBrandKitContext", -1).let { if (it > -1) BrandKitContext.values()[it] else null }
    val useInEditorAfterUploadToBrandKit = intent.getBooleanExtra("argUseInEditorAfterUploadToBrandKit", false)
    val folderId = intent.getLongExtra("argFolderId", 0L)

    if (context == null)
      super.handleIntent(intent.putExtra("file_type", "video"))
    else intent.getFile { file ->
      val url = intent.getStringExtra("item")?.takeIf { it.isUrl }
      // The path also keys the progress, success and failure notifications, so it falls back to
      // the URL when there is no local file.
      val path = file?.path ?: url ?: ""

      // A ready URL skips metadata and upload, so width and height are 0 and the editor branch
      // later takes the size from the thumbnail.
      url?.let {
        handleUploaded(intent, it, path, 0, 0, context, folderId, useInEditorAfterUploadToBrandKit)
      } ?: run {
        showProgress(path, i18n(R.string.trying_to_read_s, File(path).name), indeterminate = true, cancelAction = intent.getBooleanExtra("argVideoAssemblySkipped", !areAutomatedVideoLayoutsEnabled()))

        VideoProvider.getMetadata(path, scope) { info ->
          val (durationMs, width, height) = info?.let { Triple(it.duration, it.width, it.height) } ?: Triple(0L, 0, 0)

          if (durationMs < 1 && width < 1 && height < 1)
            showFailure(null, path, i18n(R.string.unable_open_file))
          else if (Limits.maxVideoDurationMs in 1L until durationMs)
            showFailure(null, path, i18n(R.string.videos_are_limited_to_no_longer_than_d_seconds, TimeUnit.MILLISECONDS.toSeconds(Limits.maxVideoDurationMs)))
          else file?.let {
            upload(intent, it, "video", path) { uploadedUrl ->
              handleUploaded(intent, uploadedUrl, path, width, height, context, folderId, useInEditorAfterUploadToBrandKit)
            }
          }
        }
      }
    }
  }

  fun handleUploaded(
      intent: Intent,
      url: String,
      path: String,
      width: Int,
      height: Int,
      contextToAddResult: BrandKitContext,
      folderId: Long,
      useInEditorAfterUploadToBrandKit: Boolean
  ) {
    with(BrandKitVideo()) {
      name = File(path).name
      // The name was set on the line above, so the non-null assertion holds.
      showProgress(path, i18n(R.string.uploading_s, name!!), indeterminate = true, cancelAction = intent.getBooleanExtra("argVideoAssemblySkipped", !areAutomatedVideoLayoutsEnabled()))

      val mutableCache = cachedVideos(contextToAddResult)[folderId]
      val type = BrandKitAssetType.VIDEO
      val endpoint = type.serviceEndpointUrl(contextToAddResult.isCompany)

      // A folder with no cache marks the new video selected; otherwise it goes one past the first
      // cached item's index, e.g. 4 becomes 5, or 1 for an empty list.
      if (mutableCache == null) selected = true
      else indexInSet = (mutableCache.firstOrNull()?.indexInSet ?: 0) + 1

      this.folderId = folderId
      file = url

      Analytics.track("Add library $type")

      // The request body carries the name, folder id and uploaded URL set above.
      FirestarterK<JSONObject>(scope, endpoint, toJsonRequestBody(toJson().toString()), AppConfig.businessApiUrl, doNotAppendCredentials = skipCredentials(), method = MethodType.POST) { response ->
        val data = response.result
        if (data != null) {
          var element = BrandKitVideo(data)
          // The local copy takes the server's index and drops selection, so a follow-up PATCH
          // sends matching values.
          this@with.selected = false
          this@with.indexInSet = element.indexInSet

          fun selectInEditor() {
            hideNotification(path, true)
            Event("cmdBrandKitElementSelected", data = element, extra = contextToAddResult, pickingFlow = MediaPickingFlow.EDITOR_VIDEO, flag = true).send()
          }

          fun complete() {
            element.uploaded = true
            // Only positive metadata sizes replace what the server returned.
            if (width > 0 && height > 0) {
              element.size.width = width.toFloat()
              element.size.height = height.toFloat()
            }
            // Adding at the front keeps the newest item first, which the index computed for the
            // next upload relies on.
            mutableCache?.add(0, element)

            if (!useInEditorAfterUploadToBrandKit) {
              // Using the path's notification id as the request code gives separate uploads
              // separate pending intents.
              val pendingIntent = PendingIntent.getActivity(
                  this@VideoUploadService,
                  NotificationService.notificationId(path),
                  intentFor<RedirectActivity>("index" to RedirectTarget.ADD_VIDEO.ordinal, "item" to contextToAddResult.isCompany.toString()),
                  pendingIntentFlags()
              )
              // The tap target and the extra action share one intent that opens workspace or
              // personal assets.
              showSuccess(path, i18n(R.string.finished), pendingIntent = pendingIntent) {
                it.addAction(R.drawable.ic_launch_24dp, i18n(R.string.go_to_s, "'${i18n(if (contextToAddResult.isCompany) R.string.workspace_assets else R.string.my_assets)}'"), pendingIntent)
              }
            } else if (width > 0 && height > 0) selectInEditor()
            else ping(element.defaultThumbUrl, this@VideoUploadService, tag = pingTag) {
              // Take the video size from its thumbnail once that is available
              picasso.load(element.defaultThumbUrl).fetchBitmap(this@VideoUploadService) { bitmap ->
                if (bitmap != null) {
                  element.size.width = bitmap.width.toFloat()
                  element.size.height = bitmap.height.toFloat()
                }
                selectInEditor()
              }
            }

            // Sent on every completion path; in the thumbnail case it goes out before the editor
            // selection finishes.
            Event("cmdBrandKitItemsUpdated", number = NotificationService.notificationId(path), data = BrandKitAssetType.VIDEO, flag = true).send()
          }

          // When the server kept the local name and folder, no PATCH is needed.
          if (element.name == this@with.name && element.folderId == folderId) complete()
          else {
            // The stored name or folder differs, so send the local values again
            FirestarterK<JSONObject>(scope, "$endpoint/${element.assetId}", toJsonRequestBody(this@with.toJson().toString()), AppConfig.businessApiUrl, doNotAppendCredentials = skipCredentials(), method = MethodType.PATCH) { patchResponse ->
              patchResponse.result?.let { element = BrandKitVideo(it) }
              complete()
            }
          }
        } else if (response.isNetworkFailure)
          showFailure(intent, path, text = i18n(R.string.please_check_your_connection))
        else
          showFailure(intent, path, text = i18n(R.string.could_not_access_your_brand_kit), action = FileAction.CONTACT)
      }
    }
  }
}
