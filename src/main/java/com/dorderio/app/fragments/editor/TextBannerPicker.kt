/*
 * Builds a text picker list in which each StandardText entry comes first, followed by text banner
 * stickers fetched from the search API. Fetched JSON becomes sticker elements in parseElements,
 * setItems prepends the standard entries, and getItemViewType routes the leading positions to
 * StandardTextViewHolder. When AI text is available, a header row of view type -2 offers AI
 * generation. When opened to add own elements, or when either vector restriction is absent, the
 * list is emptied and finishing layout only stops the refresh indicator.
 */
package com.dorderio.app.fragments.editor

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Size
import com.dorderio.app.model.StandardText
import com.dorderio.app.utilities.AiConfig
import com.dorderio.app.utilities.aiTextAvailable
import com.dorderio.app.utilities.hasNamedAi
import com.dorderio.app.utilities.useButtonIcons
import com.dorderio.app.utilities.useCalmButtonStyle
import com.dorderio.app.utilities.test.textPicker
import com.dorderio.businesscards.R
import com.dorderio.core.base.colorOnAccent
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.applyText
import com.dorderio.core.util.optStringOrNull
import com.google.android.material.button.MaterialButton
import org.json.JSONArray
import org.json.JSONObject

class TextBannerPicker : ElementPicker() {
    override val screen: Screen
        get() = Screen.TEXT_BANNER_PICKER

    /**
     * Read once from argAddOwnElements in onCreate; when true it empties items, disables isPro and
     * switches to the static list layout.
     */
    private var addOwnElements = false

    override val hasCategories: Boolean
        get() = false

    override val headerCount: Int
        get() = if (aiTextAvailable()) 1 else 0

    /**
     * Entries without a url are dropped; the rest become stickers whose thumbnail is the url while
     * url holds the id, so {"id":"a1","url":"u"} gives thumbUrl "u" and url "a1". A missing id,
     * name, width or height makes getString or getInt throw, failing the whole parse.
     */
    override fun parseElements(jaData: JSONArray, joResult: JSONObject?, isDataWrapped: Boolean): List<EditorElement> {
        return (0 until jaData.length()).map { jaData.getJSONObject(it) }
            .filter { it.optStringOrNull("url") != null }
            .map { jo ->
                EditorElement(id = jo.getString("id"), type = ElementType.sticker).apply {
                    description = jo.getString("name")
                    size = Size(jo.getInt("width"), jo.getInt("height"))
                    thumbUrl = jo.getString("url")
                    url = id
                }
            }
    }

    override val emptyMessageRes get() =
        if (canPaginate) R.string.no_results else R.string.sign_in_to_gain_free_access_to_our_selection_of_customizable_text_banners

    override fun notifyLayoutDone() {
        // This condition matches items and is the negation of isPro's restriction checks; change
        // all three together or the list, spinner and pro gate disagree.
        if (addOwnElements || !hasRestriction("vector_add") || !hasRestriction("function_use_dorderio_vector"))
            setRefreshing(false)
        else
            super.notifyLayoutDone()
    }

    override val items
        get() = if (addOwnElements || !hasRestriction("vector_add") || !hasRestriction("function_use_dorderio_vector"))
            ArrayList()
        else
            super.items

    override fun createViewHolder(v: View, viewType: Int) = when (viewType) {
        standardTextViewType -> StandardTextViewHolder(v)
        -2 -> AiHeaderViewHolder(v) // header
        else -> super.createViewHolder(v, viewType)
    }

    /**
     * A null collection stays null, so the standard entries are only prepended when real items
     * arrive; 5 fetched items become 8 with StandardText first.
     */
    override fun setItems(items: Collection<Licenseable>?) {
        super.setItems(items?.let {
            StandardText.values().map {
                EditorElement(id = it.name, type = ElementType.text) as Licenseable
            } + items
        })
    }

