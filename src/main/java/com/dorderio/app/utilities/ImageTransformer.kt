package com.dorderio.app.utilities

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.view.TextureView
import kotlin.math.max

/**
 * Class for transforming an image given a range of properties.
 */
object ImageTransformer
{
    /**
     * Scaling and pivot computed for a crop.
     */
    data class CropTransformation(
        /**
         * Horizontal (x) scaling.
         */
        var scaleX: Float = 1f,
        /**
         * Vertical (y) scaling.
         */
        var scaleY: Float = 1f,
        /**
         * Horizontal (x) pivot of the scaling.
         */
        var pivotX: Float = 0f,
        /**
         * Vertical (y) pivot of the scaling.
         */
        var pivotY: Float = 0f
    )

    var inputWidth = 0f
    var outputWidth = 0f

    var inputHeight = 0f
    var outputHeight = 0f

    /**
     * If true, mirror the output horizontally.
     */
    var flipHorizontally = false
    /**
     * If true, mirror the output vertically.
     */
    var flipVertically = false

    /**
     * Positive value for clockwise rotation.
     */
    var rotation = 0f
        private set

    /**
     * Default matrix returned from [computeMatrix] when a matrix is not specified, so that rendering an image
     * involves no allocation.
     */
    var defaultMatrix = Matrix()
    /**
     * Default crop parameters returned from [computeCrop] when a [resultContainer] is not specified, so that
     * cropping an image involves no allocation.
     */
    var defaultCrop = CropTransformation()

    /**
     * A rectangle that specifies the `source` of the crop determined by [computeCrop]. Unlike [defaultCrop], this does
     * not define how the crop is scaled up for display, only which portion is to be sampled that _represents_ the crop
     * area.
     */
    var cropRect = RectF(0f, 0f, 0f, 0f)
    /**
     * Defaults to [cropRect]. Represents the size of [cropRect] after applying a [rotation].
     */
    var transformedRect = RectF(0f, 0f, 0f, 0f)

    /**
     * Adjusts the matrix to perform a crop transformation within the desired bounds.
     *
     * @param targetWidth The pixel width to use for the canvas when drawing with this matrix.
     * @param targetHeight The pixel height to use for the canvas when drawing with this matrix.
     * @param targetAlreadyInCorrectOrientation Whether [targetWidth] and [targetHeight] already describe the rotated
     *   orientation, in which case a rotation by 90 or 270 degrees is compensated by scaling.
     * @param matrix An object to hold the result of the crop transformation.
     * @return The [matrix] holding the result.
     */
    @Synchronized
    fun computeMatrix(targetWidth: Int, targetHeight: Int, targetAlreadyInCorrectOrientation: Boolean = false,
                      matrix: Matrix = defaultMatrix): Matrix {

        // Target size is converted once so the rotation centre and crop scaling share float
        // arithmetic; cx and cy are the canvas centre used as pivot for rotation and flips.
        val tw = targetWidth.toFloat()
        val th = targetHeight.toFloat()
        val cx = tw / 2f
        val cy = th / 2f

        // The matrix is reused (by default the shared defaultMatrix), so it must be cleared before
        // any transform is built on it.
        matrix.reset()

        transformedRect.set(cropRect)

        // Output size starts as the input size and is swapped below for 90 or 270 degrees, so
        // computeCrop sees dimensions in the rotated orientation.
        outputWidth = inputWidth
        outputHeight = inputHeight

        // With no source size set, the target size is used, so a 1920x1080 target with no source
        // behaves as an uncropped 1920x1080 source.
        if (outputWidth == 0f || outputHeight == 0f) {
            outputWidth = tw
            outputHeight = th
        }

        // An empty crop means the whole output area, so cropRect can stay empty for "no crop".
        if (transformedRect.width() == 0f || transformedRect.height() == 0f)
            transformedRect.set(0f, 0f, outputWidth, outputHeight)

        // The crop rect is rotated about the source centre in three steps: move the centre to the
        // origin, rotate, then move back by the possibly swapped half-sizes.
        if (rotation != 0f) {
            matrix.setTranslate(-outputWidth / 2f, -outputHeight / 2f)
            matrix.mapRect(transformedRect)

            matrix.reset()
            matrix.setRotate(rotation)
            matrix.mapRect(transformedRect)

            // Rotation is normalised to 0 until 360 by setRotation, so this is true only for 90
            // and 270; other angles keep the original width and height.
            if (rotation % 180f == 90f) {
                val tmp = outputWidth
                outputWidth = outputHeight
                outputHeight = tmp
            }

            matrix.reset()
            matrix.setTranslate(outputWidth / 2f, outputHeight / 2f)
            matrix.mapRect(transformedRect)

            matrix.reset()
            // The canvas rotation pivots on the target centre, unlike the rect mapping above,
            // which used the source centre.
            matrix.postRotate(rotation, cx, cy)

            // Example: a 400x300 target scales by 4/3 and 3/4, so a 90 degree turn fills the same
            // 400x300 box without changing the target dimensions.
            if (targetAlreadyInCorrectOrientation && rotation % 180f == 90f)
                matrix.postScale(tw / th, th / tw, cx, cy)
        }

        // The result goes to defaultCrop, which is read next, so this call must keep its default
        // resultContainer.
        computeCrop(targetWidth, targetHeight)

        // Flips are applied last, around the target centre, so they mirror the final on-screen
        // image and not the source before cropping.
        if (defaultCrop.scaleX != 1f || defaultCrop.scaleY != 1f)
            matrix.postScale(defaultCrop.scaleX, defaultCrop.scaleY, defaultCrop.pivotX, defaultCrop.pivotY)

        if (flipHorizontally)
            matrix.postScale(-1f, 1f, cx, cy)

        if (flipVertically)
            matrix.postScale(1f, -1f, cx, cy)

        return matrix
    }

