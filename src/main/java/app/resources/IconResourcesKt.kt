/*
 * Exposes each drawable as a public extension property on Res.drawable, imported here under the
 * alias ImageKeys, and each property's getter returns a member of DrawableRegistry. Next to each
 * getter sits an internal build function that constructs the DrawableResource from an id string
 * and a set of ResourceItem entries, each entry pairing qualifiers with a file path under the
 * generated resources folder. Most icons have one unqualified XML file, while the color wheel and
 * the two background gradients carry four density-tagged raster files plus an untagged one. The
 * file-level opt-in lets these functions call the library's internal resource constructors without
 * annotating each one.
 */
@file:OptIn(InternalResourceApi::class)

package app.resources

import app.resources.Res.drawable as ImageKeys
import org.jetbrains.compose.resources.DensityQualifier
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

// Each drawable is read through a cache object that builds it once with the matching build function.

public val ImageKeys.icAdd: DrawableResource
    get() {
        // The getter only forwards to DrawableRegistry, so every read of this key returns the same
        // DrawableResource instance built once by buildIcAdd.
        return DrawableRegistry.resD
    }

/**
 * Builds the resource from a single item with an empty qualifier set, so every screen gets the
 * same vector file, ic_add.xml, whatever its density.
 */
internal fun buildIcAdd(): DrawableResource {
        // The id is the prefix drawable: followed by the file's base name, and every ResourceItem
        // in this file passes -1 for its last two arguments, so a new entry should follow the same
        // form.
        return DrawableResource(
            "drawable:ic_add",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_add.xml", -1, -1)
            )
        )
    }

/**
 * Forwards to DrawableRegistry, so repeated reads share one instance instead of calling buildIcAi each
 * time.
 */
public val ImageKeys.icAi: DrawableResource
    get() {
        // The getters read registry members in file order, from resD for icAdd through resU for
        // watermark; only the two gradient keys at the end break the run, using resB and resC.
        return DrawableRegistry.resE
    }

/**
 * Same single-item shape as buildIcAdd, pointing at ic_ai.xml.
 */
internal fun buildIcAi(): DrawableResource {
        return DrawableResource(
            "drawable:ic_ai",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_ai.xml", -1, -1)
            )
        )
    }

/**
 * Cached like the other keys; adding a key here also needs a matching DrawableRegistry member.
 */
public val ImageKeys.icBlink: DrawableResource
    get() {
        // Reads resF, the next member after the resE used by icAi.
        return DrawableRegistry.resF
    }

/**
 * One untagged XML item, so no density or other qualifier is involved in choosing the file.
 */
internal fun buildIcBlink(): DrawableResource {
        return DrawableResource(
            "drawable:ic_blink",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_blink.xml", -1, -1)
            )
        )
    }

/**
 * Cached through DrawableRegistry; buildIcClose is meant to run only from that cache.
 */
public val ImageKeys.icClose: DrawableResource
    get() {
        // Reads resG.
        return DrawableRegistry.resG
    }

/**
 * Same single-item shape as the other XML icons, with the id and the file name sharing the base
 * name ic_close.
 */
internal fun buildIcClose(): DrawableResource {
        return DrawableResource(
            "drawable:ic_close",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_close.xml", -1, -1)
            )
        )
    }

/**
 * Unlike the XML icons above, this key reads a raster resource that has several density variants;
 * see buildIcColorWheel48dp.
 */
public val ImageKeys.icColorWheel48dp: DrawableResource
    get() {
        // Reads resH.
        return DrawableRegistry.resH
    }

/**
 * Builds five items under one id: four PNG files, each tagged with one DensityQualifier and stored
 * in the matching drawable-hdpi through drawable-xxxhdpi folder, plus an untagged copy in plain
 * drawable. Because the untagged item has no density requirement, it remains a candidate when none
 * of the tagged items is chosen.
 */
internal fun buildIcColorWheel48dp(): DrawableResource {
        // For an XHDPI screen, the item tagged XHDPI with path
        // drawable-xhdpi/ic_color_wheel_48dp.png matches the density exactly. The folder name and
        // the qualifier must agree for each entry when densities are added or removed.
        return DrawableResource(
            "drawable:ic_color_wheel_48dp",
            setOf(
                ResourceItem(setOf(DensityQualifier.HDPI), "composeResources/dorderio.multiplatform.generated.resources/drawable-hdpi/ic_color_wheel_48dp.png", -1, -1),
                ResourceItem(setOf(DensityQualifier.XHDPI), "composeResources/dorderio.multiplatform.generated.resources/drawable-xhdpi/ic_color_wheel_48dp.png", -1, -1),
                ResourceItem(setOf(DensityQualifier.XXHDPI), "composeResources/dorderio.multiplatform.generated.resources/drawable-xxhdpi/ic_color_wheel_48dp.png", -1, -1),
                ResourceItem(setOf(DensityQualifier.XXXHDPI), "composeResources/dorderio.multiplatform.generated.resources/drawable-xxxhdpi/ic_color_wheel_48dp.png", -1, -1),
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_color_wheel_48dp.png", -1, -1)
            )
        )
    }

