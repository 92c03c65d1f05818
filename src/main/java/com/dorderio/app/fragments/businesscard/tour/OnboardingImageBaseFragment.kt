/*
 * Drives one onboarding page that lets the user pick, crop and preview a card image. Subclasses
 * supply the screen, picking flow, texts, sizes and what happens to a chosen path through
 * onImageSelected. Picks open PhotoPickerActivity, and selections arrive as Event commands in
 * onEventMainThread. That method decides whether a crop is needed, starts the crop activity or a
 * load job, and stores the shown path in imageUrl. setView rebuilds the controls and Picasso
 * preview from imageUrl and a fallback url whenever the page becomes the current screen in
 * CardLoginViewModel, while loadJob and the progress bar track pending work.
 */
package com.dorderio.app.fragments.businesscard.tour

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.net.toFile
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.canhub.cropper.CropImageView
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.utilities.canDetectLogo
import com.dorderio.app.utilities.canGenerateImageWithAi
import com.dorderio.app.utilities.canGenerateLogoWithAi
import com.dorderio.app.utilities.createPlaceholder
import com.dorderio.app.utilities.isAiAvailable
import com.dorderio.app.utilities.withVersion
import com.dorderio.app.viewmodel.businesscard.CardLoginViewModel
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.base.displaySize
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.resolveColorOfFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.bottomMargin
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.into
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.isWebUrl
import com.dorderio.core.util.launchAndHandle
import com.dorderio.core.util.launchFlowOnStarted
import com.dorderio.core.util.picasso
import com.dorderio.core.util.picassoFile
import com.dorderio.core.util.picassoUrl
import com.dorderio.core.util.toFileUri
import com.dorderio.core.util.toLocalFile
import com.dorderio.core.util.toast
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.withPlaceholder
import com.dorderio.core.util.setPlaceholder
import com.dorderio.core.util.withStringId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Subclasses must provide every abstract member before the view is created, since onViewCreated2
 * reads the text resources and pickingFlow, and setView reads screen and defaultUrl.
 */
abstract class OnboardingImageBaseFragment : ScreenFragment() {

	/**
	 * Both view models are scoped to the activity, so every page of the tour shares the same
	 * current screen and onboarding uploads.
	 */
	val cardLoginViewModel by activityViewModels<CardLoginViewModel>()
	val digitalCardViewModel by activityViewModels<DigitalCardViewModel>()

	abstract val pickingFlow: MediaPickingFlow
	abstract val photoResizingLogic: EditorUploader.PhotoResizingLogic

	abstract fun onImageSelected(path: String?)

	open val imageWidth = 344
	open val imageHeight = 344
	open val aspectX = 1
	open val aspectY = 1
	open val minWidth = 40
	open val minHeight = 40
	/** Output size of a crop; by default the image size. */
	open val cropWidth: Int get() = imageWidth
	open val cropHeight: Int get() = imageHeight
	/** Space in dp above the title and below the buttons; null keeps the layout's own. */
	open val titleSpacing: Int? get() = null
	open val bottomSpacing: Int? get() = null
	abstract override val screen: Screen
	abstract val titleRes: Int
	abstract val hintRes: Int
	abstract val descriptionRes: Int
	abstract val nameRes: Int
	/**
	 * Fallback passed to setView when no url is given, and the value isDefaultImage compares
	 * against; null means the page starts empty unless imageUrl is set.
	 */
	abstract val defaultUrl: String?

	private val titleView by FragmentLazyView<TextView>(this, R.id.tvTitle)
	private val descriptionView by FragmentLazyView<TextView>(this, R.id.tvDescription)
	val nameView by FragmentLazyView<TextView>(this, R.id.tvName)
	private val imageView by FragmentLazyView<ImageView>(this, R.id.ivImage)
	val removeView by FragmentLazyView<View>(this, R.id.ivRemove)
	val addView by FragmentLazyView<ImageView>(this, R.id.ivAdd)
	val addImagesView by FragmentLazyView<View>(this, R.id.vAddImages)
	/**
	 * Written only by this class: set per selection in onEventMainThread, then cleared when a crop
	 * succeeds or a company logo is taken.
	 */
	var needsCrop = false
		private set
	/**
	 * Path or URL currently shown; setView prefers it over its url argument, and with both null
	 * the page shows its empty state.
	 */
	internal var imageUrl: String? = null
	private val nextButton by FragmentLazyView<View>(this, R.id.bNext)
	private val skipButton by FragmentLazyView<View>(this, R.id.bSkip)
	val aiButton by FragmentLazyView<TextView>(this, R.id.bAi)
	val detectButton by FragmentLazyView<View>(this, R.id.bDetect)
	/**
	 * Declared nullable, so every use goes through a safe call.
	 */
	internal val progressBar by FragmentLazyView<ProgressBar?>(this, R.id.progressBar, true)

