/*
 * Shows the options passed in its arguments as a list or grid, lets the user pick one and posts
 * the choice on the event bus. onCreate reads the content type from the index extra. It parses
 * "argOptions" as a JSON list of video sources, falling back to a string array under the same key.
 * onViewCreated2 leaves the screen when no options came through. For a video with no known size, a
 * click made while its thumbnail loads is stored in pendingPosition. The image load callback then
 * records the drawable's size on the element and completes the selection.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Size
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.gson
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.bind
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.error
import com.dorderio.core.util.indexExtra
import com.dorderio.core.util.roundCorners
import com.dorderio.core.util.toJson
import com.dorderio.core.util.withPlaceholder
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class RestrictedPicker : RecyclerScreenFragment<String>() {

    override val screen: Screen = Screen.RESTRICTED_PICKER
    /**
     * Stays text until onCreate sets it; span count, grid style, holder type and item layout all
     * branch on this value.
     */
    private var contentType = RestrictedContentType.text

    private var elements = emptyList<EditorElement.VideoSource>()
    /**
     * When parsed from JSON this matches elements by position; when read from the string array,
     * elements stays empty.
     */
    private var optionItems = emptyList<String>()

    /**
     * -1 means no click is waiting for a thumbnail to finish loading.
     */
    private var pendingPosition: Int = -1
    /**
     * Holds positions whose thumbnail load has started in bind and whose callback has not yet run.
     */
    private val loadingPositions: MutableSet<Int> = Collections.newSetFromMap(ConcurrentHashMap<Int, Boolean>())

    override val spanCount
        get() = when (contentType) {
            RestrictedContentType.text -> 1
            RestrictedContentType.logo, RestrictedContentType.icon -> {
                val tileDp = if (isTablet) 120 else 100
                // Divides screenSizeFull.x by the tile size, e.g. 1080 / 100 gives 10 columns; a
                // width below one tile gives 0, which is raised to 1.
                val span = screenSizeFull.x / tileDp
                if (span > 0) span else 1
            }
            else -> if (isLargeTablet) {
                if (isLandscape()) 9 else 6
            } else if (isTablet) {
                if (isLandscape()) 6 else 4
            } else
                if (isLandscape()) 3 else 2
        }

    override val isStaggeredGrid: Boolean
        get() = when (contentType) {
            RestrictedContentType.image, RestrictedContentType.video -> true
            else -> false
        }

    override fun notifyLayoutDone() {}

    override val layoutRes: Int
        get() = R.layout.fragment_static_list

    override fun createViewHolder(view: View, viewType: Int) =
        when (contentType) {
            RestrictedContentType.text -> TextOptionViewHolder(view)
            else -> ImageOptionViewHolder(view)
        }

    override fun getLayoutResId(viewType: Int) =
        when (contentType) {
            RestrictedContentType.text -> R.layout.item_text_option
            else -> R.layout.item_image_option
        }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        recyclerView.setPadding(4.dpToPixelsInt, 4.dpToPixelsInt, 4.dpToPixelsInt, 4.dpToPixelsInt)

        // With nothing to show, the screen closes itself after 100 ms.
        if (optionItems.isEmpty()) runDelayed(100L) { goBack() }
    }

    override fun getItemsOrNull(): List<String> = when (contentType) {
            // A JSON-object entry displays its thumb_src, e.g. {"thumb_src":"a.png"} shows a.png;
            // other strings are shown as they are.
            RestrictedContentType.logo, RestrictedContentType.icon ->
                optionItems.map { item ->
                    if (item.startsWith('{')) {
                        JSONObject(item).optString("thumb_src")
                    } else {
                        item
                    }
                }
            else -> optionItems
        }

    override val isPro: Boolean
        get() = false

    override fun onItemClick(v: View, position: Int) {
        val element = elements.getOrNull(position)

        // A video without a known size is selected once its thumbnail has finished loading
        if (contentType == RestrictedContentType.video && element != null && element.size == null && loadingPositions.contains(position)) {
            // The load callback in ImageOptionViewHolder finishes this selection when the
            // thumbnail's size is known or its load fails.
            pendingPosition = position
        } else {
            pendingPosition = -1
            selectOption(position, element)
        }
    }

    private fun selectOption(position: Int, element: EditorElement.VideoSource?) {
        // Closes the picker before posting, so the event reaches the editor after this screen is
        // gone.
        goBack()

        val url = items[position]
        val type = contentType
        // Only non-video entries stored as JSON objects can be vectors, read from their is_vector
        // flag.
        val isVector = type != RestrictedContentType.video && optionItems[position].let {
            it.startsWith('{') && JSONObject(it).optBoolean("is_vector")
        }

        BusEvent("cmdElementSelected", url, 0, null, type, element, null, null, null, isVector).postDelayed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra is an ordinal into RestrictedContentType; an out-of-range index throws here.
        contentType = RestrictedContentType.values()[indexExtra()]
        val args = ensureArguments()
        val typeToken = object : TypeToken<List<EditorElement.VideoSource>>() {}
        val argOptions = args.getString("argOptions")

        val options: List<EditorElement.VideoSource>? = argOptions?.let { json ->
            val type = typeToken.type
            try {
                gson.fromJson<List<EditorElement.VideoSource>>(json, type)
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not swallowed by the Throwable catch below.
                throw e
            } catch (t: Throwable) {
                // Only duplicate-key errors are retried. The JSON is read as an untyped tree,
                // written back out and parsed again as the typed list.
                if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                    ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", t)
                    try {
                        gson.fromJson<Any>(json, object : TypeToken<Any>() {}.type)?.let {
                            gson.fromJson<List<EditorElement.VideoSource>>(it.toJson(), type)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (retryError: Throwable) {
                        error(Exception("Extra $type cannot be deserialized from $json", retryError))
                        null
                    }
                } else {
                    // Any other failure is reported and leaves options null.
                    error(Exception("Extra $type cannot be deserialized from $json", t))
                    null
                }
            }
        }

        // Null options keep the current elements, which start empty. optionItems then uses each
        // element's thumbUrl, or the string array if the list is empty.
        elements = (options ?: elements).also { list ->
            optionItems = if (list.isNotEmpty()) list.map { it.thumbUrl } else ensureArguments().getStringArray("argOptions")?.toList() ?: emptyList()
            }
    }

    inner class ImageOptionViewHolder(v: View) : BaseItemHolder(v) {
        private val imageView: ImageView by bind(R.id.ivImage)

        override fun bind(position: Int, item: String) {
            whenLaidOut(position) {
            // Marked before loading starts, so a click during the load is deferred by onItemClick.
            loadingPositions.add(position)

            loadImage(item, imageView, modification = {
                it.placeholder(R.drawable.empty_cover).roundCorners(this, cornerRadius = 8.dpToPixelsInt)
            }) { _, success ->
                if (success) {
                    elements.getOrNull(position)?.let { element ->
                        val width = imageView.drawable.intrinsicWidth
                        val height = imageView.drawable.intrinsicHeight
                        if (element.size != null) {
                            element.size?.width = width.toFloat()
                            element.size?.height = height.toFloat()
                        } else {
                            element.size = Size(width, height)
                        }

                        // Completes a click that was deferred while this thumbnail loaded.
                        if (position == pendingPosition) {
                            selectOption(position, element)
                        }
                    }
                } else if (position == pendingPosition) {
                    // A failed load still completes a deferred click, leaving the element's size
                    // unset.
                    selectOption(position, elements.getOrNull(position))
                }

                // Cleared after both outcomes, so later clicks on this position select at once.
                loadingPositions.remove(position)
            }
            }
        }
    }

    inner class TextOptionViewHolder(v: View) : BaseItemHolder(v) {
        private val tvLabel: TextView by bind(R.id.tvLabel)

        override fun bind(position: Int, item: String) {
            tvLabel.text = item
        }
    }
}
