package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.loadPdfPage
import com.dorderio.app.utilities.projectFromArgs
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.symmetricDifference
import com.squareup.picasso.RequestCreator
import java.util.ArrayList

/**
 * The page strip of the export screen, shown for designs with more than one page: every page of the
 * design as a thumbnail, the selected ones marked. Tapping a page adds it to the selection or takes
 * it out, and tells the export screen with "cmdPagesSelected" (id: the screen's hash code, obj: the
 * selected zero-based pages, data: this fragment's hash code, so the screen passes it on to the
 * options but not back here). The screen sends every other change of the selection the same way,
 * with this fragment's hash code as id.
 *
 * Arguments: "argProject" (project JSON), "index" (the page to show first, -1 for none) and "item"
 * (the selected zero-based pages).
 */
class ExportOverview : RecyclerScreenFragment<ProjectPage>() {

    override val screen = Screen.EXPORT_OVERVIEW

    override fun getLayoutResId(viewType: Int) = R.layout.item_page_export

    override fun createViewHolder(v: View, viewType: Int) = PageViewHolder(v)

    override val isPro: Boolean get() = false

    lateinit var project: Project

    /** The selected zero-based pages, kept in step with the export screen's. */
    var selectedPages: MutableList<Int> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = ensureArguments()
        project = arguments.projectFromArgs() ?: Project()

        // A saved selection wins over the launch argument so a recreated strip keeps the user's choice.
        selectedPages = savedInstanceState?.getIntegerArrayList("item") ?: arguments.getIntegerArrayList("item") ?: ArrayList()

        // The strip starts at the page the export was opened for; a restore keeps its own scroll position.
        if (savedInstanceState == null)
            scrollPosition = arguments.getInt("index", -1)
    }

    override fun getItemsOrNull() = project.pages

    override fun clearCache() {
        updateLayoutManager()

        // The overview is a horizontal strip below the export options, set again after each
        // layout-manager rebuild.
        (layoutManager as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    override fun onItemClick(v: View, position: Int) {
        // Toggles the page: if it was not in the selection it gets added.
        if (!selectedPages.remove(position))
            selectedPages.add(position)

        notifyItemChanged(position)

        // The export screen takes the selection, and by data knows it came from here.
        activity?.let { exportScreen ->
            Event("cmdPagesSelected", id = exportScreen.hashCode(), obj = ArrayList(selectedPages), data = hashCode()).send()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntegerArrayList("item", ArrayList(selectedPages))
    }

    inner class PageViewHolder(v: View) : BaseItemHolder(v) {
        private val ivPage: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivPage) }
        private val ivSelected: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivSelected) }
        private val vSelectionBox: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.vSelectionBox) }

        override fun bind(position: Int, item: ProjectPage) {
            val selected = position in selectedPages
            ivSelected.visibility = if (selected) View.VISIBLE else View.GONE
            vSelectionBox.visibility = if (selected) View.VISIBLE else View.GONE

            whenLaidOut(position) {
                // The page is fitted into the height of the strip; a size that cannot be worked out
                // lets the view fill the strip and wrap along it.
                val margins = itemView.layoutParams as? ViewGroup.MarginLayoutParams
                val size = this@ExportOverview.fitSize(Size(item.width, item.height), verticalMargins = (margins?.topMargin ?: 0) + (margins?.bottomMargin ?: 0))
                ivPage.layoutParams.width = if (size.widthValue > 0f) size.widthValue.toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
                ivPage.layoutParams.height = if (size.heightValue > 0f) size.heightValue.toInt() else ViewGroup.LayoutParams.MATCH_PARENT
                ivPage.requestLayout()

                val fit = { creator: RequestCreator ->
                    if (size.widthValue > 0f && size.heightValue > 0f)
                        creator.resizeTo(size.widthValue, size.heightValue).centerInside()
                }

                if (project.isPdf) {
                    activity?.loadPdfPage(project, position, ivPage, renderSize = RenderSize.SMALL, scope = lifecycleScope,
                        isStillBound = { position == bindingPosition }) { creator, _ -> fit(creator) }
                } else {
                    loadImage(item.thumbnailUrl("/344/", project), ivPage, tag = ivPage, modification = { creator -> fit(creator) })
                }
            }
        }
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPagesSelected" -> {
                if (event.id != hashCode())
                    return

                @Suppress("UNCHECKED_CAST")
                val newSelection = ArrayList(event.obj as List<Int>)

                // Only pages whose selection state changed need rebinding.
                val changed = newSelection.symmetricDifference(selectedPages)
                selectedPages = newSelection
                changed.forEach { notifyItemChanged(it) }
            }
            "cmdUpdateProject" -> {
                val project = event.project

                if (project == this.project) {
                    this.project = project!!

                    // Stored back into the arguments so a recreated strip shows the updated project.
                    arguments?.putString("argProject", project.toJson())
                    refresh()
                }
            }
            else -> {}
        }
    }
}