	/**
	 * Assigning any non-null job shows the progress bar; it is hidden again only by setView, after
	 * a load finishes with no active job, or when the page is empty.
	 */
	var loadJob: Job? = null
		set(value) {
			field = value
			if (value != null) progressBar?.isVisible = true
		}

	/**
	 * Setting true does nothing; setting false cancels loadJob without clearing the field, and the
	 * getter then reports false because the job is no longer active.
	 */
	var isJobActive: Boolean
		get() = loadJob?.isActive == true
		set(value) {
			if (!value) loadJob?.cancel()
		}

	/**
	 * distinctUntilChanged means setView runs only when this page turns into the current screen,
	 * not on every state emission.
	 */
	private fun observeViewModel() {
		launchFlowOnStarted {
			cardLoginViewModel.stateFlow
				.map { it.currentScreen == screen }
				.distinctUntilChanged()
				.collectLatest { isCurrent ->
					if (isCurrent) setView()
				}
		}
	}

	/**
	 * Hidden pages ask the shared login view model to save its state.
	 */
	override fun onUserVisibilityChanged(visible: Boolean) {
		// The page shown now becomes the current screen, which sets its view up.
		if (visible)
			cardLoginViewModel.setCurrentScreen(screen)
		else
			cardLoginViewModel.saveState()
	}

	override val layoutRes = R.layout.fragment_card_onboarding_image

	/**
	 * A missing result URI gets a toast and is then handled like a cancel, clearing imageUrl and
	 * passing null to the subclass; toFile accepts only file-scheme URIs.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// 203 is the crop request started by cropImage
		if (requestCode == 203) {
			if (resultCode == Activity.RESULT_OK) {
				val resultUri = CropImageActivity.getActivityResult(data)?.uriContent
				if (resultUri == null) {
					toast(R.string.failed_to_load_image)
					imageUrl = null
					onImageSelected(null)
					return
				}

				val croppedImage = resultUri.toFile().path
				// Clearing needsCrop marks the cropped file as the final image.
				needsCrop = false
				imageUrl = croppedImage // Update the imageUrl with a new cropped one
				onImageSelected(croppedImage)
			} else {
				imageUrl = null
				onImageSelected(null)
			}
		}
	}

	/**
	 * Only the logo, photo and cover screens open the picker, each with its own reason string; any
	 * other screen returns without starting anything.
	 */
	fun pickImage() {
		val items = mutableListOf(
			"argMediaPickingFlow" to pickingFlow.name,
			"showAi" to isAiAvailable(),
			"item" to screen.name
		)

		when (screen) {
			Screen.CARD_ONBOARDING_LOGO -> items.add("argReason" to "card logo picker")
			Screen.CARD_ONBOARDING_PHOTO -> items.add("argReason" to "card avatar picker")
			Screen.CARD_ONBOARDING_COVER_IMAGE -> items.add("argReason" to "card image picker")
			else -> return
		}

		// No intent is built or started while the fragment has no activity.
		activity?.let {
			createIntent(it, PhotoPickerActivity::class.java, *items.toTypedArray())
		}?.let {
			startActivity(it)
		}
	}

