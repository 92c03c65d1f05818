/*
 * Base class for placeholder asset setups whose value is an image. `showValue` opens the photo
 * picker for the subclass's `pickingFlow` and the current `brandKitContext`. Bus events that match
 * both values drive the visibility and progress of the progress view, start uploads for selected
 * media, and pass finished media to the subclass through `onPhotoUploaded`. A
 * `cmdBrandKitElementSelected` event carrying a `LibraryAsset` is instead cast to `T` and applied
 * to `editedKey` through `updateOrAdd`.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.LibraryAsset
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.newIntent

abstract class PlaceholderImageAssetSetup<T : LibraryAsset>(enabledKeys: List<String>? = null, vararg keys: Pair<String, Int>) : PlaceholderAssetSetup<T>(enabledKeys, *keys) {
	/**
	 * Together with `brandKitContext`, this decides which bus events belong to this setup.
	 */
	abstract val pickingFlow: MediaPickingFlow

	override fun ViewGroup.showValue(key: String, currentValue: T?) {
		// The current value's type is passed as "item", or null when there is no value; if
		// `newIntent` returns null, nothing starts.
		startActivity(newIntent<PhotoPickerActivity>(
			"argMediaPickingFlow" to pickingFlow.name,
			"argBrandKitContext" to brandKitContext.ordinal,
			"item" to currentValue?.type
		) ?: return)
	}

	fun onEventMainThread(event: BusEvent) {
		when (event.command) {
			"cmdPhotoUploadProgressUpdate" -> {
				if (event.pickingFlow == pickingFlow && event.data == brandKitContext) {
					progressView?.visibility = View.VISIBLE

					// The view is shown on any matching update, but the bar changes only for
					// positive counts. For example, 40 makes the bar determinate at 40. At 100,
					// the bar turns indeterminate after a 10 ms delay.
					if (event.count > 0) {
						if (event.count == 100)
							runDelayed(10L) { progressBar?.isIndeterminate = true }
						else if (progressBar?.isIndeterminate == true)
							progressBar?.isIndeterminate = false

						progressBar?.progress = event.count
					}
				}
			}

			"cmdMediaSelected" -> {
				if (event.pickingFlow == pickingFlow && event.data == brandKitContext) {
					// Show the upload progress
					progressView?.visibility = View.VISIBLE
					// The bar stays indeterminate until the first positive progress update.
					progressBar?.isIndeterminate = true

					event.media!!.apply {
						// Uploadable media goes to `EditorUploader` with this setup's flow and
						// context. Any other media has `confirmedExtension` set to "svg" when its
						// url ends in ".svg", in any case.
						if (isUploadable)
							EditorUploader(
								getActivity() ?: return,
								listOf(this),
								EditorUploader.PhotoResizingLogic.Original,
								null,
								event.pickingFlow!!,
								brandKitContext
							).upload()
						else {
							// Not uploadable: pass it on as already uploaded
							url?.takeIf { it.endsWith(".svg", true) }?.apply {
								confirmedExtension = "svg"
							}

							// The event is posted with the same flow and context, so this
							// handler's `cmdPhotoUploaded` branch receives it.
							BusEvent("cmdPhotoUploaded", pickingFlow = event.pickingFlow, data = brandKitContext, media = event.media).post()
						}
					}
				}
			}

			"cmdPhotoUploaded" -> {
				if (event.pickingFlow == pickingFlow && event.data == brandKitContext) {
					progressView?.visibility = View.GONE

					// The progress view is hidden before the subclass gets the media, which must
					// be non-null.
					onPhotoUploaded(event.media!!)
				}
			}

			"cmdPhotoUploadCancelled" -> {
				if (event.pickingFlow == pickingFlow && event.data == brandKitContext)
					progressView?.visibility = View.GONE
			}

			"cmdBrandKitElementSelected" -> {
				(event.data as? LibraryAsset)?.let { getLibraryAsset ->
					@Suppress("UNCHECKED_CAST")
					(getLibraryAsset as T).updateOrAdd(editedKey)
				}
			}
		}
	}

	/**
	 * Called only from the matching `cmdPhotoUploaded` branch, after the progress view is hidden.
	 */
	abstract fun onPhotoUploaded(photo: Media)
}
