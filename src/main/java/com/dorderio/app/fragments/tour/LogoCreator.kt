/*
 * Runs the logo step of an account setup flow: it has the user pick an image, crops it to a square
 * when needed, uploads it, and reports the result over the event bus. A `cmdMediaRequested` event
 * opens the photo picker. A `cmdMediaSelected` event goes to `uploadSelectedMedia`, which either
 * starts the crop activity (request 203) or uploads or forwards the media directly. The crop
 * result comes back through `onActivityResult` into `uploadMedia`, while progress, cancel and
 * uploaded events drive a progress dialog. `hasLogo` survives recreation through the instance
 * state bundle and is reported to analytics when `onSubmit` opens the digital card screen.
 */
package com.dorderio.app.fragments.tour

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import com.canhub.cropper.CropImageView
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.feature.imageAi.AiScreenHandler2
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.addArguments
import com.dorderio.core.util.fileToUri
import com.dorderio.core.util.newIntent
import com.dorderio.core.util.toFile
import com.dorderio.core.util.updateProgress
import java.io.File
import java.net.URL

class LogoCreator : AccountSetupScreen(), AiScreenHandler2 {
	override val screen = Screen.LOGO_CREATOR

	override val layoutRes = R.layout.fragment_blank

	override val menuRes = R.menu.close

	private val screenName = screen.name

	var aiEnabled = false

	/**
	 * Set to true only when an upload result arrives while `dismissProgressDialog()` returns true;
	 * it is saved and restored across recreation and logged on submit.
	 */
	var hasLogo = false

