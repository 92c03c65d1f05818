/*
 * Shows a bottom sheet with one row per page of the project, and each row shows the page label and
 * a thumbnail. Tapping a row sends that page's position to the caller and closes the sheet.
 */
package com.dorderio.app.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.stringIdExtra

/**
 * Lists the pages of the project in "argProject" and posts the picked one as "cmdPagesSelected": text is the "item"
 * argument the caller tagged the picker with, item the picked page index (in an IntArray).
 */
class ProjectPagesPicker : RecyclerDialogFragment<ProjectPage>() {

    override val name = "Project Pages Picker"

    override val type = DialogScreenFragment.Type.SHEET

    override val layout = R.layout.dialog_options

    /**
     * Parsed once, on first access. If the argument is missing or cannot be parsed, getItemsOrNull
     * returns null.
     */
    private val project: Project? by lazy(LazyThreadSafetyMode.NONE) { Project.fromJson(arguments?.getString("argProject")) }

    override fun getItemsOrNull(): List<ProjectPage>? = project?.pages

    override fun getLayoutResId(viewType: Int): Int = R.layout.item_option

    override fun onCreateViewHolder(v: View, viewType: Int): ItemViewHolder = ViewHolder(v)

    override fun onItemClick(v: View, position: Int) {
        // The row position is used as the page index, because the rows are project.pages in their
        // original order with none filtered out.
        BusEvent("cmdPagesSelected", stringIdExtra(), item = intArrayOf(position)).post()
        // The sheet closes right after the post, so each opening yields at most one pick.
        dismiss()
    }

    inner class ViewHolder(v: View) : ItemViewHolder(v) {
        private val thumbnailView: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivIcon) }
        private val numberView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTitle) }

        override fun bind(position: Int, item: ProjectPage) {
            // If the project could not be parsed, the row is left unbound.
            val project = project ?: return
            numberView.text = project.pageLabel(position, null)
            loadImage(item.thumbnailUrl("/344/", project), thumbnailView)
        }
    }
}