/**
 * Reads the shared instance from DrawableRegistry.
 */
public val ImageKeys.icCrownCircle: DrawableResource
    get() {
        return DrawableRegistry.resI
    }

/**
 * One untagged XML item, ic_crown_circle.xml.
 */
internal fun buildIcCrownCircle(): DrawableResource {
        return DrawableResource(
            "drawable:ic_crown_circle",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_crown_circle.xml", -1, -1)
            )
        )
    }

/**
 * Reads the shared instance from DrawableRegistry.
 */
public val ImageKeys.icDiamondCircle: DrawableResource
    get() {
        return DrawableRegistry.resJ
    }

/**
 * One untagged XML item, ic_diamond_circle.xml.
 */
internal fun buildIcDiamondCircle(): DrawableResource {
        return DrawableResource(
            "drawable:ic_diamond_circle",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_diamond_circle.xml", -1, -1)
            )
        )
    }

/**
 * Reads the shared instance from DrawableRegistry.
 */
public val ImageKeys.icFlagTriangular: DrawableResource
    get() {
        return DrawableRegistry.resK
    }

/**
 * One untagged XML item, ic_flag_triangular.xml.
 */
internal fun buildIcFlagTriangular(): DrawableResource {
        return DrawableResource(
            "drawable:ic_flag_triangular",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_flag_triangular.xml", -1, -1)
            )
        )
    }

/**
 * Reads the shared instance from DrawableRegistry.
 */
public val ImageKeys.icKeyboardArrowDown: DrawableResource
    get() {
        return DrawableRegistry.resL
    }

/**
 * One untagged XML item; the down, end and start arrows each get their own id and file.
 */
internal fun buildIcKeyboardArrowDown(): DrawableResource {
        return DrawableResource(
            "drawable:ic_keyboard_arrow_down",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_keyboard_arrow_down.xml", -1, -1)
            )
        )
    }

/**
 * Reads resM, the member between the resL of the down arrow and the resN of the start arrow.
 */
public val ImageKeys.icKeyboardArrowEnd: DrawableResource
    get() {
        return DrawableRegistry.resM
    }

/**
 * The end and start arrows are separate files with separate ids; no code here mirrors one to
 * produce the other.
 */
internal fun buildIcKeyboardArrowEnd(): DrawableResource {
        return DrawableResource(
            "drawable:ic_keyboard_arrow_end",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_keyboard_arrow_end.xml", -1, -1)
            )
        )
    }

/**
 * Reads the shared instance from DrawableRegistry.
 */
public val ImageKeys.icKeyboardArrowStart: DrawableResource
    get() {
        return DrawableRegistry.resN
    }

/**
 * One untagged XML item, ic_keyboard_arrow_start.xml.
 */
internal fun buildIcKeyboardArrowStart(): DrawableResource {
        return DrawableResource(
            "drawable:ic_keyboard_arrow_start",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_keyboard_arrow_start.xml", -1, -1)
            )
        )
    }

/**
 * Reads the shared instance from DrawableRegistry.
 */
public val ImageKeys.icMagicWand: DrawableResource
    get() {
        return DrawableRegistry.resO
    }

/**
 * One untagged XML item, ic_magic_wand.xml.
 */
internal fun buildIcMagicWand(): DrawableResource {
        return DrawableResource(
            "drawable:ic_magic_wand",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_magic_wand.xml", -1, -1)
            )
        )
    }

/**
 * Reads the shared instance from DrawableRegistry.
 */
public val ImageKeys.icMoreVert: DrawableResource
    get() {
        return DrawableRegistry.resP
    }

/**
 * One untagged XML item, ic_more_vert.xml.
 */
internal fun buildIcMoreVert(): DrawableResource {
        return DrawableResource(
            "drawable:ic_more_vert",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_more_vert.xml", -1, -1)
            )
        )
    }

/**
 * Reads the shared instance from DrawableRegistry.
 */
public val ImageKeys.icRegenerate: DrawableResource
    get() {
        return DrawableRegistry.resQ
    }

/**
 * One untagged XML item, ic_regenerate.xml.
 */
internal fun buildIcRegenerate(): DrawableResource {
        return DrawableResource(
            "drawable:ic_regenerate",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_regenerate.xml", -1, -1)
            )
        )
    }

/**
 * Reads the shared instance from DrawableRegistry.
 */
public val ImageKeys.icRemoveBackground: DrawableResource
    get() {
        return DrawableRegistry.resR
    }

