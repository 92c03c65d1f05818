package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.logWarning
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BrandKitLogoOrIcon
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.FontSettings
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.StandardText
import com.dorderio.app.model.StickerElements
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.EditorFonts
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.gson
import com.dorderio.core.base.spToPixels
import com.dorderio.core.util.error
import com.dorderio.core.util.toJson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException

abstract class StickerViewEditorActivity : EditorActivity(), StickerView.StickerViewListener, StickerElements.StickerTarget {

    /**
     * Set when this activity receives its own licensing ping.
     */
    var isLoading: Boolean = false

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdElementSelected" -> {
                if (project == null)
                    createProject()

                val element = event.data as EditorElement

                when (element.type) {
                    ElementType.sticker -> {
                        val media = Media(Media.typeOnlineUrl)
                        media.copyLicenseDataFrom(element)
                        media.url = element.url
                        media.thumbUrl = element.thumbUrl
                        media.svgString = element.svgString
                        // A sticker element must carry a size; it is copied into a new Size.
                        media.size = element.size!!.let { Size(it.width, it.height) }

                        // An inline SVG string takes precedence over the URL. Clean icons skip the
                        // colour dialog.
                        if (media.svgString != null) {
                            addSvgMedia(media.svgString!!, media)
                        } else {
                            val url = element.url
                            if (url?.endsWith(".svg", true) == true || element.isVector) {
                                if (element.cleanIcon)
                                    addCleanSvg(media)
                                else
                                    showSvgColorDialog(media)
                            } else {
                                addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
                            }
                        }
                    }
                    ElementType.shape -> {
                        val media = Media(Media.typeAsset)
                        media.svgString = element.svgString
                        media.size = element.size!!.let { Size(it.width, it.height) }
                        addOrReplaceDrawableSticker(media, DrawableSticker.Type.SVG) { sticker ->
                            sticker.applyStyle(element)
                        }
                    }
                    ElementType.text -> {
                        // While an element is being edited, picked text replaces its content. The
                        // posted event has flag true, so the sticker is committed.
                        if (editingElement != null && element.text != null) {
                            editingText = element.text!!
                            BusEvent("cmdTextChanged", element.text, flag = true).postEvent()
                        } else {
                            // Enum valueOf throws if the element id is not a StandardText name.
                            val sizePx = spToPixels(StandardText.valueOf(element.id).textSize)
                            val fontFamily = EditorFonts.families.first()
                            // The first editor font family at weight 400, not italic; the !!
                            // throws if that variant is missing.
                            val fontSpec = FontSettings(fontFamily, fontFamily.variantName(400, false)!!)
                            val settings = TextSettings(fontSpec, sizePx)
                            val sticker = TextSticker(
                                settings,
                                element.text ?: getStringRes(R.string.double_tap_on_text_to_edit)
                            )

                            // The sticker is added only once its typeface has loaded, so it is
                            // first laid out with the right font.
                            Fonts.loadTypeface(this@StickerViewEditorActivity, fontSpec.fontFamily, fontSpec.displayName) { typeface ->
                                sticker.typeface = typeface
                                sticker.updateLayout()

                                stickerView.addSticker(sticker)
                            }
                        }
                    }
                    else -> {}
                }
            }

            "cmdOnLicensedPing" -> {
                // Only the activity whose hashCode was sent as the event count reacts; any other
                // open editor ignores the ping.
                if (event.count == hashCode()) {
                    isLoading = true
                    super.onEventMainThread(event)
                }
            }

            "cmdOnLicensed" -> {
                // Unchecked casts: data must be a list of Licenseable and extra a map from licence
                // id to its assets. getValue below throws if an item's licence id has no entry.
                val toApply = event.data as List<Licenseable>
                val assetsByLicense = event.extra as Map<String, Set<BrandKitElement>>

                toApply.forEach { item ->
                    val assetsPayloads = assetsByLicense.getValue(item.licenseId)
                    // A logo or icon is preferred over other assets in the set; null only when the
                    // set is empty, which is reported as an error.
                    val asset: BrandKitElement? =
                        assetsPayloads.firstOrNull { it is BrandKitLogoOrIcon } ?: assetsPayloads.firstOrNull()
                    if (asset == null) {
                        val ex = Exception("License ${item.purchaseJson} returned invalid assets: ${assetsPayloads.joinToString(", ")}")
                        ex.error()
                        handleError(ex)
                    } else {
                        // Every drawable sticker carrying this licence id is replaced with the
                        // licensed asset; text stickers are left alone.
                        stickerView.stickers.asSequence()
                            .filter { it.licenseId == item.licenseId }
                            .filterIsInstance<DrawableSticker>()
                            .forEach { sticker ->
                                val media = asset.toMedia()
                                // A logo or icon with fileType 1 becomes an ELEMENT; otherwise the
                                // replacement keeps the old sticker's type.
                                addOrReplaceDrawableSticker(
                                    media,
                                    if (asset is BrandKitLogoOrIcon && asset.fileType == 1) DrawableSticker.Type.ELEMENT else sticker.type,
                                    false,
                                    sticker,
                                    false
                                )
                            }
                    }
                }
            }

            "cmdTextSizeScaleChanged" -> {
                // Reselecting the current sticker refreshes the picker only while the text size
                // picker is the one shown.
                if (sizePicker?.tag == R.layout.editor_text_size_picker) {
                    stickerView.currentSticker?.let {
                        onStickerSelected(it)
                    }
                }
            }

            "cmdTextChanged" -> {
                (event.data as? TextSticker ?: stickerView.currentSticker as? TextSticker ?: return).let {
                    editingElement?.text = event.text

                    // Null text is shown as an empty string.
                    it.text = event.text ?: ""
                    it.updateLayout()

                    // Flag true commits the change; without it the sticker is only redrawn.
                    if (event.flag == true)
                        commitSticker(it)

                    stickerView.invalidate()
                }
            }

            "cmdTextSizeChanged" -> {
                (event.data as? TextSticker ?: stickerView.currentSticker as? TextSticker)?.let {
                    // The progress value is divided by the sticker's text scale, then multiplied
                    // by viewScale. For example, progress 24 with textScale 2 and viewScale 1.5
                    // gives a size of 18.
                    val newSizeScale = event.progress / it.textScale()

                    it.settings.size = viewScale * newSizeScale

                    editingElement?.let { element ->
                        element.textSettings?.size = it.settings.size
                    }

                    it.updateLayout()

                    if (event.flag == true)
                        commitSticker(it)

                    stickerView.invalidate()
                }
            }

            "cmdFontSelected" -> {
                // Font changes apply only in the editor context while an element is being edited.
                if (editingElement != null && event.data is FontSettings && (event.extra as? BrandKitContext)?.isEditor == true) {
                    (stickerView.currentSticker as? TextSticker ?: return).let {
                        val font = event.data as FontSettings

                        // The !! throws if the edited element has no text settings.
                        editingElement!!.textSettings!!.fontSpec = font

                        Fonts.loadTypeface(this@StickerViewEditorActivity, font.fontFamily, font.displayName) { typeface ->
                            it.typeface = typeface
                            it.updateLayout()
                            stickerView.invalidate()
                        }

                        // The base handler runs right away, before the typeface has loaded.
                        super.onEventMainThread(event)
                    }
                }
            }

            "cmdProceedUnlicensed" -> finish()

            "cmdMediaSelected" -> {
                when (event.pickingFlow) {
                    MediaPickingFlow.EDITOR_IMAGE, MediaPickingFlow.EDITOR_BACKGROUND -> {
                        if (project == null)
                            createProject()

                        showProgress(true)
                        // Serializing and reading back gives this handler its own Media instance
                        // rather than the one in the event.
                        val json = toJson(event.media!!)

                        val expectedType = object : TypeToken<Media>() {}.type
                        // Both failure paths log and yield null, so the !! after this block
                        // throws. CancellationException is rethrown so coroutine cancellation is
                        // not reported as a parse error.
                        val media = try {
                            gson.fromJson<Media>(json, expectedType)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (ex: Throwable) {
                            // On a duplicate-key error the JSON is parsed into a JsonObject,
                            // serialized again and read as Media a second time.
                            if (ex is JsonSyntaxException && ex.message?.contains("duplicate key") == true) {
                                logWarning("Duplicate JSON key, falling back to remove duplicates and retry", ex)

                                try {
                                    gson.fromJson(json, object : TypeToken<JsonObject>() {})?.let {
                                        gson.fromJson<Media>(toJson(it), expectedType)
                                    }
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (ex2: Throwable) {
                                    Exception("$expectedType cannot be deserialized from $json", ex2).error()
                                    null
                                }
                            } else {
                                Exception("$expectedType cannot be deserialized from $json", ex).error()
                                null
                            }
                        }!!

                        // SVGs are detected by confirmed extension first, then by URL suffix; both
                        // go through the colour dialog.
                        if (media.confirmedExtension == "svg") {
                            showSvgColorDialog(media)
                        } else {
                            if (media.url?.endsWith(".svg", true) == true) {
                                showSvgColorDialog(media)
                            } else {
                                addOrReplaceDrawableSticker(
                                    media,
                                    if (event.flag == true)
                                        DrawableSticker.Type.ELEMENT
                                    else
                                        DrawableSticker.Type.IMAGE
                                )
                            }
                        }
                    }

                    else -> {}
                }
            }

            "cmdBrandKitElementSelected" -> {
                val context = event.extra as? BrandKitContext
                if (context != null && context.isEditor) {
                    // The event is skipped when its count matches the active fragment's hashCode;
                    // with no active fragment it is always applied.
                    val allowReplace = activeFragment()?.let { event.count != it.hashCode() } ?: true
                    if (allowReplace) {
                        if (project == null)
                            createProject()

                        // Logos and icons with fileType 2 go through the SVG colour dialog; other
                        // types are added directly as ELEMENT stickers.
                        when (val asset = event.data) {
                            is BrandKitText -> {
                                // Brand kit text must have default content, or the !! throws.
                                val sticker = TextSticker(asset.settings, asset.defaultContent!!, asset.colorHex)
                                val font = sticker.settings.fontSpec
                                Fonts.loadTypeface(this@StickerViewEditorActivity, font.fontFamily, font.displayName) { typeface ->
                                    sticker.typeface = typeface
                                    sticker.updateLayout()

                                    stickerView.addSticker(sticker)
                                }
                            }

                            is BrandKitLogo -> asset.toMedia().let { media ->
                                if (asset.fileType == 2)
                                    showSvgColorDialog(media)
                                else
                                    addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
                            }

                            is BrandKitIcon -> asset.toMedia().let { media ->
                                if (asset.fileType == 2)
                                    showSvgColorDialog(media)
                                else
                                    addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
                            }

                            is BrandKitImage -> addOrReplaceDrawableSticker(asset.toMedia(), DrawableSticker.Type.IMAGE)

                            else -> {}
                        }
                    }
                }
            }

            else -> super.onEventMainThread(event)
        }
    }

    /**
     * Actions get the activity as a parameter instead of holding it, so undo and redo work on
     * whichever instance is passed.
     */
    interface StickerAction {
        fun undo(activity: StickerViewEditorActivity)
        fun redo(activity: StickerViewEditorActivity)
    }
}