	override fun onViewCreated2(savedInstanceState: Bundle?) {
		titleSpacing?.let { dp -> titleView.updateLayoutParams<ViewGroup.MarginLayoutParams> { topMargin = dp.dpToPixelsInt } }
		bottomSpacing?.let { dp ->
			nextButton.bottomMargin = dp.dpToPixelsInt
			skipButton.bottomMargin = dp.dpToPixelsInt
		}
		titleView.setText(titleRes)
		descriptionView.setText(descriptionRes)
		nameView.setText(nameRes)
		aiButton.text = getStringWithArgs(if (pickingFlow == MediaPickingFlow.QR_LOGO) R.string.generate_logo_with_s_ai else R.string.generate_image_with_s_ai, "").replace("  ", " ")

		aiButton.setOnClickListener {
			// The AI request is broadcast as an event carrying this screen's name, the host's hash
			// (0 without a host) and whether this is the logo screen.
			val event = Event(
				"cmdAiImageRequested",
				screen.name,
				parentHost?.hashCode() ?: 0,
				flag = (screen == Screen.CARD_ONBOARDING_LOGO)
			)
			event.send()
		}
		// The detect button gets a listener only in the logo flow, matching setView, which only
		// shows it there.
		if (pickingFlow == MediaPickingFlow.QR_LOGO)
		detectButton.setOnClickListener {
			Analytics.logEvent("Auto Detect Logo Selected")
			toolbarActivity?.let { activity ->
				val dialog = DialogScreen.SEARCH_LOGO.create()
				dialog.withStringId(Screen.CARD_ONBOARDING_LOGO.name)
				activity.showDialog(dialog)
			}
		}
		nextButton.setOnClickListener {
			// While a job runs, Next does not advance; the snackbar's cancel action drops this
			// screen's pending upload and cancels loadJob.
			if (isJobActive) {
				showSnackbar(
					R.string.processing,
					backgroundColor = resolveColorOfFragment(R.color.gray_themed),
					actionTextId = android.R.string.cancel
				) {
					digitalCardViewModel.clearOnboardingUpload(screen)
					isJobActive = false
				}
			} else {
				cardLoginViewModel.next()
			}
		}
		skipButton.setOnClickListener {
			// Skip behaves exactly like Next, including the running-job check.
			nextButton.callOnClick()
		}
		// Removing clears the shown path and informs the subclass; the page itself is not redrawn
		// here.
		removeView.setOnClickListener {
			imageUrl = null
			onImageSelected(null)
		}
		addView.setOnClickListener { pickImage() }
		addImagesView.setOnClickListener { pickImage() }
		// setView runs once now and again each time observeViewModel sees this page become
		// current.
		setView()
		observeViewModel()
	}