/**
 * One untagged XML item, ic_remove_background.xml.
 */
internal fun buildIcRemoveBackground(): DrawableResource {
        return DrawableResource(
            "drawable:ic_remove_background",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_remove_background.xml", -1, -1)
            )
        )
    }

/**
 * Reads the shared instance from DrawableRegistry.
 */
public val ImageKeys.icSparkSmall: DrawableResource
    get() {
        return DrawableRegistry.resS
    }

/**
 * One untagged XML item, ic_spark_small.xml.
 */
internal fun buildIcSparkSmall(): DrawableResource {
        return DrawableResource(
            "drawable:ic_spark_small",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_spark_small.xml", -1, -1)
            )
        )
    }

/**
 * Reads the shared instance from DrawableRegistry.
 */
public val ImageKeys.icStylePlaceholder: DrawableResource
    get() {
        return DrawableRegistry.resT
    }

/**
 * One untagged XML item, ic_style_placeholder.xml.
 */
internal fun buildIcStylePlaceholder(): DrawableResource {
        return DrawableResource(
            "drawable:ic_style_placeholder",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ic_style_placeholder.xml", -1, -1)
            )
        )
    }

/**
 * Reads resU, the last member of the resD to resU run used by the XML icons.
 */
public val ImageKeys.watermark: DrawableResource
    get() {
        return DrawableRegistry.resU
    }

/**
 * Has the same single-item layout as the ic_ icons, but its id and file name drop the ic_ prefix
 * and use watermark.
 */
internal fun buildWatermark(): DrawableResource {
        return DrawableResource(
            "drawable:watermark",
            setOf(
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/watermark.xml", -1, -1)
            )
        )
    }

/**
 * Reads resB, which comes before every member used above even though this key is declared near the
 * end of the file.
 */
public val ImageKeys.aiBackgroundGradient: DrawableResource
    get() {
        return DrawableRegistry.resB
    }

/**
 * Uses the same five-item density layout as the color wheel, with JPG files instead of PNG: four
 * tagged variants plus an untagged fallback in plain drawable.
 */
internal fun buildAiBackgroundGradient(): DrawableResource {
        return DrawableResource(
            "drawable:ai_background_gradient",
            setOf(
                ResourceItem(setOf(DensityQualifier.HDPI), "composeResources/dorderio.multiplatform.generated.resources/drawable-hdpi/ai_background_gradient.jpg", -1, -1),
                ResourceItem(setOf(DensityQualifier.XHDPI), "composeResources/dorderio.multiplatform.generated.resources/drawable-xhdpi/ai_background_gradient.jpg", -1, -1),
                ResourceItem(setOf(DensityQualifier.XXHDPI), "composeResources/dorderio.multiplatform.generated.resources/drawable-xxhdpi/ai_background_gradient.jpg", -1, -1),
                ResourceItem(setOf(DensityQualifier.XXXHDPI), "composeResources/dorderio.multiplatform.generated.resources/drawable-xxxhdpi/ai_background_gradient.jpg", -1, -1),
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ai_background_gradient.jpg", -1, -1)
            )
        )
    }

/**
 * Reads resC, between the resB of the light gradient and the resD of icAdd.
 */
public val ImageKeys.aiBackgroundGradientDark: DrawableResource
    get() {
        return DrawableRegistry.resC
    }

/**
 * The dark gradient is a separate id with its own set of files, and no theme qualifier is
 * attached, so choosing between this resource and aiBackgroundGradient is left to the code that
 * reads them.
 */
internal fun buildAiBackgroundGradientDark(): DrawableResource {
        // Same folder-to-qualifier pairing as the light gradient. Each path differs only by the
        // _dark suffix on the file name, so the two sets should gain or lose densities together.
        return DrawableResource(
            "drawable:ai_background_gradient_dark",
            setOf(
                ResourceItem(setOf(DensityQualifier.HDPI), "composeResources/dorderio.multiplatform.generated.resources/drawable-hdpi/ai_background_gradient_dark.jpg", -1, -1),
                ResourceItem(setOf(DensityQualifier.XHDPI), "composeResources/dorderio.multiplatform.generated.resources/drawable-xhdpi/ai_background_gradient_dark.jpg", -1, -1),
                ResourceItem(setOf(DensityQualifier.XXHDPI), "composeResources/dorderio.multiplatform.generated.resources/drawable-xxhdpi/ai_background_gradient_dark.jpg", -1, -1),
                ResourceItem(setOf(DensityQualifier.XXXHDPI), "composeResources/dorderio.multiplatform.generated.resources/drawable-xxxhdpi/ai_background_gradient_dark.jpg", -1, -1),
                ResourceItem(emptySet(), "composeResources/dorderio.multiplatform.generated.resources/drawable/ai_background_gradient_dark.jpg", -1, -1)
            )
        )
    }
