package com.dorderio.app.fragments.create

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.network.EditorUploader
import com.dorderio.core.util.loadImage
import com.dorderio.core.util.loadInto
import com.dorderio.core.util.newIntent
import com.dorderio.businesscards.R
import com.dorderio.app.model.TemplateAssetType
import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.onTextChanged
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.util.hasActiveView
import com.squareup.picasso.RequestCreator
import java.net.HttpURLConnection
import java.util.Collections
import java.util.IdentityHashMap

/**
 * A page of the template automation: the placeholders of the host's page [page], the texts as fields the user fills,
 * the colours picked in the colour picker, the logos and images in the photo picker.
 */
open class TemplatePlaceholderFiller : ScreenFragment(), PlaceholdersPage {
    override val screen = Screen.TEMPLATE_PLACEHOLDER_FILLER

    override val layoutRes: Int get() = R.layout.fragment_template_placeholder_filler

    /** Image urls of placeholders that are still waiting to be loaded. */
    val placeholderUrls: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** The text fields of the page's text placeholders. */
    private val fields = LinkedHashMap<TemplatePlaceholder, EditText>()

    private val placeholders: List<TemplatePlaceholder>
        get() = (activity as? PlaceholdersHost)?.getPlaceholders(page).orEmpty()
            .filter { it.config.assetType != TemplateAssetType.SECTION }

    override fun onCreateView(savedInstanceState: Bundle?) {
        val list = view?.findViewById<LinearLayout>(R.id.llPlaceholders) ?: return
        fields.clear()
        labels.clear()
        for (placeholder in placeholders) {
            if (placeholder.config.assetType != TemplateAssetType.TEXT) {
                // A colour is picked in the colour picker, a logo or image in the photo picker
                val label = TextView(requireContext()).apply { text = placeholder.config.label }
                label.setOnClickListener {
                    picking = placeholder
                    if (placeholder.config.assetType == TemplateAssetType.COLOR)
                        startActivityForResult(newIntent<ColorPickerActivity>("argShowBrandKitAndAddToRecent" to true,
                            "item" to placeholder.value?.toIntOrNull(), "argAutomationFlow" to true) ?: return@setOnClickListener, 9103)
                    else
                        startActivity(newIntent<PhotoPickerActivity>("argMediaPickingFlow" to MediaPickingFlow.LIBRARY_LOGO.name,
                            "argAutomationFlow" to true, "item" to pickerKey) ?: return@setOnClickListener)
                }
                showPicked(label, placeholder)
                labels[placeholder] = label
                list.addView(label)
                continue
            }
            val field = EditText(requireContext())
            field.hint = placeholder.config.label
            field.setText(placeholder.value)
            field.onTextChanged { s, _, _, _ ->
                placeholder.value = s.toString()
                placeholder.isEdited = true
            }
            fields[placeholder] = field
            list.addView(field)
        }
    }

    /** The labels of the page's colour and picture placeholders, by the placeholder itself (a pick changes its value). */
    private val labels = IdentityHashMap<TemplatePlaceholder, TextView>()

    /** The placeholder whose colour or picture is being picked. */
    private var picking: TemplatePlaceholder? = null

    /** Names this page's picks and uploads among the app's events. */
    private val pickerKey: String get() = "${screen.name}_$page"

    /** A picked colour shows as a swatch beside its label, a picked logo or image as its picture (its thumbnail). */
    private fun showPicked(label: TextView, placeholder: TemplatePlaceholder) {
        if (placeholder.config.assetType != TemplateAssetType.COLOR) {
            loadImage(placeholder.extra ?: return).loadInto(this) { bitmap ->
                label.setCompoundDrawablesRelative(BitmapDrawable(resources, bitmap ?: return@loadInto).apply { setBounds(0, 0, label.lineHeight, label.lineHeight) }, null, null, null)
            }
            return
        }
        val color = placeholder.value?.toIntOrNull() ?: return
        label.setCompoundDrawablesRelative(ColorDrawable(color).apply { setBounds(0, 0, label.lineHeight, label.lineHeight) }, null, null, null)
    }

    /** Sets the pick on its placeholder and shows it beside its label. */
    private fun setPicked(value: String?, thumb: String? = null) {
        val placeholder = picking ?: return
        val label = labels[placeholder]
        placeholder.value = value
        placeholder.extra = thumb
        placeholder.isEdited = true
        label?.let { showPicked(it, placeholder) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9103 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("item"))
            setPicked(data.getIntExtra("item", 0).toString())
    }