	/**
	 * The result is resized to fit inside the output size at quality 100. It is saved as WEBP
	 * below API 30 and as WEBP_LOSSLESS from API 30 on, where that constant exists. Nothing starts
	 * without an activity, and the result returns to onActivityResult.
	 */
	private fun cropImage(
		aspectX: Int,
		aspectY: Int,
		outputWidth: Int,
		outputHeight: Int,
		minWidth: Int,
		minHeight: Int,
		uri: Uri
	) {
		val builder = CropImageActivity.CropBuilder(uri)
		builder.setAspectRatio(aspectX, aspectY)
		builder.setRequestedSizeWithOptions(outputWidth, outputHeight, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
		builder.setOutputCompressFormat(if (Build.VERSION.SDK_INT < 30) Bitmap.CompressFormat.WEBP else Bitmap.CompressFormat.WEBP_LOSSLESS)
		builder.options.outputCompressQuality = 100
		builder.setMinCropResultSize(minWidth, minHeight)
		builder.setActivityTitle(getStringRes(R.string.action_crop))
		val activity = activity ?: return
		startActivityForResult(builder.createIntentForActivity(activity), 203)
	}

	/**
	 * True when the shown url or the media's own url equals defaultUrl, including when url and
	 * defaultUrl are both null; only then does a failed job show a toast.
	 */
	internal fun isDefaultImage(url: String?, media: Media): Boolean =
		defaultUrl == url || defaultUrl == media.url

	/**
	 * When imageUrl and url are both set and differ, imageUrl loads first and url then loads over
	 * it, using the first result as placeholder. For example, a thumbnail shows at once and is
	 * replaced by the large version. Strings that are not web URLs load as local files.
	 */
	fun setView(url: String? = defaultUrl) {
		if (!isAlive) return

		val fileUrl: String? = imageUrl

		// Either source counts as an image; with neither, add, name and skip show while remove and
		// next hide.
		val hasImage = fileUrl != null || url != null
		addView.visibility = if (hasImage) View.GONE else View.VISIBLE
		removeView.visibility = if (hasImage) View.VISIBLE else View.GONE
		nameView.visibility = if (hasImage) View.GONE else View.VISIBLE
		// AI generation is offered on all screens except the photo screen, and only while empty
		// and when the flow's own check allows it.
		aiButton.visibility = if (screen != Screen.CARD_ONBOARDING_PHOTO && !hasImage && (if (pickingFlow == MediaPickingFlow.QR_LOGO) canGenerateLogoWithAi() else canGenerateImageWithAi())) View.VISIBLE else View.GONE
		if (pickingFlow == MediaPickingFlow.QR_LOGO) {
			detectButton.visibility = if (!hasImage && canDetectLogo()) View.VISIBLE else View.GONE
		}
		nextButton.visibility = if (hasImage) View.VISIBLE else View.GONE
		skipButton.visibility = if (hasImage) View.GONE else View.VISIBLE

		activity?.applicationContext?.let { context ->
			val placeholder = lazy {
				val size = if (screen == Screen.CARD_ONBOARDING_COVER_IMAGE) {
					Size(1056, 480)
				} else {
					val point = displaySize()
					Size(point.x, point.x)
				}
				createPlaceholder(context, size)
			}
			if (hasImage) {
				when {
					fileUrl != null && !fileUrl.isWebUrl -> picassoFile(fileUrl.toLocalFile())
					fileUrl != null -> picassoUrl(fileUrl)
					url != null && !url.isWebUrl -> picassoFile(url.toLocalFile())
					else -> picassoUrl(url)
				}.fit().centerInside().apply {
					// The placeholder applies only to a single-step load; in the two-step case the
					// second load picks its own placeholder from the first result.
					if (url == null || fileUrl == null || url == fileUrl) {
						withPlaceholder(placeholder.value)
					}
				}.into(imageView, this@OnboardingImageBaseFragment) { success ->
					// Once the thumbnail is shown, load the full image on top of it
					if (url != null && fileUrl != null && url != fileUrl) {
						(if (!url.isWebUrl) picassoFile(url.toLocalFile()) else picassoUrl(url))
							.fit().centerInside()
							.setPlaceholder(if (success) imageView.drawable else placeholder.value, !success)
							.into(imageView, this) { _ ->
								if (!isJobActive) progressBar?.isVisible = false
							}
					} else if (!isJobActive) {
						progressBar?.isVisible = false
					}
				}
			} else {
				// The empty state also cancels any job and drops this screen's pending upload.
				imageView.setImageDrawable(null)
				isJobActive = false
				digitalCardViewModel.clearOnboardingUpload(screen)
				progressBar?.isVisible = false
			}
		}
	}

	fun clearImageCache() =
		picasso.cancelRequest(imageView)

	/**
	 * Drops this screen's onboarding upload in DigitalCardViewModel, the same call setView makes
	 * for an empty page.
	 */
	fun saveImageUrl() =
		digitalCardViewModel.clearOnboardingUpload(screen)

	/**
	 * Picker results, brand kit picks and company logos are accepted only when event.stringId
	 * equals this screen's name; the first two also require a matching flow.
	 */
	open fun onEventMainThread(event: Event) {
		when (event.command) {
			"cmdMediaSelected" -> {
				// A new selection first cancels any running job and drops the previous upload for
				// this screen.
				if (event.stringId == screen.name && event.flow == pickingFlow && event.medium != null) {
					isJobActive = false
					digitalCardViewModel.clearOnboardingUpload(screen)

					progressBar?.isVisible = true

					// A cmdMediaSelected event for this screen and flow without a medium is
					// ignored above.
					val media = event.medium!!
					val isCover = screen == Screen.CARD_ONBOARDING_COVER_IMAGE
					val outputWidth = cropWidth
					val outputHeight = cropHeight
					// Cover images crop at 11:5 with minimums of a third of the output size, and
					// others crop square with 40 pixel minimums; for example, a 1056 by 480 cover
					// output gives minimums of 352 and 160.
					val aspectX = if (isCover) 11 else 1
					val aspectY = if (isCover) 5 else 1
					val minWidth = if (isCover) outputWidth / 3 else 40
					val minHeight = if (isCover) outputHeight / 3 else 40

					// Only the QR_IMAGE flow can need a crop: media not from the library, a
					// width-to-height ratio unlike the aspect ratio, or exactly 300 by 300. For
					// example, a 1000 by 500 library cover has ratio 2.0, not 2.2, so it is
					// cropped.
					this.needsCrop = when (pickingFlow) {
						MediaPickingFlow.QR_IMAGE ->
							media.type != Media.typeLibrary ||
							(media.size.width / media.size.height) != aspectX.toFloat() / aspectY ||
							(media.size.width == 300f && media.size.height == 300f)
						else -> false
					}

					// The preview prefers the thumbnail, with an .svg thumbnail renamed to .png,
					// and otherwise falls back to the file URL.
					imageUrl = (media.thumbUrl?.takeIf {
						it.endsWith(".svg", true)
					}?.replace(".svg", ".png", true)) ?: media.thumbUrl
					?: media.fileUrl

					// Without a local file, the full-size path becomes the best largeweb version
					// or the url tagged with that version; SVG media keep the preview path
					// instead.
					var fileUrl: String? = media.fileUrl
					if (fileUrl == null) {
						fileUrl = if (media.confirmedExtension != "svg" && media.url?.endsWith(
								".svg",
								true
							) != true
						) {
							media.getBestLargeVersion("/largeweb/".removeSurrounding("/"))?.url
								?: media.url?.withVersion("/largeweb/")
						} else {
							imageUrl
						}
					}

					// The subclass hears of the choice before any crop or load, and a successful
					// crop later calls onImageSelected again with the cropped path.
					onImageSelected(fileUrl)

					val url = fileUrl
					if (needsCrop) {
						// Uploadable media crop from their local file, while others crop from the
						// parsed url inside a job that toasts on failure only for the default
						// image.
						if (media.isUploadable) {
							cropImage(
								aspectX,
								aspectY,
								outputWidth,
								outputHeight,
								minWidth,
								minHeight,
								media.fileUrl!!.toLocalFile().toFileUri()
							)
						} else {
							loadJob = lifecycleScope.launchAndHandle(block = {
								url?.let {
									cropImage(aspectX, aspectY, outputWidth, outputHeight, minWidth, minHeight, Uri.parse(it))
								}
							}) { e ->
								if (e != null && isDefaultImage(url, media)) {
									lifecycleScope.launch {
										toast(R.string.failed_to_load_image)
									}
								}
							}
						}
					} else {
						// Without a crop, the shown path switches to the full-size url inside a
						// job; library media whose url is null or equals media.url start no job
						// and keep the preview.
						when {
							media.isUploadable ->
								loadJob = lifecycleScope.launch {
									imageUrl = url
									setView()
								}
							media.type != Media.typeLibrary ->
								loadJob = lifecycleScope.launchAndHandle(block = {
									imageUrl = url
									setView()
								}) { e ->
									if (e != null && isDefaultImage(url, media)) {
										lifecycleScope.launch {
											toast(R.string.failed_to_load_image)
										}
									}
								}
							url != null && url != media.url ->
								loadJob = lifecycleScope.launch {
									imageUrl = url
									setView()
								}
						}
					}
				}
			}
			"cmdBrandKitElementSelected" -> {
				if (event.stringId == screen.name && event.flow == pickingFlow) {
					// Brand kit picks become Media and are re-sent as cmdMediaSelected, so they
					// follow the picker path; an object of the wrong type gives a null medium,
					// which that branch ignores.
					val media = when {
						pickingFlow == MediaPickingFlow.QR_LOGO -> (event.obj as? BrandKitLogo)?.let { logo ->
							logo.toMedia().apply {
								if (logo.logoType == 2 /*SVG*/) {
									confirmedExtension = "svg" // Skip to convert to png
									url = logo.defaultThumbUrl
								}
							}
						}
						else -> (event.obj as? BrandKitImage)?.toMedia()
					}
					Event("cmdMediaSelected", event.stringId, medium = media, flow = pickingFlow).send()
				}
			}
			"cmdCompanyLogoSelected" -> {
				// A company logo URL is taken as final with no crop, and assigning the job shows
				// the progress bar.
				if (event.stringId == screen.name && event.obj != null) {
					loadJob = lifecycleScope.launch {
						val logoUrl = event.obj.toString()
						needsCrop = false
						imageUrl = logoUrl
						onImageSelected(logoUrl)
					}
				}
			}
		}
	}
}
