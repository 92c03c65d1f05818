package com.dorderio.app.fragments.editor

import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.LayerType
import com.dorderio.app.model.ThumbState
import com.dorderio.app.utilities.test.layers as layersKeys
import com.dorderio.businesscards.R
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.loadFile
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.noCache
import com.dorderio.core.util.picasso
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File

/**
 * One tab of the layers panel ([SimpleEditor]): the elements of the page being edited that are of
 * the tab's [LayerType], with their thumbnails. The elements come from the editor through
 * cmdShowLayers; a row click selects its element, the check box adds it to or removes it from the
 * selection.
 */
class Layers : RecyclerScreenFragment<EditorElement>() {

    companion object {
        /** The label a row shows for [element]: its text, or else the name of its type. */
        @JvmStatic
        fun getElementLabel(element: EditorElement): String =
            element.text?.trim()?.takeIf { it.isNotEmpty() } ?: element.type.name
    }

    override val screen = Screen.LAYERS

    /** The tab this list is, from the index its pager gives it. */
    val layerType: LayerType
        get() = LayerType.values()[arguments?.getInt("index") ?: 0]

    private val editor: SimpleEditor?
        get() = parentFragment as? SimpleEditor

    /** Every layer of the page, as last shown; cmdFoundLayerMatch indexes into it. */
    private var allElements: List<EditorElement> = emptyList()

    private var selection: List<EditorElement> = emptyList()

    override fun getLayoutResId(viewType: Int) = R.layout.item_layer

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(this, v)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // The layers are asked for through the panel, which passes the request on to the editor
        BusEvent("cmdRequestLayers", count = hashCode()).postDelayed()
    }

    override fun refreshFromNetwork() {
        BusEvent("cmdRequestLayers", count = hashCode()).postDelayed()
    }

    override fun onItemClick(v: View, position: Int) {
        select(listOf(items[position]))
    }

    /** Makes [elements] the selection of the editor. */
    fun select(elements: List<EditorElement>) {
        selection = elements
        notifyItemsChanged()
        BusEvent(
            "cmdSelectElements", count = hashCode(), data = elements, extra = editor?.elementsById, flag = true
        ).postDelayed()
    }

    private fun isSelected(item: EditorElement) = selection.any { it.id == item.id }

    @Suppress("UNCHECKED_CAST")
    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdShowLayers" -> {
                allElements = event.data as List<EditorElement>
                selection = (event.extra as? List<EditorElement>) ?: emptyList()
                val types = layerType.elementTypes()
                setItems(allElements.filter { types.contains(it.type) })
                setRefreshing(false)
            }
            "cmdSelectElements", "cmdEditorElementsSelected" -> {
                if (event.count != hashCode()) {
                    selection = (event.data as? List<EditorElement>) ?: emptyList()
                    notifyItemsChanged()
                }
            }
            "cmdAddLayers" -> (event.extra as? List<EditorElement>)?.let {
                selection = it
                notifyItemsChanged()
            }
            "cmdShowThumbnail" -> {
                val index = items.indexOfFirst { it.id == event.text }
                if (index > -1) {
                    (event.data as? String)?.let { items[index].thumbUrl = it }
                    updateItem(index)
                }
            }
            "cmdReloadLayer" -> {
                val index = items.indexOfFirst { it.id == event.text }
                // The panel clears the element's thumbnail in the background first
                if (index > -1)
                    runDelayed(100L) { if (index < items.size) updateItem(index) }
            }
            "cmdFoundLayerMatch" -> {
                val index = allElements.getOrNull(event.count)?.let { items.indexOf(it) } ?: -1
                if (index > -1)
                    recyclerView.scrollToPosition(getViewPosition(index))
            }
        }
    }

    /** Asks the editor, through the panel, to render the thumbnail of [item]. */
    fun requestThumbnail(item: EditorElement) {
        BusEvent("cmdRequestThumbnail", item.id, hashCode()).postDelayed()
    }

    /**
     * The flips, rotation and opacity [item] is shown with on the page, taking its groups into
     * account.
     */
    fun elementState(item: EditorElement): ThumbState {
        var state = item.baseThumbState
        var parent = item.parent ?: editor?.elementsById?.get(item.parentId)
        while (parent != null && parent !== item) {
            state = ThumbState(
                state.flippedHorizontally != parent.flippedHorizontally,
                state.flippedVertically != parent.flippedVertically,
                state.rotation + parent.rotation,
                state.opacity * parent.opacity
            )
            parent = parent.parent ?: editor?.elementsById?.get(parent.parentId)
        }
        return state
    }

    /** The alpha of a thumbnail loaded from a URL, which shows the element fully opaque. */
    fun thumbnailAlpha(item: EditorElement): Float = elementState(item).opacity

    fun cancelPicassoRequest(view: ImageView) = picasso.cancelRequest(view)

    /**
     * Loads the thumbnail at [url] into [target]; [transform] sizes the request. A failed load is
     * retried once without the cache: [onError] is told whether that retry is still to come.
     */
    fun loadThumbnail(
        url: String,
        target: ImageView,
        scope: CoroutineScope,
        transform: (Recycler<*>, RequestCreator) -> Unit,
        onError: (Exception?, Boolean) -> Unit,
        retried: Boolean = false
    ) {
        val request = loadPath(url).let { if (retried) it.noCache() else it }
        transform(this, request)
        request.into(target, object : Callback {
            override fun onSuccess() = Unit

            override fun onError(e: Exception?) {
                val retry = !retried && scope.isActive
                onError(e, retry)
                if (retry)
                    scope.launch {
                        delay(1000L)
                        loadThumbnail(url, target, scope, transform, onError, true)
                    }
            }
        })
    }

    /** A row of the list. */
    class ViewHolder(val layers: Layers, itemView: View) : RecyclerItemHolder<EditorElement>(layers, itemView) {
        val contentView: View = itemView.findViewById(R.id.rlContent)
        val thumbnailView: ImageView = itemView.findViewById(R.id.ivThumbnail)
        val labelView: TextView = itemView.findViewById(R.id.tvLabel)
        val textView: TextView = itemView.findViewById(R.id.tvText)
        val checkBox: CheckBox = itemView.findViewById(R.id.cbSelect)

        /** The layout parameters of the thumbnail's frame within the row. */
        val v: RelativeLayout.LayoutParams
            get() = contentView.layoutParams as RelativeLayout.LayoutParams

        val thumbView: ImageView
            get() = thumbnailView

        val boundPosition: Int
            get() = bindingPosition

        val thumbnailSize: Float
            get() = contentView.layoutParams.width.toFloat()

        init {
            layersKeys.cell.checkBox.select.set(checkBox)
            layersKeys.cell.textField.text.set(textView)

            checkBox.setOnClickListener {
                val position = itemPosition ?: return@setOnClickListener
                val item = this.layers.items[position]
                val selection = this.layers.selection.filter { it.id != item.id }
                this.layers.select(if (checkBox.isChecked) selection + item else selection)
            }
        }

        override fun bind(position: Int, item: EditorElement) {
            // Undo what a background row may have changed on this recycled view
            v.removeRule(RelativeLayout.ALIGN_BOTTOM)
            thumbnailView.background = null
            labelView.visibility = View.GONE
            bindTexts(item)

            if (item.thumbUrl == "failed")
                setThumbFailed(position, item)
            else
                layers.lifecycleScope.launch {
                    with(BindImageTask(position, this@ViewHolder, item, item.layerUrl, layers)) {
                        bindImage()
                    }
                }
        }

        private fun bindTexts(item: EditorElement) {
            textView.text = getElementLabel(item)
            checkBox.isChecked = layers.isSelected(item)
        }

        /** Shows the text and selection of [item] without a thumbnail, and asks for one. */
        fun bindElement(position: Int, item: EditorElement) {
            bindTexts(item)

            if (item.thumbUrl != "failed")
                layers.requestThumbnail(item)
        }

        /** An image without a thumbnail shows the image placeholder. */
        fun bindImageElement(position: Int, item: EditorElement) {
            layers.cancelPicassoRequest(thumbnailView)
            thumbnailView.alpha = 1f
            thumbnailView.setImageResource(R.drawable.image_placeholder)
        }

        /** Shows the thumbnail saved in [thumbFile]. */
        fun bindFileThumbnail(position: Int, item: EditorElement, thumbFile: File) {
            thumbnailView.alpha = item.thumbState.alpha(layers.elementState(item))
            loadFile(thumbFile).noCache().into(thumbnailView)
            bindTexts(item)
        }

        /** Shows the thumbnail just made from the editor's data and saved in [thumbFile]. */
        fun showThumb(position: Int, item: EditorElement, thumbFile: File) = bindFileThumbnail(position, item, thumbFile)

        fun reloadItem(position: Int, item: EditorElement) = layers.updateItem(position)

        /** The thumbnail could not be made: the row shows the element's text only. */
        fun setThumbFailed(position: Int, item: EditorElement) {
            layers.cancelPicassoRequest(thumbnailView)
            thumbnailView.alpha = 1f
            thumbnailView.setImageDrawable(null)
            bindTexts(item)
        }
    }
}