    /**
     * Calculates the scaling and pivot for a crop result of the given dimensions.
     *
     * @param targetWidth The pixel width to use for calculating the transformations.
     * @param targetHeight The pixel height to use for calculating the transformations.
     * @param sourceWidth The pixel width of the source that is being transformed, which correlates to [cropRect] (and
     *   [cropArea]).
     * @param sourceHeight The pixel height of the source that is being transformed, which correlates to [cropRect] (and
     *   [cropArea]).
     * @param cropArea A rect correlating to part of a source, to be cropped.
     * @param resultContainer An object to hold the result of the crop transformation. By default, this internal object
     *   of constant reference helps avoid a new allocation.
     * @return Normally [resultContainer], or a new [CropTransformation] if none was given.
     */
    fun computeCrop(targetWidth: Int, targetHeight: Int, sourceWidth: Float = outputWidth, sourceHeight: Float = outputHeight,
                    cropArea: RectF = transformedRect, resultContainer: CropTransformation? = defaultCrop): CropTransformation {

        val tw = targetWidth.toFloat()
        val th = targetHeight.toFloat()

        // Crop values are scaled from source units to target units. Example: a 100 wide crop of a
        // 400 wide source drawn 800 wide gives cw = 200.
        val cw = cropArea.width() * tw / sourceWidth     // The width of the crop area within the drawn source
        val ch = cropArea.height() * th / sourceHeight   // The height of the crop area within the drawn source
        var cx = cropArea.centerX() * tw / sourceWidth   // The X center of the crop area within the drawn source
        var cy = cropArea.centerY() * th / sourceHeight  // The Y center of the crop area within the drawn source

        val sx: Float
        val sy: Float

        // Example: target 800x600 with a 200x150 crop gives sx = 4, sy = 4.
        if (tw >= cw && th > ch || tw > cw && th >= ch) {  // If the target is bigger than the crop and smaller in neither dimension...

            sx = tw / cw
            sy = th / ch

        } else if (tw < cw && th < ch) {                   // If the target is entirely smaller than the crop...

            // The ratios are swapped here on purpose; changing this path changes output whenever
            // the crop is larger in both dimensions.
            sx = ch / th
            sy = cw / tw

        } else {  // If the target is smaller than the crop in one dimension only, or equal to it...

            // Only one axis is scaled, so the crop keeps its aspect ratio relative to the other
            // axis.
            if (tw < cw) {
                sx = 1f
                sy = cw / tw / (ch / th)
            } else if (th < ch) {
                sx = ch / th / (cw / tw)
                sy = 1f
            } else {
                sx = 1f
                sy = 1f
            }

        }

        // If the crop width equals the target width, there is no horizontal offset to correct, and
        // this also avoids dividing by zero.
        if (tw != cw)
        // Move the X pivot so that scaling around it brings the crop area into place
            cx += (cx - cw / 2f) * cw / (tw - cw) - cw / 2f

        if (th != ch)
        // Ditto for the Y pivot.
            cy += (cy - ch / 2f) * ch / (th - ch) - ch / 2f

        // A null container always returns a new object; otherwise its fields are overwritten and
        // the same reference is returned.
        return if (resultContainer != null) {
            resultContainer.scaleX = sx
            resultContainer.scaleY = sy

            resultContainer.pivotX = cx
            resultContainer.pivotY = cy

            resultContainer
        } else CropTransformation(sx, sy, cx, cy)
    }