    override fun getLayoutResId(viewType: Int) = when (viewType) {
        standardTextViewType -> R.layout.item_standard_text
        -2 -> R.layout.item_text_banner_picker_header
        else -> super.getLayoutResId(viewType)
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        textPicker.textBannerList.set(recyclerView)
    }

    inner class StandardTextViewHolder(v: View) : BaseItemHolder(v) {
        private val textView: TextView by lazy(LazyThreadSafetyMode.NONE) {
            itemView.findViewById<TextView>(R.id.tvText)
        }

        override fun bind(position: Int, item: Licenseable) {
            // Position is used directly as the StandardText index, which holds because
            // getItemViewType gives this holder only to positions below the StandardText count.
            val text = StandardText.values()[position]

            textView.applyText(text.label)
            textView.setTextSize(text.textSize)

            // The when is an expression covering every StandardText value, so adding a value fails
            // to compile until it gets its own test tag.
            when (text) {
                StandardText.HEADING -> textPicker.button.addHeading
                StandardText.SUBHEADING -> textPicker.button.addSubheading
                StandardText.BODY -> textPicker.button.addBodyText
            }.set(itemView)
        }
    }

    override fun fetchItems(refresh: Boolean) {
        // The where filter asks for active text stickers only; fetching starts before the base
        // class continues its own refresh handling.
        fetchElements(refresh, "api/search/stickers", "&where[active]=1&where[isText]=1")

        super.fetchItems(refresh)
    }

    override fun fetchInitialElements() {
        // No initial elements are loaded for text banners
    }

    override fun getItemViewType(position: Int) = when {
        position < StandardText.values().size -> standardTextViewType
        else -> super.getItemViewType(position)
    }

    /**
     * Pro only when not adding own elements, the base class agrees, and both vector restrictions
     * are present.
     */
    override val isPro: Boolean
        get() = !addOwnElements && super.isPro && hasRestriction("vector_add") && hasRestriction("function_use_dorderio_vector")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addOwnElements = arguments?.getBoolean("argAddOwnElements") == true
    }

    override fun onEventMainThread(event: BusEvent) {
        super.onEventMainThread(event)
        // Row 0 is the AI header, redrawn after unlocking so its content reflects the new state.
        if (event.command == "cmdNotifyProUnlocked" && aiTextAvailable())
            notifyItemChanged(0)
    }

    override val layoutRes: Int
        get() = if (addOwnElements) R.layout.fragment_static_list else super.layoutRes

    inner class AiHeaderViewHolder(v: View) : ItemHolder(v) {
        private val tryNowButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<MaterialButton>(R.id.bTryNow) }

        override fun bind(position: Int, item: Licenseable) = Unit

        init {
            tryNowButton.setOnClickListener {
                // The picker closes first and the AI request is posted delayed, letting the back
                // navigation finish before it is handled.
                pressBack()

                BusEvent("cmdAiTextRequested", "text tab").postDelayed()
            }

            if (hasNamedAi())
                v.findViewById<TextView>(R.id.tvTitle).text = getStringWithArgs(
                    R.string.generate_text_with_s_ai,
                    AiConfig.aiName
                )
        }

        override fun onAttached() {
            if (useCalmButtonStyle()) {
                tryNowButton.run {
                    // Resource 0 clears the icon when button icons are off; the tint is set only
                    // when the icon is shown.
                    setIconResource(if (useButtonIcons) {
                        iconTint = ColorStateList.valueOf(colorOnAccent())
                        R.drawable.editor_ai_write
                    } else {
                        0
                    })

                    // Strips a leading inverted exclamation and a trailing ASCII or fullwidth
                    // exclamation, so "¡Try now!" becomes "Try now".
                    text = "${
                        text.toString()
                            .removePrefix("\u00a1")
                            .removeSuffix("!")
                            .removeSuffix("！")
                    }"
                }
            }
        }
    }

    companion object {
        /**
         * Distinct from the header type -2 and from whatever the base class returns.
         */
        const val standardTextViewType = 10
    }
}
