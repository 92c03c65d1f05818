package com.dorderio.app.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.dorderio.app.utilities.test.crop
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.runAfter
import com.dorderio.core.base.tempDir
import com.dorderio.core.base.toDisplayString
import com.dorderio.core.util.asyncDispatcher
import com.dorderio.core.util.awaitBitmap
import com.dorderio.core.util.cleanText
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.limitSize
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.onChanged
import com.dorderio.core.util.onOutsideFocus
import com.dorderio.core.util.parseIntOrNull
import com.dorderio.core.util.toPicasso
import com.dorderio.core.util.tryOrNull
import com.dorderio.core.util.uiThread
import com.dorderio.core.util.toast
import com.dorderio.core.util.useSuspending
import com.pixplicity.sharp.Sharp
import com.pixplicity.sharp.SharpPicture
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

/**
 * Activity hosting a [CropImageView] together with aspect ratio controls.
 *
 * @see CropImage.ActivityResult
 */
class CropImageActivity : ToolbarActivity(), CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

    // region    UI OPTIONS
    var sourceUri: Uri? = null

    var displayWidth = 0

    lateinit var options: CropImageOptions

    var displayHeight = 0
    var bitmapWidth = 0
    var bitmapHeight = 0

    var cropRectSet = false

    val cropImageView: CropImageView by lazy(LazyThreadSafetyMode.NONE) { findViewById<CropImageView>(R.id.cropImageView) }
    val aspectRatioControls: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.rlAspectRatioControls) }
    val aspectXInput: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.etAspectX) }
    val aspectYInput: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.etAspectY) }
    private val doneButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bDone) }
    val freeSelectionButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bFreeSelection) }
    val ratio16to9Button: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.b16to9) }
    val ratio9to16Button: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.b9to16) }
    val ratio4to3Button: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.b4to3) }
    val ratio3to4Button: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.b3to4) }
    val squareButton: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.bSquare) }

    // endregion

    override fun layoutId(): Int = R.layout.activity_crop_image

    override fun menuId(): Int = R.menu.crop_image_menu

    /**
     * options is read before super.onCreate, so it is ready for any member that reads it during
     * creation; reading an uninitialised lateinit would throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val bundle = intent.getBundleExtra("CROP_IMAGE_EXTRA_BUNDLE")
        sourceUri = bundle?.getParcelable<Uri>("CROP_IMAGE_EXTRA_SOURCE")
        options = bundle?.getParcelable<CropImageOptions>("CROP_IMAGE_EXTRA_OPTIONS") ?: CropImageOptions()

        // Without an output image the crop coordinates are reported relative to the requested output size
        if (options.noOutputImage) {
            displayWidth = options.outputRequestWidth
            displayHeight = options.outputRequestHeight
        }

        // displayWidth and displayHeight must be set before this point, because loadImage below
        // reads noOutputImage and skips measuring the source when it is set.
        super.onCreate(savedInstanceState)

        // The image is loaded on creation and again on recreation.
        loadImage()

        if (options.activityTitle.isNotEmpty()) {
            title = options.activityTitle
        }
        else {
            setTitle(R.string.action_crop)
        }
    }

    /**
     * When options.fixAspectRatio is set, the fixed ratio also means the select-all menu item is removed in
     * onCreateOptionsMenu.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        crop.button.done.set(doneButton)
        crop.button.freeSelection.set(freeSelectionButton)
        crop.button.ratio16to9.set(ratio16to9Button)
        crop.button.ratio9to16.set(ratio9to16Button)
        crop.button.ratio4to3.set(ratio4to3Button)
        crop.button.ratio3to4.set(ratio3to4Button)
        crop.button.ratioSquare.set(squareButton)
        crop.textField.x.set(aspectXInput)
        crop.textField.y.set(aspectYInput)

        doneButton.setOnClickListener { saveCroppedImage() }

        if (options.fixAspectRatio) {
            // Fixed aspect ratio: the aspect ratio controls are hidden.
            aspectRatioControls.visibility = View.GONE
        }
        else {
            // Controls which set the aspect ratio numerically or through preset ratios.

            if (cropImageView.isFixAspectRatio)
                freeSelectionButton.visibility = View.VISIBLE

            // Leaving the Y field applies both fields together; empty or non-numeric text yields
            // null and is ignored by applyAspectRatio.
            aspectYInput.onOutsideFocus {
                applyAspectRatio(aspectXInput.cleanText.parseIntOrNull(), aspectYInput.cleanText.parseIntOrNull())
            }

            aspectXInput.onChanged {
                // Only text that parses as an integer applies a ratio.
                it.parseIntOrNull()?.let { x ->
                    applyAspectRatio(x, aspectYInput.cleanText.parseIntOrNull())
                    x.toDisplayString()
                }
            }
            aspectYInput.onChanged {
                it.parseIntOrNull()?.let { y ->
                    applyAspectRatio(aspectXInput.cleanText.parseIntOrNull(), y)
                    y.toDisplayString()
                }
            }

            // Unlocking the ratio hides this button again; applyAspectRatio shows it whenever a
            // ratio is fixed.
            freeSelectionButton.setOnClickListener {
                it.visibility = View.GONE
                cropImageView.setFixedAspectRatio(false)
            }

            ratio16to9Button.bindRatioButton(16, 9)
            ratio9to16Button.bindRatioButton(9, 16)
            ratio4to3Button.bindRatioButton(4, 3)
            ratio3to4Button.bindRatioButton(3, 4)
            // The square button keeps its layout label instead of showing "1:1".
            squareButton.bindRatioButton(1, 1, true)
        }
    }

    override fun handleBackPress(): Boolean {
        // The activity is cancelled first, so the RESULT_CANCELED result is set before the default
        // back handling runs.
        cancelAndFinish()
        return super.handleBackPress()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val result = super.onCreateOptionsMenu(menu)

        // With a fixed ratio select-all is removed, because it would unlock the ratio.
        if (options.fixAspectRatio) {
            menu.removeItem(R.id.crop_image_menu_select_all)
        }
        else {
            crop.button.selectAll.set(menu.findItem(R.id.crop_image_menu_select_all))
        }

        // rotate items
        if (!options.allowRotation) {
            menu.removeItem(R.id.crop_image_menu_rotate_left)
            menu.removeItem(R.id.crop_image_menu_rotate_right)
        }
        else if (options.allowCounterRotation) {
            val rotateLeftItem = menu.findItem(R.id.crop_image_menu_rotate_left)
            crop.button.rotateLeft.set(rotateLeftItem)
            crop.button.rotateRight.set(menu.findItem(R.id.crop_image_menu_rotate_right))
            rotateLeftItem?.isVisible = true
        }
        else {
            crop.button.rotateRight.set(menu.findItem(R.id.crop_image_menu_rotate_right))
        }

        // flip items
        if (!options.allowFlipping) {
            menu.removeItem(R.id.crop_image_menu_flip)
        }
        else {
            crop.button.flip.set(menu.findItem(R.id.crop_image_menu_flip))

            crop.button.flipHorizontally.set(menu.findItem(R.id.crop_image_menu_flip_horizontally))

            crop.button.flipVertically.set(menu.findItem(R.id.crop_image_menu_flip_vertically))
        }

        val cropItem = menu.findItem(R.id.crop_image_menu_crop)
        crop.button.crop.set(cropItem)

        if (options.cropMenuCropButtonTitle != null) {
            cropItem?.title = options.cropMenuCropButtonTitle
        }

        var cropIcon: Drawable? = null
        // A missing or unloadable icon resource is logged and the default icon is kept.
        try {
            if (options.cropMenuCropButtonIcon != 0) {
                cropIcon = ContextCompat.getDrawable(this, options.cropMenuCropButtonIcon)
                cropItem?.icon = cropIcon
            }
        } catch (tr: Throwable) {
            // Coroutine cancellation must propagate, so it is never swallowed as a load failure.
            if (tr is CancellationException) throw tr
            logThrowable(6, tr)
        }

        if (options.activityMenuIconColor != 0) {
            tintMenuIcon(menu, R.id.crop_image_menu_rotate_left, options.activityMenuIconColor)
            tintMenuIcon(menu, R.id.crop_image_menu_rotate_right, options.activityMenuIconColor)
            tintMenuIcon(menu, R.id.crop_image_menu_flip, options.activityMenuIconColor)
            // The crop item is tinted only when a custom icon was loaded above.
            if (cropIcon != null) {
                tintMenuIcon(menu, R.id.crop_image_menu_crop, options.activityMenuIconColor)
            }
        }

        return result
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> cancelAndFinish()
            R.id.crop_image_menu_crop -> saveCroppedImage()
            // rotationDegrees is kept in 0..359 by the Builder, so left rotation uses its negation; e.g. 90
            // gives -90 and 90.
            R.id.crop_image_menu_rotate_left -> rotateImage(-(options.rotationDegrees))
            R.id.crop_image_menu_rotate_right -> rotateImage(options.rotationDegrees)
            R.id.crop_image_menu_flip_horizontally -> cropImageView.flipImageHorizontally()
            R.id.crop_image_menu_flip_vertically -> cropImageView.flipImageVertically()
            // The ratio is unlocked first so the crop window can cover the whole image.
            R.id.crop_image_menu_select_all -> {
                cropImageView.setFixedAspectRatio(false)
                cropImageView.cropRect = cropImageView.wholeImageRect
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onStart() {
        super.onStart()
        // Listeners are attached only while the activity is started and detached in onStop, so
        // callbacks are not received while it is stopped.
        cropImageView.setOnSetImageUriCompleteListener(this)
        cropImageView.setOnCropImageCompleteListener(this)
    }

    override fun onStop() {
        super.onStop()
        cropImageView.setOnSetImageUriCompleteListener(null)
        cropImageView.setOnCropImageCompleteListener(null)
    }

    override fun onCropImageComplete(view: CropImageView, result: CropImageView.CropResult) {
        finishWithResult(result.uriContent, result.error, result.sampleSize)
    }

    override fun onSetImageUriComplete(view: CropImageView, uri: Uri, error: Exception?) {
        if (error == null) {
            // The initial crop window and rotation are only applied after a successful load; a
            // negative initialRotation leaves the rotation unchanged.
            if (options.initialCropWindowRectangle != null)
                cropImageView.cropRect = options.initialCropWindowRectangle

            if (options.initialRotation > -1)
                cropImageView.rotatedDegrees = options.initialRotation
        } else {
            // A load failure ends the activity with the error result code and a sample size of 1.
            finishWithResult(null, error, 1)
        }
    }

    // region    UI SPECIFIC METHODS
    fun loadImage() {
        setProgressVisibility(View.VISIBLE)

        // The previous crop window is cleared before a new image loads.
        cropImageView.cropRect = null

        doAsync(scope = lifecycleScope, dispatcher = asyncDispatcher) {
            // With noOutputImage set, the display size already comes from the requested output size.
            // Otherwise only the image header is decoded to get the full source size; if it cannot
            // be read, an error is shown and no bitmap is loaded.
            if (!options.noOutputImage && sourceUri != null) {
                val error = try {
                    contentResolver.openInputStream(sourceUri!!).useSuspending { stream ->
                        // Remember the full size of the source image
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeStream(stream, null, bounds)
                        displayWidth = bounds.outWidth
                        displayHeight = bounds.outHeight
                    }
                    null
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logThrowable(6, e)
                    e
                }

                if (error != null) {
                    this@CropImageActivity.showSourceReadError()
                    return@doAsync
                }
            }

            // The suffix check ignores case, so ".SVG" also goes through Sharp.
            if (sourceUri?.toString()?.endsWith(".svg", true) == true) {
                // SVGs are rendered through Sharp
                val sharp = tryOrNull {
                    contentResolver.openInputStream(sourceUri!!)?.use { Sharp.loadString(it.bufferedReader().readText()) }
                }
                val svg = sharp?.sharpPictureOrNull()
                val picture = svg?.picture

                if (picture == null) {
                    uiThread { it.onBitmapLoaded(null) }
                    return@doAsync
                }

                val error = try {
                    val bitmap: Bitmap
                    // Bitmap.createBitmap(Picture) exists only from API 28, so older versions draw
                    // the picture onto an ARGB_8888 canvas.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                        bitmap = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
                                .also { b -> Canvas(b).drawPicture(picture) }
                    else
                        bitmap = Bitmap.createBitmap(picture)

                    uiThread { it.onBitmapLoaded(bitmap) }
                    null
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logThrowable(6, e)
                    e
                }

                if (error != null) {
                    uiThread { it.onBitmapLoaded(null) }
                }
            } else {
                // The bitmap may be smaller than the source; the display to bitmap ratios below
                // account for that.
                val creator = sourceUri.toPicasso()
                creator.limitSize()
                val bitmap = creator.awaitBitmap()
                uiThread { it.onBitmapLoaded(bitmap) }
            }
        }
    }

    fun applyAspectRatio(x: Int?, y: Int?) {
        // Nulls, zeros and negatives are ignored, e.g. 0:5 leaves the current ratio unchanged.
        if (x != null && y != null && x > 0 && y > 0) {
            cropImageView.setAspectRatio(x, y)
            cropImageView.setFixedAspectRatio(true)
            freeSelectionButton.visibility = View.VISIBLE
        }
    }

    @SuppressLint("SetTextI18n")
    fun TextView.bindRatioButton(x: Int, y: Int, keepText: Boolean = false) {
        if (!keepText)
            text = x.toDisplayString() + ":" + y.toDisplayString()

        setOnClickListener {
            applyAspectRatio(x, y)
        }
    }

    private fun saveCroppedImage() {
        // Saving is ignored until the delayed crop window setup in onBitmapLoaded has run.
        if (!cropRectSet)
            return

        if (options.noOutputImage) {
            // No output image: only the crop coordinates are returned.
            finishWithResult(null, null, 1)
        } else {
            val outputUri = createOutputUri()
            cropImageView.croppedImageAsync(
                options.outputCompressFormat,
                options.outputCompressQuality,
                options.outputRequestWidth,
                options.outputRequestHeight,
                options.outputRequestSizeOptions,
                outputUri
            )
        }
    }

    fun onBitmapLoaded(bitmap: Bitmap?) {
        // Fall back to the bitmap's size when no display size is known
        if (displayWidth == 0 && bitmap != null)
            displayWidth = bitmap.width
        if (displayHeight == 0 && bitmap != null)
            displayHeight = bitmap.height

        // Actual dimensions, for calculating the ratio of scaled down output bitmap to full size image
        if (bitmap != null) {
            bitmapWidth = bitmap.width
            bitmapHeight = bitmap.height
        }

        cropImageView.setImageBitmap(bitmap)
        // The window covers the whole bitmap until the delayed step below replaces it.
        bitmap?.run { cropImageView.cropRect = Rect(0, 0, width, height) }

        // cropRectSet only becomes true after this delay, so saves requested earlier are ignored.
        runAfter(500L) {
            // Map the initial crop window from display coordinates to bitmap coordinates
            cropImageView.cropRect = options.initialCropWindowRectangle?.let {
                // The ratio is bitmap size over display size, falling back to 1 when either is
                // unknown. E.g. a 4000-wide source loaded as a 2000-wide bitmap gives 0.5, so a
                // left edge of 800 becomes 400.
                val widthRatio =
                    if (displayWidth > 0 && bitmapWidth > 0) bitmapWidth.toFloat() / displayWidth else 1f
                val heightRatio =
                    if (displayHeight > 0 && bitmapHeight > 0) bitmapHeight.toFloat() / displayHeight else 1f
                Rect(
                    (it.left * widthRatio).toInt(),
                    (it.top * heightRatio).toInt(),
                    (it.right * widthRatio).toInt(),
                    (it.bottom * heightRatio).toInt()
                )
            }
            setProgressVisibility(View.GONE)
            cropRectSet = true
        }

        if (bitmap == null) {
            showImageLoadError()
        }
    }

    /** The source could not be read; may be called off the main thread. */
    private fun showSourceReadError() = toast(getString(R.string.failed_to_load_image))

    /** No bitmap came out of the source. */
    private fun showImageLoadError() = toast(getString(R.string.failed_to_load_image))

    private fun rotateImage(degrees: Int) {
        cropImageView.rotateImage(degrees)
    }

    private fun finishWithResult(uri: Uri?, error: Exception?, sampleSize: Int) {
        // Success uses RESULT_OK; any error reports result code 204.
        setResult(if (error == null) Activity.RESULT_OK else 204, createResultIntent(uri, error, sampleSize))
        finish()
    }

    /**
     * Create result intent with the cropping result data.
     *
     * @param uri  the uri of the cropped result (null if not saving to file)
     * @param error the error that occurred during cropping (null if successful)
     * @param sampleSize the sample size used for creating the crop bitmap load options
     */
    private fun createResultIntent(uri: Uri?, error: Exception?, sampleSize: Int): Intent {
        // This is the inverse of the mapping in onBitmapLoaded: display over bitmap. E.g. 4000 /
        // 2000 = 2.0, so a crop edge at 400 on the bitmap is reported as 800.
        val displayAdjustmentRatioX =
            if (displayWidth > 0 && bitmapWidth > 0) displayWidth.toFloat() / bitmapWidth else 1f
        val displayAdjustmentRatioY =
            if (displayHeight > 0 && bitmapHeight > 0) displayHeight.toFloat() / bitmapHeight else 1f

        // When both ratios are exactly 1, the view's values are passed through unchanged.
        val result = CropImage.ActivityResult(
            cropImageView.imageUri,
            uri,
            error,
            if (displayAdjustmentRatioX == 1f && displayAdjustmentRatioY == 1f)
                cropImageView.cropPoints
            else
                cropImageView.cropPoints.mapIndexed { i, v ->
                    v * if (i % 2 == 0) displayAdjustmentRatioX else displayAdjustmentRatioY
                }.toTypedArray().toFloatArray(),
            if (displayAdjustmentRatioX == 1f && displayAdjustmentRatioY == 1f)
                cropImageView.cropRect
            else
                cropImageView.cropRect?.run {
                    // Rect edges are rounded here, whereas onBitmapLoaded truncates them.
                    Rect(
                        (left * displayAdjustmentRatioX).roundToInt(),
                        (top * displayAdjustmentRatioY).roundToInt(),
                        (right * displayAdjustmentRatioX).roundToInt(),
                        (bottom * displayAdjustmentRatioY).roundToInt()
                    )
                },
            cropImageView.rotatedDegrees,
            if (displayAdjustmentRatioX == 1f && displayAdjustmentRatioY == 1f)
                cropImageView.wholeImageRect
            else
                cropImageView.wholeImageRect?.run {
                    Rect(
                        (left * displayAdjustmentRatioX).roundToInt(),
                        (top * displayAdjustmentRatioY).roundToInt(),
                        (right * displayAdjustmentRatioX).roundToInt(),
                        (bottom * displayAdjustmentRatioY).roundToInt()
                    )
                },
            sampleSize
        )
        return Intent().apply {
            // The original extras, including the launch bundle, are copied into the result, and
            // then the result object is added.
            putExtras(intent)
            putExtra("CROP_IMAGE_EXTRA_RESULT", result)
        }
    }

    private fun cancelAndFinish() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Create the uri where the cropped image will be written to. If not given externally the uri points to a temp file.
     */
    fun createOutputUri(): Uri = options.customOutputUri.let { existing ->
        if (existing != null && existing != Uri.EMPTY) existing
        else {
            try {
                Uri.fromFile(File.createTempFile("cropped",
                    when (options.outputCompressFormat) {
                        Bitmap.CompressFormat.JPEG -> ".jpg"
                        Bitmap.CompressFormat.PNG -> ".png"
                        else -> ".webp"
                    },
                    tempDir()
                ))
            } catch (e: IOException) {
                // Failure to create the file is rethrown unchecked.
                throw RuntimeException("Failed to create temp file for output image", e)
            }
        }
    }

    private fun tintMenuIcon(menu: Menu, id: Int, tintColor: Int) {
        val menuItem = menu.findItem(id)
        if (menuItem != null) {
            val menuItemIcon = menuItem.icon
            try {
                if (menuItemIcon != null) {
                    // mutate() gives this icon its own state, so the color filter does not tint
                    // other users of the same drawable resource.
                    menuItemIcon.mutate()
                    menuItemIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP)
                    menuItem.icon = menuItemIcon
                }
            } catch (tr: Throwable) {
                if (tr is CancellationException) throw tr
                logThrowable(6, tr)
            }
        }
    }
    // endregion

    /**
     * Builder class to create a new instance of [CropImageActivity].
     *
     * @param uri the target image URI to crop
     */
    open class Builder(val uri: Uri) {
        /**
         * Each setter writes into this options object and returns the Builder for chaining;
         * toBundle sends it with the uri.
         */
        val options = CropImageOptions()

        /** Whether intermediate results are wanted; the cropper's options hold no such setting, so the builder keeps it. */
        var showIntermediateResult = false

        /**
         * Distance within which an edge of the crop window snaps to the bounding box edge.
         */
        fun setSnapRadius(snapRadius: Float): Builder {
            options.snapRadius = snapRadius
            return this
        }

        /**
         * The radius of the touchable area around the handle.
         */
        fun setTouchRadius(touchRadius: Float): Builder {
            options.touchRadius = touchRadius
            return this
        }

        /**
         * When the guidelines are shown.
         */
        fun setGuidelines(guidelines: CropImageView.Guidelines): Builder {
            options.guidelines = guidelines
            return this
        }

        /**
         * The initial scale type of the image in the crop image view
         */
        fun setScaleType(scaleType: CropImageView.ScaleType): Builder {
            options.scaleType = scaleType
            return this
        }

        /**
         * Whether to show the crop overlay UI.
         */
        fun setShowCropOverlay(showCropOverlay: Boolean): Builder {
            options.showCropOverlay = showCropOverlay
            return this
        }

        /**
         * Whether auto-zoom is enabled.
         */
        fun setAutoZoomEnabled(autoZoomEnabled: Boolean): Builder {
            options.autoZoomEnabled = autoZoomEnabled
            return this
        }

        /**
         * Max zoom level for crop image
         */
        fun setMaxZoom(maxZoom: Int): Builder {
            options.maxZoom = maxZoom
            return this
        }

        /**
         * The padding ratio of the initial crop window.
         */
        fun setInitialCropWindowPaddingRatio(initialCropWindowPaddingRatio: Float): Builder {
            options.initialCropWindowPaddingRatio = initialCropWindowPaddingRatio
            return this
        }

        /**
         * the rectangle to use for the initial cropping frame
         */
        fun setInitialCropWindowRect(initialCropWindowRectangle: Rect?): Builder {
            // The rectangle is in full source image coordinates; onBitmapLoaded scales it to the
            // loaded bitmap.
            options.initialCropWindowRectangle = initialCropWindowRectangle
            return this
        }

        /**
         * the initial rotation to set on the image before any cropping
         */
        fun setInitialRotation(initialRotation: Int): Builder {
            // Normalised into 0..359 for inputs of -360 and above, e.g. -90 becomes 270 and 450
            // becomes 90.
            options.initialRotation = (initialRotation + 360) % 360
            return this
        }

        /**
         * The shape of the crop window.
         */
        fun setCropShape(cropShape: CropImageView.CropShape): Builder {
            options.cropShape = cropShape
            return this
        }

        /**
         * whether to allow rotation during cropping.
         */
        fun setAllowRotation(allowRotation: Boolean): Builder {
            options.allowRotation = allowRotation
            return this
        }

        /**
         * whether to allow counter rotation.
         */
        fun setAllowCounterRotation(allowCounterRotation: Boolean): Builder {
            options.allowCounterRotation = allowCounterRotation
            return this
        }

        /**
         * if to allow flipping horizontally or vertically during cropping.
         */
        fun setAllowFlipping(allowFlipping: Boolean): Builder {
            options.allowFlipping = allowFlipping
            return this
        }

        /**
         * Set fixed aspect ratio for crop area
         *
         * @param fixAspectRatio whether aspect ratio is fixed or not
         */
        fun setFixAspectRatio(fixAspectRatio: Boolean): Builder {
            // When true, the aspect ratio controls are hidden and select-all is removed.
            options.fixAspectRatio = fixAspectRatio
            return this
        }

        /**
         * Set fixed aspect ratio for crop area
         *
         * @param aspectRatioX Aspect ratio X
         * @param aspectRatioY Aspect ratio Y
         */
        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int): Builder {
            options.aspectRatioX = aspectRatioX
            options.aspectRatioY = aspectRatioY
            // Setting a ratio also fixes it, which hides the aspect ratio controls.
            options.fixAspectRatio = true
            return this
        }

        /**
         * the quality of the output image.
         */
        fun setOutputCompressQuality(outputCompressQuality: Int): Builder {
            options.outputCompressQuality = outputCompressQuality
            return this
        }

        /**
         * the size to resize the cropped image to, fitting inside the given bounds.
         */
        fun setRequestedSize(reqWidth: Int, reqHeight: Int): Builder {
            setRequestedSizeWithOptions(reqWidth, reqHeight, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
            return this
        }

        /** The same, with the given resize options. */
        fun setRequestedSize(reqWidth: Int, reqHeight: Int, options: CropImageView.RequestSizeOptions?): Builder =
            setRequestedSizeWithOptions(reqWidth, reqHeight, options)

        /**
         * the size to resize the cropped image to, with the given resize options.
         */
        fun setRequestedSizeWithOptions(
            reqWidth: Int,
            reqHeight: Int,
            options: CropImageView.RequestSizeOptions?
        ): Builder {
            this.options.outputRequestWidth = reqWidth
            this.options.outputRequestHeight = reqHeight
            // A null resize option throws NullPointerException.
            this.options.outputRequestSizeOptions = options!!
            return this
        }

        /**
         * the min size of the final cropped image
         */
        fun setMinCropResultSize(minCropResultWidth: Int, minCropResultHeight: Int): Builder {
            options.minCropResultWidth = minCropResultWidth
            options.minCropResultHeight = minCropResultHeight
            return this
        }

        /**
         * the max size of the final cropped image
         */
        fun setMaxCropResultSize(maxCropResultWidth: Int, maxCropResultHeight: Int): Builder {
            options.maxCropResultWidth = maxCropResultWidth
            options.maxCropResultHeight = maxCropResultHeight
            return this
        }

        /**
         * the thickness of the cropping window border.
         */
        fun setBorderLineThickness(borderLineThickness: Float): Builder {
            options.borderLineThickness = borderLineThickness
            return this
        }

        /**
         * Set the color for crop window border.
         */
        fun setBorderLineColor(borderLineColor: Int): Builder {
            options.borderLineColor = borderLineColor
            return this
        }

        /**
         * the thickness of the cropping window corner.
         */
        fun setBorderCornerThickness(borderCornerThickness: Float): Builder {
            options.borderCornerThickness = borderCornerThickness
            return this
        }

        /**
         * the offset of corner line from crop window border.
         */
        fun setBorderCornerOffset(borderCornerOffset: Float): Builder {
            options.borderCornerOffset = borderCornerOffset
            return this
        }

        /**
         * the length of the line of the cropping window corner
         */
        fun setBorderCornerLength(borderCornerLength: Float): Builder {
            options.borderCornerLength = borderCornerLength
            return this
        }

        /**
         * the color for the cropping window corner.
         */
        fun setBorderCornerColor(borderCornerColor: Int): Builder {
            options.borderCornerColor = borderCornerColor
            return this
        }

        /**
         * the thickness of the guidelines lines.
         */
        fun setGuidelinesThickness(guidelinesThickness: Float): Builder {
            options.guidelinesThickness = guidelinesThickness
            return this
        }

        /**
         * the color of the guidelines lines.
         */
        fun setGuidelinesColor(guidelinesColor: Int): Builder {
            options.guidelinesColor = guidelinesColor
            return this
        }

        /**
         * the color of the overlay background around the crop window.
         */
        fun setBackgroundColor(backgroundColor: Int): Builder {
            options.backgroundColor = backgroundColor
            return this
        }

        /**
         * the min size of the crop window.
         */
        fun setMinCropWindowSize(minCropWindowWidth: Int, minCropWindowHeight: Int): Builder {
            options.minCropWindowWidth = minCropWindowWidth
            options.minCropWindowHeight = minCropWindowHeight
            return this
        }

        /**
         * the output image format for cropped images.
         */
        fun setOutputCompressFormat(outputCompressFormat: Bitmap.CompressFormat?): Builder {
            // A null format throws NullPointerException.
            options.outputCompressFormat = outputCompressFormat!!
            return this
        }

        /**
         * the output uri to save the cropping result to.
         */
        fun setOutputUri(outputUri: Uri): Builder {
            options.customOutputUri = outputUri
            return this
        }

        /**
         * if to allow multi touch for zooming of the crop image.
         */
        fun setMultiTouchEnabled(multiTouchEnabled: Boolean): Builder {
            options.multiTouchEnabled = multiTouchEnabled
            return this
        }

        /**
         * The color used to tint the activity menu icons. Use 0 to keep their own colors.
         */
        fun setActivityMenuIconColor(activityMenuIconColor: Int): Builder {
            options.activityMenuIconColor = activityMenuIconColor
            return this
        }

        /**
         * if to return only the crop coordinates instead of saving an output image.
         */
        fun setNoOutputImage(noOutputImage: Boolean): Builder {
            // With this set, the requested output size becomes the display size and saving returns coordinates
            // without writing an image.
            options.noOutputImage = noOutputImage
            return this
        }

        /**
         * The rotation step used by the rotate menu items.
         */
        fun setRotationDegrees(rotationDegrees: Int): Builder {
            // Normalised like the initial rotation, e.g. -90 becomes 270.
            options.rotationDegrees = (rotationDegrees + 360) % 360
            return this
        }

        /**
         * The title of the activity.
         */
        fun setActivityTitle(activityTitle: CharSequence?): Builder {
            // A null title throws NullPointerException; an empty title falls back to the default
            // crop title.
            options.activityTitle = activityTitle!!
            return this
        }

        /**
         * the icon to use for the Crop menu item.
         */
        fun setActivityIcon(@DrawableRes drawableResource: Int): Builder {
            options.cropMenuCropButtonIcon = drawableResource
            return this
        }

        /**
         * the title for the Crop menu item.
         */
        fun setCropTitle(title: CharSequence?): Builder {
            options.cropMenuCropButtonTitle = title
            return this
        }

        fun setShowProgressBar(showProgressBar: Boolean): Builder {
            options.showProgressBar = showProgressBar
            return this
        }

        fun setShowIntermediateResult(showIntermediateResult: Boolean): Builder {
            this.showIntermediateResult = showIntermediateResult
            return this
        }

        /**
         * Create the intent for starting the given crop activity.
         *
         * @param context    context to create the intent for
         */
        inline fun <reified T : Activity> getIntent(context: Context): Intent =
            context.intentFor<T>(Pair("CROP_IMAGE_EXTRA_BUNDLE", toBundle()))

        /**
         * Create the intent for starting [CropImageActivity].
         *
         * @param context context to create the intent for
         */
        fun createIntentForActivity(context: Context): Intent = getIntent<CropImageActivity>(context)

        /** Pack the given Uri and CropImageOptions to a Bundle object for starting CropImageActivity
         */
        fun toBundle(): Bundle {
            return bundleOf(
                Pair("CROP_IMAGE_EXTRA_SOURCE", uri),
                Pair("CROP_IMAGE_EXTRA_OPTIONS", options)
            )
        }
    }

    companion object {
        /**
         * This returns null when data is null or holds no result.
         */
        fun getResult(data: Intent?): CropImage.ActivityResult? = data?.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT")

        fun getActivityResult(data: Intent?): CropImage.ActivityResult? = getResult(data)

        fun getCropResult(data: Intent?): CropImage.ActivityResult? = getResult(data)
    }

    /** The [Builder] under the name the sticker and video editors use. */
    class CropBuilder(uri: Uri) : Builder(uri)
}

/** The parsed picture of this SVG, or null when it cannot be parsed. */
internal fun Sharp.sharpPictureOrNull(): SharpPicture? = try {
    getSharpPicture()
} catch (e: Throwable) {
    if (e is CancellationException) throw e
    logThrowable(6, e)
    null
}