	override val mediaPickingFlow = MediaPickingFlow.AUTOMATION_AI_LOGO

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// A null bundle or a missing key both give false.
		hasLogo = savedInstanceState?.getBoolean(HAS_LOGO_KEY) == true
	}

	override fun setSubmitVisible(submitVisible: Boolean) {
		// The AI logo panel is hidden before `dropOut`; the event is scoped to this activity by
		// its hash code.
		BusEvent("cmdAiLogoHidden", null, toolbarActivity.hashCode()).post()
		dropOut(submitVisible)
	}

	override fun onViewCreated2(savedInstanceState: Bundle?) {
		BusEvent("cmdAiImageRequested", null, toolbarActivity.hashCode()).post()
	}

	override fun onBackPressed(): Boolean {
		// The hide event is posted only when the parent reports that no submit should happen.
		val shouldSubmit = super.onBackPressed()

		if (!shouldSubmit)
			BusEvent("cmdAiLogoHidden", null, toolbarActivity.hashCode()).post()

		return shouldSubmit
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		outState.putBoolean(HAS_LOGO_KEY, hasLogo)
	}

	fun showPhotoPicker(showAi: Boolean) {
		// The picker is tagged with `screenName` as "item" so the events it produces pass the
		// `screenName` checks in `onEventMainThread`; if `newIntent` returns null, nothing starts.
		startActivity(
			newIntent<PhotoPickerActivity>(
				"argMediaPickingFlow" to MediaPickingFlow.LIBRARY_LOGO.name,
				"argAutomationFlow" to true,
				"showAi" to showAi,
				"item" to screenName
			) ?: return
		)
	}

	override fun onGenerate() = Unit

	fun onRegenerate() = Unit

	override fun onDismiss() {
		// Both parent implementations run, `AccountSetupScreen` first.
		super<AccountSetupScreen>.onDismiss()
		super<AiScreenHandler2>.onDismiss()
	}

	override fun onEventMainThread(event: BusEvent) {
		super.onEventMainThread(event)

		when (event.command) {
			"cmdMediaRequested" -> {
				// Events tagged for other screens are ignored here and in every branch below.
				if (event.text == screenName) {
					// A missing flag defaults to showing the AI option.
					showPhotoPicker(event.flag ?: true)
				}
			}

			"cmdMediaSelected" -> {
				if (event.text == screenName) {
					// A cancel for this screen is posted before the new selection is handled.
					BusEvent("cmdPhotoUploadCancel", event.text).post()
					uploadSelectedMedia(event)
				}
			}

			"cmdPhotoUploaded" -> {
				if (event.text == screenName) {
					// If `dismissProgressDialog()` returns false, the result is dropped and
					// `hasLogo` is left unchanged.
					if (dismissProgressDialog()) {
						hasLogo = true

						// `media` must be present here; a null makes `!!` throw.
						val media = event.media!!
						BusEvent("cmdAiLogoManualUpdate", media.url, toolbarActivity.hashCode(), media.thumbUrl).post()
					}
				}
			}

			"cmdPhotoUploadProgressUpdate" -> {
				if (event.text == screenName && isProgressDialogShowing()) {
					progressDialog?.updateProgress(event.count)

					// At 100 the dialog is reopened through `showProgress` with its default
					// arguments, unlike the `indeterminate = false` call in `uploadMedia`.
					if (event.count == 100)
						showProgress(R.string.uploading)
				}
			}

			"cmdPhotoUploadCancelled" -> {
				if (event.text == screenName)
					dismissProgressDialog()
			}
		}
	}

	override fun onColorSelected(selectedColor: Int?) {
		// `onActivityResult` below acts only on request 203, so this request's result reaches only
		// the parent's handler.
		startActivityForResult(
			newIntent<ColorPickerActivity>(
				"argShowBrandKitAndAddToRecent" to true,
				"item" to selectedColor,
				"argAutomationFlow" to true
			) ?: return, REQUEST_CHANGE_COLOR
		)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Result of the logo crop
		if (requestCode == 203) {
			if (resultCode == Activity.RESULT_OK) {
				// Every id and url field of the new asset holds the local file path of the cropped
				// image.
				val logo = Media(Media.typeAsset)
				val result = CropImageActivity.getCropResult(data) ?: return
				// The content URI string is turned into a file path through `URL` and `URI`; a
				// missing crop result or URI ends handling without an upload.
				val path = result.uriContent?.toString()?.let { File(URL(it).toURI()).path } ?: return

				logo.assetId = path
				logo.epochDate = System.currentTimeMillis()
				logo.mediaId = path
				logo.url = path
				logo.fileUrl = path

				// For example, a crop rectangle from (0,0) to (500,500) gives `Size(500f, 500f)`;
				// with no rectangle, nothing is uploaded.
				val widthAndHeight = result.cropRect?.run { width() to height() } ?: return

				logo.size = Size(widthAndHeight.first.toFloat(), widthAndHeight.second.toFloat())
				// The copy gives `originalSize` its own instance rather than sharing `size`.
				logo.originalSize = logo.size.copy()

				uploadMedia(logo, MediaPickingFlow.LIBRARY_LOGO)
			}
		}
	}

	override fun onSubmit() {
		// The AI panel is hidden, then `hasLogo` and `reason` are logged, then the next screen
		// opens.
		BusEvent("cmdAiLogoHidden", null, toolbarActivity.hashCode()).post()

		Analytics.logEvent(
			"card_logo",
			mapOf(
				"value" to hasLogo.toString(),
				"reason" to reason
			)
		)

		val fragment = Screen.DIGITAL_CARD.create()
		// Absent arguments or keys fall back to -1 for the ints and false for the booleans.
		fragment.addArguments(
			"argSelectedUserType" to (arguments?.getInt("argSelectedUserType", -1) ?: -1),
			"argEnterprise" to (arguments?.getBoolean("argEnterprise") ?: false),
			"argSelectedColor" to (arguments?.getInt("argSelectedColor", -1) ?: -1),
			"argDigitalCardFlow" to (arguments?.getBoolean("argDigitalCardFlow") ?: false)
		)
		openFragment(fragment)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
		R.id.close -> {
			// Closing goes through the same path as `setSubmitVisible`, and the menu event is
			// consumed.
			setSubmitVisible(false)

			true
		}

		else -> super.onOptionsItemSelected(item)
	}

	fun uploadMedia(media: Media, pickingFlow: MediaPickingFlow) {
		// The dialog is determinate, and dismissing it posts a cancel tagged with `screenName`.
		showProgress(R.string.uploading, indeterminate = false)

		progressDialog?.setOnDismissListener {
			BusEvent("cmdPhotoUploadCancel", screenName).post()
		}

		// The upload is tagged with `screenName`, the same value the event handlers filter on.
		EditorUploader(
			activity ?: return,
			listOf(media),
			EditorUploader.PhotoResizingLogic.Original,
			null,
			pickingFlow,
			item = screenName
		).upload()
	}

	fun uploadSelectedMedia(event: BusEvent) {
		// Uploadable non-square media is cropped first: for example, 800x600 goes to the crop and
		// 500x500 is uploaded directly. The crop is fixed at 1:1, resized inside 344x344, with a
		// crop window of at least 40x40. Media that is not uploadable skips both paths and is
		// treated as already uploaded.
		if (event.media!!.isUploadable && event.media!!.size.widthValue != event.media!!.size.heightValue)
			startActivityForResult(CropImageActivity.CropBuilder(event.media!!.fileUrl!!.toFile().fileToUri()).apply {
				setAspectRatio(1, 1)
				setRequestedSize(344, 344, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
				setMinCropWindowSize(40, 40)
				setActivityTitle(getStringRes(R.string.logo))
			}.createIntentForActivity(activity ?: return), 203)
		else if (event.media!!.isUploadable)
			uploadMedia(event.media!!, event.pickingFlow!!)
		else {
			showProgress(R.string.uploading)

			event.media?.run {
				// SVG urls are matched case-insensitively; a missing thumbnail becomes the url
				// with every ".svg" replaced by ".png", for example "a.SVG" becomes "a.png".
				if (url?.endsWith(".svg", true) == true) {
					confirmedExtension = "svg"

					if (thumbUrl == null)
						thumbUrl = url?.replace(".svg", ".png", true)
				}
			}

			// This is posted with this screen's text, so the `cmdPhotoUploaded` branch above
			// handles it.
			BusEvent("cmdPhotoUploaded", event.text, hashCode(), pickingFlow = event.pickingFlow, media = event.media).post()
		}
	}

	companion object {
		/**
		 * Request code used when opening the color picker.
		 */
		private const val REQUEST_CHANGE_COLOR = 9103
		/**
		 * Bundle key under which `hasLogo` is saved.
		 */
		const val HAS_LOGO_KEY = "HAS_LOGO"
	}
}
