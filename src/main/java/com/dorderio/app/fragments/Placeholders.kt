/*
 * Shows the format sections for the current app as one flat list, with each section row followed
 * by the formats that belong to it, and a header area and a settings button above the list. Items
 * come only from the injected FormatsRepository, and notifyLayoutDone refreshes from that cache
 * instead of fetching. Rows that have formats use the root layout and all others use the leaf
 * layout. Tapping a LayoutFormat row opens the generated templates screen for that format.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.SettingsScreens
import com.dorderio.businesscards.R
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.formatString
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.putArgument
import com.dorderio.core.util.toJson
import kotlin.LazyThreadSafetyMode
import kotlin.Pair

@dagger.hilt.android.AndroidEntryPoint
class Placeholders : HiltRecyclerFragment<FormatSection>() {
    override val screen = Screen.PLACEHOLDERS

    @javax.inject.Inject
    lateinit var formatsRepository: FormatsRepository

    /**
     * A section that does not match the current app is dropped together with all its formats, and
     * a format is kept only if belongsTo accepts its section. An empty repository gives an empty
     * list, never null.
     */
    override fun getItemsOrNull(): List<FormatSection> {
        val list = ArrayList<FormatSection>()
        formatsRepository.getSections().asSequence().filter(FormatSection::matchesCurrentApp).forEach { section ->
            list.add(section)
            section.getFormats().filterTo(list) { it.belongsTo(section) }
        }
        return list
    }

    val rlContent: View? by FragmentLazyView<View?>(this, R.id.rlContent, true)
    val bSettings: View by FragmentLazyView<View>(this, R.id.bSettings)

    /**
     * The list is refreshed from the cache rather than loaded.
     */
    override fun notifyLayoutDone() {
        refreshFromCache()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        rlContent?.layoutParams?.let {
            // The header area is one and a half tab-bar heights using integer division, for
            // example 45 px gives 67.
            it.height = dimenPx(R.dimen.tab_layout_height) * 3 / 2
        }

        bSettings.setOnClickListener {
            // While the setup incentive is current, the button launches it instead of the settings
            // screens; without a toolbar activity nothing happens.
            val incentive = Incentive.current()
            if (incentive == Incentive.SETUP) {
                incentive.launch(toolbarActivity ?: return@setOnClickListener)
            } else {
                toolbarActivity?.showScreens(SettingsScreens.list().toMutableList())
            }
        }

        reloadAndNotifyType(ITEM_VIEW_TYPE_ROOT)
        reloadAndNotifyType(ITEM_VIEW_TYPE_LEAF)
    }

    /**
     * Items with at least one format get the root type; every other item gets the leaf type.
     */
    override fun getItemViewType(position: Int) = items[position].let {
        if (it.getFormats().isEmpty()) {
            ITEM_VIEW_TYPE_LEAF
        } else {
            ITEM_VIEW_TYPE_ROOT
        }
    }

    override fun getLayoutResId(viewType: Int) = when (viewType) {
        ITEM_VIEW_TYPE_ROOT -> R.layout.item_format_root_placeholders
        else -> R.layout.item_format_leaf
    }

    override val layoutRes get() = R.layout.fragment_placeholders

    fun getHeaderView(): View? = rlContent

    override fun onItemClick(v: View, position: Int) {
        // Section rows do nothing on tap; only LayoutFormat items open a screen.
        val format = items[position] as? LayoutFormat ?: return

        toolbarActivity?.let { activity ->
            val fragment = Screen.GENERATED_TEMPLATES.create()
            // The format is passed as JSON under argLayoutFormat.
            fragment.putArgument(Pair("argLayoutFormat", format.toJson()))
            activity.replaceFragment(fragment, R.id.container, Transition.OPEN, true, true)
        }
    }

    override val isPro get() = false
    fun isStaticList() = true

    override fun createViewHolder(v: View, viewType: Int): BaseItemHolder = ViewHolder(v)

    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        var boundItem: FormatSection? = null

        private val tvName: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }

        override fun bind(position: Int, item: FormatSection) {
            boundItem = item

            // A format with no display name shows only its size label; otherwise the name and size
            // are combined through s1_s2_in_brackets.
            tvName.text = if (item !is LayoutFormat)
                item.displayName
            else
                if (item.displayName.isEmpty())
                    item.sizeLabel
                else
                    formatString(R.string.s1_s2_in_brackets, item.displayName, item.sizeLabel)
        }
    }

    companion object {
        const val ITEM_VIEW_TYPE_ROOT = 1
        const val ITEM_VIEW_TYPE_LEAF = 2
    }
}