/** Where the thumbnail of [item] is saved, and whether it is there. */
internal fun loadThumbnailFile(item: EditorElement) = item.thumbFile.run { this to exists() }

/**
 * The alpha to show a thumbnail rendered in this state with, for an element now shown in
 * [elementState].
 */
internal fun ThumbState.alpha(elementState: ThumbState) = toNewOpacity(elementState.opacity)

/**
 * Crops a thumbnail of the whole image to the element's crop area, or null when the element is not
 * cropped. The crop area is in the element's own size.
 */
internal fun EditorElement.cropTransformation(): Transformation? {
    val crop = cropArea ?: return null
    val size = size ?: return null
    if (size.width <= 0 || size.height <= 0) return null

    return object : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            val sx = source.width / size.width.toFloat()
            val sy = source.height / size.height.toFloat()
            val r = RectF(crop.left * sx, crop.top * sy, crop.right * sx, crop.bottom * sy)
            val left = r.left.toInt().coerceIn(0, source.width - 1)
            val top = r.top.toInt().coerceIn(0, source.height - 1)
            val width = r.width().toInt().coerceIn(1, source.width - left)
            val height = r.height().toInt().coerceIn(1, source.height - top)
            if (left == 0 && top == 0 && width == source.width && height == source.height)
                return source
            val result = Bitmap.createBitmap(source, left, top, width, height)
            source.recycle()
            return result
        }

        override fun key() = "crop($id,$crop,$size)"
    }
}