    fun onEventMainThread(event: BusEvent) {
        if (event.text != pickerKey) return
        when (event.command) {
            // A photo from the device is uploaded first; a picture from elsewhere has its address already
            "cmdMediaSelected" -> event.media?.let { media ->
                if (media.isUploadable) EditorUploader(requireActivity(), listOf(media), EditorUploader.PhotoResizingLogic.Original,
                    null, event.pickingFlow, item = pickerKey).upload()
                else setPicked(media.url, media.thumbUrl)
            }
            "cmdPhotoUploaded" -> event.media?.let { setPicked(it.url, it.thumbUrl) }
        }
    }

    /** A text longer than its placeholder allows. */
    private fun TemplatePlaceholder.isInvalid(): Boolean =
        config.maxLength?.let { (value?.length ?: 0) > it } == true

    override fun validate() {
        for ((placeholder, field) in fields)
            field.error = if (placeholder.isInvalid()) getString(R.string.up_to_d_characters, placeholder.config.maxLength) else null
    }

    override fun hasInvalidPlaceholders(): Boolean = placeholders.any { it.isInvalid() }

    override fun hasUnfilledPlaceholders(): Boolean = placeholders.any { it.value.isNullOrEmpty() }

    open fun updateItem(position: Int) {

    }

    open class PlaceholderView(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Both lookups run once, on first access, and give null when the layout lacks the view.
         */
        open val tooltipIcon by lazy { itemView.findViewById<View>(R.id.tooltipIcon) }
        open val openTooltipButton by lazy { itemView.findViewById<View>(R.id.openTooltipButton) }
    }

    open class ShapePlaceholderView(itemView: View) : RecyclerView.ViewHolder(itemView)

    open class ColorPlaceholderView(itemView: View) : RecyclerView.ViewHolder(itemView)

    open class TextPlaceholderView(itemView: View) : RecyclerView.ViewHolder(itemView)

    open class ImagePlaceholderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Resolved on first access and then kept, so the view must exist in the layout by the time
         * it is read.
         */
        val imageView: ImageView by lazy(ViewFinder<ImageView>(this, R.id.image))

        companion object {
            /** Fits the image request into its view, cropping it to fill. */
            @JvmStatic
            fun loadFittedImage(recycler: Recycler<*>, request: RequestCreator): RequestCreator = request.fit().centerCrop()
        }
    }

    companion object {

        // Loads the image only while the holder still shows this position; a loaded uri is no longer pending
        fun loadIfCurrent(itemHolder: RecyclerItemHolder<TemplatePlaceholder>,
                          position: Int,
                          succeeded: Boolean,
                          uri: String,
                          holder: ImagePlaceholderViewHolder,
                          filler: TemplatePlaceholderFiller,
                          fitCenterCrop: (Recycler<TemplatePlaceholder>, RequestCreator) -> Unit) {
            // Loading is skipped when the holder has moved on to another position or the earlier
            // step failed, so a late result never lands in a reused row.
            if (position == itemHolder.position && succeeded)
                itemHolder.recycler?.loadImage(uri, holder.imageView, caller = itemHolder, modification = fitCenterCrop,
                    callback = { _, loaded ->
                        if (loaded) filler.placeholderUrls.remove(uri)
                    })
        }

        fun isPositionCurrent(itemHolder: RecyclerItemHolder<TemplatePlaceholder>, position: Int): Boolean {
            // A holder detached from its recycler, or a recycler with no fragment, is never
            // current.
            val fragment = itemHolder.recycler?.fragment ?: return false

            // A position only counts as current while the fragment still has an active view and
            // the holder has not been rebound to another row.
            return fragment.hasActiveView && position == itemHolder.position
        }

        fun RecyclerItemHolder<TemplatePlaceholder>.create(
            item: TemplatePlaceholder,
            filler: TemplatePlaceholderFiller,
            position: Int,
            connection: HttpURLConnection,
            integer: Int?
        ): Boolean {
            // Any response other than HTTP 200, or a missing code, clears the item and redraws its
            // row, so a failed placeholder is not left half shown.
            if (integer == null || integer != HttpURLConnection.HTTP_OK) {
                item.clear()
                filler.updateItem(position)
            }
            // Always false, whatever the response code.
            return false
        }
    }

    // Looks up a view that must exist in the holder's layout
    private class ViewFinder<T : View>(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> T {
        /**
         * Unlike the optional finders below, the result is typed as non-null, so an absent id is
         * not caught here.
         */
        override fun invoke(): T = holder.itemView.findViewById<T>(id)
    }

    // The optional finders yield null when the view is absent or of another type
    private class OptionalImageViewFinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> ImageView? {
        override fun invoke(): ImageView? = holder.itemView.findViewById<View>(id) as? ImageView
    }

    private class OptionalViewFinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View? {
        override fun invoke(): View? = holder.itemView.findViewById<View>(id)
    }

    private class OptionalTextViewFinder(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> TextView? {
        override fun invoke(): TextView? = holder.itemView.findViewById<View>(id) as? TextView
    }
}