    /**
     * Defines bounds for the source data to recalculate the matrix.
     */
    fun setSourceAndCrop(width: Float, height: Float, cropLeft: Float = 0f, cropTop: Float = 0f, cropRight: Float = width, cropBottom: Float = height) = apply {
        // Any new source resets the flips and the rotation, so setFlip and setRotation must be
        // called after it.
        cropRect.set(cropLeft, cropTop, cropRight, cropBottom)
        // Negative sizes are clamped to 0, which makes computeMatrix fall back to the target size.
        inputWidth = max(0f, width)
        inputHeight = max(0f, height)
        flipHorizontally = false
        flipVertically = false
        setRotation(0f)
    }

    /**
     * Defines bounds for the source data to recalculate the matrix.
     */
    fun setSource(width: Float, height: Float, cropArea: RectF) = apply {
        setSourceAndCrop(width, height, cropArea.left, cropArea.top, cropArea.right, cropArea.bottom)
    }

    /**
     * Defines bounds for the source data to recalculate the matrix.
     */
    fun setSourceAndCrop(width: Int, height: Int, cropLeft: Int = 0, cropTop: Int = 0, cropRight: Int = width, cropBottom: Int = height) = apply {
        setSourceAndCrop(width.toFloat(), height.toFloat(), cropLeft.toFloat(), cropTop.toFloat(), cropRight.toFloat(), cropBottom.toFloat())
    }

    /**
     * Defines bounds for the source data to recalculate the matrix.
     */
    fun setSource(width: Int, height: Int, cropArea: Rect) = apply {
        setSourceAndCrop(width, height, cropArea.left, cropArea.top, cropArea.right, cropArea.bottom)
    }

    /**
     * Defines whether the source should be flipped horizontally (creating a mirror image) and/or vertically (creating
     * an upside down image).
     */
    fun setFlip(horizontally: Boolean, vertically: Boolean) = apply {
        flipHorizontally = horizontally
        flipVertically = vertically
    }

    /**
     * Defines the [degrees] of clockwise rotation.
     */
    fun setRotation(degrees: Float) = apply {
        rotation = degrees
        // Negative angles are brought up into range first, because Kotlin % keeps the sign.
        // Example: -90 becomes 270, and 450 becomes 90.
        while (rotation < 0f)
            rotation += 360f
        rotation %= 360f
    }

    /**
     * Defines the [degrees] of clockwise rotation.
     */
    fun setRotation(degrees: Int) = apply {
        setRotation(degrees.toFloat())
    }

    /**
     * Applies this transformation to the [textureView], which should be matching the aspect ratio of the image.
     */
    fun applyTo(textureView: TextureView) {
        // true is passed because the view already has the displayed size, so 90 or 270 degree
        // turns are compensated by scaling, not by swapping sizes.
        textureView.setTransform(computeMatrix(textureView.width, textureView.height, true))
    }
}
