/*
 * Shows a project's pages in a horizontal list so the user can choose which pages to export, while
 * an overview fragment and an options fragment, hosted in their own containers, handle the rest of
 * the export. The selection is a list of page positions held here and kept in step with both
 * fragments through "cmdPagesSelected" events, each addressed by the receiver's hashCode. onCreate
 * decides the restrictions and the first selection, refreshFromNetwork loads missing formats,
 * sizes and template permissions one step per pass until isPro turns false, and setItems then
 * creates any missing fragments. Each thumbnail tries a chain of sources: the cached URL, a
 * cache-skipping URL, the editor's preview URL, and finally a server preview request whose answer
 * arrives as an event that rebinds the row. An action that arrives while the activity is paused is
 * stored in pendingAction and run on the next onResume.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.ProjectPage as Page
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.updateProjectInCaches
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.Repository
import com.dorderio.app.network.cacheUrlAlias
import com.dorderio.app.utilities.awaitAppReady
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.fitPageSize
import com.dorderio.app.utilities.handleSideMenuEvent
import com.dorderio.app.utilities.isInternalUser
import com.dorderio.app.utilities.isPrintEnabled
import com.dorderio.app.utilities.jsonObject
import com.dorderio.app.utilities.loadPdfPage
import com.dorderio.app.utilities.parseProject
import com.dorderio.app.utilities.pdfEditingEnabled
import com.dorderio.app.utilities.ensurePdfToolsLoaded
import com.dorderio.app.utilities.hasProPlan
import com.dorderio.app.utilities.preventsScreenshots
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.app.utilities.sizedPlaceholder
import com.dorderio.app.utilities.test.export
import com.dorderio.app.utilities.toBody
import com.dorderio.businesscards.R
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.applyTopInsets
import com.dorderio.core.base.backgroundColor
import com.dorderio.core.base.defaultTextColor
import com.dorderio.core.base.dp
import com.dorderio.core.base.dpFloat
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.isRtl
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.activity
import com.dorderio.core.base.recycler.loadHolderImage
import com.dorderio.core.base.recycler.loadImage
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.toolbarElevation
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.args
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.checkInternet
import com.dorderio.core.util.log
import com.dorderio.core.util.resizeFor
import com.dorderio.core.util.safeLaunch
import com.dorderio.core.util.setActivityKey
import com.dorderio.core.util.setImeDoneAction
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setPaddingHorizontal
import com.dorderio.core.util.setPaddingLeft
import com.dorderio.core.util.setPaddingRight
import com.dorderio.core.util.setPaddingTop
import com.dorderio.core.util.setTextColorCompat
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.setTooltipRes
import com.dorderio.core.util.symmetricDifference
import com.dorderio.core.util.textString
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.withPlaceholder
import com.google.android.material.appbar.AppBarLayout
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

@AndroidEntryPoint
class ExportActivity : Hilt_ExportActivity() {

    /**
     * Shown only for template projects; when it loses focus, a changed name is sent to the server
     * as a rename.
     */
    private val etProjectName: EditText by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etProjectName) }

    /**
     * Declared nullable and always used through ?.; only its bottom margin is adjusted, and only
     * on the pro-plan layout.
     */
    private val llContent: View? by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llContent) }
    /**
     * Hosts the overview fragment; setItems shows it into this id, and it is hidden for
     * single-page projects.
     */
    val overviewContainer: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.overviewContainer) }
    val optionsContainer: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.optionsContainer) }

    /**
     * Each fragment is either found by tag after recreation or created in setItems; its hashCode
     * is the event id used to address it.
     */
    var overviewFragment: ScreenFragment? = null
    var optionsFragment: ScreenFragment? = null

    /**
     * Set only in onCreateOptionsMenu, so it stays null when menuId is 0, which happens for
     * projects with one page or none.
     */
    var selectAllCheckBox: CheckBox? = null

    @Inject
    lateinit var formatsRepo: FormatsRepository

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var sizeRepository: SizeRepository

    /**
     * Replaced whole by the cmdGotOpenedPdf and cmdUpdateProject events; set first in onCreate,
     * before super.onCreate, so menuId and the other overrides can read it.
     */
    lateinit var project: Project

    /**
     * Null means the template permissions still have to be loaded; refreshFromNetwork fetches them
     * when the project has a template and this is null.
     */
    var restrictions: JSONObject? = null

    /**
     * Holds one deferred "cmdExecuteAction" forward; onResume runs it once and onPause drops it.
     */
    var pendingAction: (() -> Unit)? = null

    /**
     * Read from the intent as an enum ordinal; when the extra is absent, SHARE is kept.
     */
    var exportFlow: ExportFlow = ExportFlow.SHARE
    /**
     * Positions in project.pages, kept in the order they were toggled rather than sorted;
     * replaced, not edited, by events and by select-all.
     */
    var selectedPages: MutableList<Int> = ArrayList()

    /** Ids of pages whose on-the-fly preview could not be generated. */
    val selectedPagesSet: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    /**
     * Selection is expressed through the full-span hook, and bind calls this same method to decide
     * whether a row shows its selection marks.
     */
    override fun isFullSpan(position: Int): Boolean = selectedPages.contains(position)

    override val drawsBehindToolbar: Boolean
        get() = super.drawsBehindToolbar || hasProPlan

    override val layoutId: Int
        get() = R.layout.activity_export

    /**
     * A menuId of 0 means no menu, so projects with a single page get no select-all checkbox.
     */
    override val menuId: Int
        get() = if (project.pages.size > 1) R.menu.checkbox else 0

    override fun doInitialRefresh(): Boolean = true

    override val toastAnchor: View
        get() = coordinatorLayout ?: mainLayout

    override fun EditText.clearFocusOnTouchOutside(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Falls back to an empty Project so the lateinit field is always set; the check at the end
        // of onCreate then finishes the activity because the id is empty.
        project = intent.parseProject() ?: Project()

        with (intent) {
            exportFlow = ExportFlow.values()[getIntExtra("argExportFlow", exportFlow.ordinal)]
        }

        // Saved state wins over the intent, which wins over the default. The default is null for
        // template projects, so permissions get fetched, and an empty object otherwise, which
        // counts as nothing to load.
        restrictions =
            when {
                savedInstanceState?.containsKey("argRestrictions") == true ->
                    JSONObject(savedInstanceState.getString("argRestrictions")!!)
                intent.hasExtra("argRestrictions") ->
                    JSONObject(intent.getStringExtra("argRestrictions")!!)
                else ->
                    if (project.hasTemplate) null else JSONObject()
            }

        // Set before super.onCreate builds the content, so the window never appears without the
        // secure flag.
        if (preventsScreenshots() && !isInternalUser()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        super.onCreate(savedInstanceState)

        // The first matching rule picks the selection. A single page always selects position 0,
        // even over saved state; after that come saved state, the intent, initialIndex, and "all
        // pages" for download, print and editable PDFs. Otherwise nothing is selected.
        when {
            project.pages.size == 1 ->
                selectedPages.add(0)
            savedInstanceState?.containsKey("item") == true ->
                selectedPages = savedInstanceState.getIntegerArrayList("item")!!
            intent.hasExtra("item") ->
                selectedPages = intent.getIntegerArrayListExtra("item")!!
            initialIndex > -1 -> {
                selectedPages.add(initialIndex)
                // The scroll to the initial page is requested only on a fresh start, not when the
                // activity is restored.
                if (savedInstanceState == null)
                    pendingScrollPosition = initialIndex
            }
            exportFlow == ExportFlow.DOWNLOAD || exportFlow == ExportFlow.PRINT ->
                selectedPages.addAll(project.pages.indices)
            project.isPdf && pdfEditingEnabled() -> {
                ensurePdfToolsLoaded()
                selectedPages.addAll(project.pages.indices)
            }
        }

        log("Export onCreate")

        // Template projects get no title here; their name is edited in etProjectName instead.
        setTitle(if (project.isTemplate) null else project.title)

        // && binds tighter than ||, so the activity closes when the encoded id is empty, or when
        // the current user owns the project and it has no pages.
        if (project.encodedId.isEmpty() || project.isOwnedByCurrentUser && project.pages.isEmpty())
            finish()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // An editable PDF that is not open is requested over the event bus; the answer comes back
        // as cmdGotOpenedPdf carrying this hashCode as its id.
        if (project.isPdf && pdfEditingEnabled()) {
            val pdf = project.pdf
            if (pdf == null || pdf.isClosed())
                Event("cmdRequestOpenedPdf", id = hashCode(), project = project).send()
        }

        super.onCreateView(savedInstanceState)

        export.largePageList.set(recyclerView)
        export.textField.projectName.set(etProjectName)

        // Emptied each time the view is created, so pages that failed before get another preview
        // attempt.
        selectedPagesSet.clear()

        // Integer division: a recycler width of 1080 px gives 54 px of padding on each side.
        val pad = recyclerSize.x / 20

        recyclerView.setPaddingTop(recyclerView.paddingTop * 2)
        recyclerView.setPaddingHorizontal(pad)
        // Only the start-side inset is applied, on the right in RTL and on the left otherwise,
        // with pad added to it, e.g. an inset of 48 plus a pad of 54 gives 102.
        recyclerView.setOnApplyWindowInsets { insets ->
            if (isRtl())
                setPaddingRight(insets.systemWindowInsetRight + pad)
            else
                setPaddingLeft(insets.systemWindowInsetLeft + pad)
        }

        // The pro-plan layout draws behind the toolbar, so the toolbar itself takes the top inset.
        if (hasProPlan) {
            toolbarLayout?.applyTopInsets(true)

            // A negative margin equal to both insets lets the content run under the system bars,
            // e.g. insets of 24 and 48 give a margin of -72.
            llContent?.setOnApplyWindowInsets { insets ->
                (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                    -insets.systemWindowInsetTop - insets.systemWindowInsetBottom
            }

            // The height is captured once, outside the listener, so repeated inset passes do not
            // stack: 200 plus an inset of 48 always gives 248.
            val height = overviewContainer.layoutParams.height
            overviewContainer.setOnApplyWindowInsets { insets ->
                layoutParams.height = insets.systemWindowInsetBottom + height
                setPaddingBottom(insets.systemWindowInsetBottom)
            }
        } else {
            // Without the pro plan, only the end-side inset is padded on the options container:
            // the left inset in RTL, the right inset otherwise.
            optionsContainer.setOnApplyWindowInsets { insets ->
                if (isRtl())
                    setPaddingLeft(insets.systemWindowInsetLeft)
                else
                    setPaddingRight(insets.systemWindowInsetRight)
            }
        }

        if (project.pages.size == 1)
            overviewContainer.visibility = View.GONE

        when {
            !project.isTemplate -> {
                etProjectName.visibility = View.GONE
            }
            else -> {
                etProjectName.setText(project.title)
                etProjectName.setImeDoneAction()
                // The rename is sent only on focus loss and only when the text differs from the
                // current title.
                etProjectName.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (!hasFocus) {
                        etProjectName.textString().let { pageName ->
                            if (pageName != project.title) {
                                showProgress()
                                val body = jsonObject().put("name", pageName)
                                // Sent as a PATCH to the design resource of the current company
                                // with a body of only the new name.
                                val url = String.format("brand/companies/%1\$s/designs/%2\$s", companyId(), project.encodedId)
                                FirestarterK(url, body.toBody(), method = MethodType.PATCH) { response ->
                                    hideProgress()
                                    // The title changes only on success, so after a failure the
                                    // text still differs and the next focus loss sends the rename
                                    // again.
                                    if (response.result != null)
                                        project.title = pageName
                                    else
                                        showErrorToast()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only when the menu has the checkbox item; passing true forces the listener to be
     * attached even when the checked state already matches.
     */
    override fun onCreateOptionsMenu(menu: Menu) = super.onCreateOptionsMenu(menu).also {
        (menu.findItem(R.id.checkbox)?.actionView as? CheckBox)?.let { box ->
            export.checkBox.selectAll.set(box)
            selectAllCheckBox = box
            box.setPaddingHorizontal(dp(8))
            box.setTooltipRes(android.R.string.selectAll)

            updateSelectAllCheckBox(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Whatever screen was started with request code 9001 ends this activity too, passing its
        // result code on.
        if (requestCode == 9001) {
            setResult(resultCode)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved state takes priority over intent extras in onCreate, so the current selection and
        // the loaded restrictions survive recreation.
        outState.putIntegerArrayList("item", ArrayList(selectedPages))
        restrictions?.let { outState.putString("argRestrictions", it.toString()) }
    }

    override fun onPause() {
        // Anything stored before the pause is dropped; only actions that arrive while the activity
        // is not resumed are kept for the next resume.
        pendingAction = null
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Cleared before running, so the action runs only once even if it sets off another pause
        // and resume.
        pendingAction?.let { action ->
            pendingAction = null
            action()
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)
        if (!hasProPlan)
            // Below the threshold, e.g. an offset of -10, the fragment view gets the toolbar
            // elevation; between -4 and 0 it gets none.
            fragmentViewOrNull?.elevation = if (verticalOffset < ELEVATION_OFFSET_THRESHOLD) toolbarElevation() else 0f
    }

    override fun onItemClick(v: View, position: Int) {
        // The only page of a single-page project cannot be deselected.
        if (project.pages.size == 1 && selectedPages.size == 1)
            return

        // Works as a toggle: remove(element) returns false when the position was absent, and then
        // it is added.
        if (!selectedPages.remove(position))
            selectedPages.add(position)

        notifyItemChanged(position)
        notifyPagesSelected()
        updateSelectAllCheckBox()
    }

    override fun getItemsOrNull(): List<Page> = project.pages

    /** The list is the project's pages: they show as the project holds them now, with the options beside them. */
    override fun refreshAdapter() = setItems()

    /**
     * Fragments restored after recreation are first looked up by tag; nothing is created when
     * options exist and overview exists or is not needed because there is one page or none.
     */
    override fun setItems(items: Collection<Page>?) {
        super.setItems(items)

        if (overviewFragment == null && project.pages.size > 1)
            overviewFragment = supportFragmentManager.findFragmentByTag(Screen.EXPORT_OVERVIEW.name) as? ScreenFragment
        if (optionsFragment == null) {
            optionsFragment = supportFragmentManager.findFragmentByTag(Screen.EXPORT_OPTIONS.name) as? ScreenFragment
        }

        if (overviewFragment != null || project.pages.size <= 1) {
            if (optionsFragment != null)
                return
        }

        lifecycleScope.safeLaunch {
            // A snapshot copy, so the fragments' arguments do not share the live selection list.
            val selectedPages = ArrayList(selectedPages)

            if (overviewFragment == null && project.pages.size > 1) {
                val fragment = Screen.EXPORT_OVERVIEW.create()
                fragment.withArgs("argProject" to project.toJson(), "index" to initialIndex)
                overviewFragment = fragment
                // Both fragments get the selection as it stood when the coroutine started; later
                // changes reach them through cmdPagesSelected events.
                overviewFragment!!.args.putIntegerArrayList("item", selectedPages)
                showFragment(overviewFragment!!, R.id.overviewContainer)
            }
            if (optionsFragment == null) {
                val fragment = Screen.EXPORT_OPTIONS.create()
                fragment.withArgs("argProject" to project.toJson(), "argExportFlow" to exportFlow.ordinal)
                fragment.setActivityKey(activityKey)
                optionsFragment = fragment
                if (restrictions != null)
                    optionsFragment!!.args.putString("argRestrictions", restrictions.toString())
                optionsFragment!!.args.putIntegerArrayList("item", selectedPages)

                // A PDF project's options need the PDF tools, so they are loaded before the
                // options fragment is shown.
                if (project.isPdf)
                    ensurePdfToolsLoaded()

                showFragment(optionsFragment!!, R.id.optionsContainer)
            }
        }
    }

    override fun getLayoutResId(vt: Int) = R.layout.item_page_export

    override fun clearCache() {
        // Disables the extra view cache before the base clearing, then forces the list back to
        // horizontal.
        recyclerView.setItemViewCacheSize(0)
        super.clearCache()
        (layoutManager as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    /**
     * Placeholder pages get view type -3; getLayoutResId ignores the type, so both types use the
     * same row layout.
     */
    override fun getItemViewType(position: Int) = if (project.isPlaceholderPage(position)) -3 else 0

    /**
     * True unless everything needed to export is in place: current formats, the named formats when
     * printing is enabled, formats available to the user, sizes and size groups, loaded
     * restrictions for template projects, and a complete project with pages. refreshFromNetwork
     * and cmdUpdateProject treat true as "another loading step is needed".
     */
    override val isPro: Boolean
        get() {
            if (formatsRepo.hasCurrentFormats() && (!isPrintEnabled() || formatsRepo.hasDorderioFormats()) && formatsRepo.isAvailableForUser()
                && sizeRepository.sizes.isNotEmpty() && sizeRepository.sizeGroups.isNotEmpty()
            ) {
                if (!project.hasTemplate || restrictions != null) {
                    if (!project.isPartial && project.pages.isNotEmpty())
                        return false
                }
            }
            return true
        }

    override fun createViewHolder(v: View, viewType: Int): RecyclerActivity<Page>.RecyclerItemHolder = ViewHolder(v)

    inner class ViewHolder(v: View) : RecyclerItemHolder(v) {
        private val ivPage: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivPage) }
        private val tvStatus: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvStatus) }
        private val tvPageFormat: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvPageFormat) }
        val ivSelected: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivSelected) }
        val vSelectionBox: View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.vSelectionBox) }

        override fun bind(position: Int, item: Page) {
            val path = item.thumbnailUrl("/877/", project)
            // A single-page project never shows selection marks, even though its page is always
            // selected.
            val selected = project.pages.size > 1 && isFullSpan(position)
            ivSelected.visibility = if (selected) View.VISIBLE else View.GONE
            vSelectionBox.visibility = if (selected) View.VISIBLE else View.GONE

            // The status text is hidden on every bind; only the thumbnail fallback chain shows it.
            tvStatus.visibility = View.INVISIBLE
            tvPageFormat.text = item.formatDescription(project)

            // Loading waits for layout, because the image size depends on the measured height of
            // tvPageFormat.
            ivPage.onLaidOutInRecycler {
                loadPreviewOnLayout(position, item, path, this)
            }
        }

        fun onItemSwiped(position: Int, item: Page) {
            // Preview requests number pages from 1, so position 0 is page 1; the path segment
            // matches the one used when requesting.
            project.cancelPreviewRequest(position + 1, item, "/877/")
        }

        private fun loadPreviewOnLayout(position: Int, item: Page, path: String, iv: ImageView) {
            // The holder may have been rebound to another position before layout finished, and
            // then this stale load is skipped.
            if (bindingPosition != position)
                return

            // A page of 0.9 zoom is fitted around the format label; a non-positive result width or
            // height falls back to -1, MATCH_PARENT.
            val orientation = this@ExportActivity.fitPageSize(
                Size(item.width, item.height),
                zoom = PREVIEW_ZOOM,
                page = dp(10),
                thumbnailSize = tvPageFormat.height
            )

            iv.layoutParams.width = if (orientation.width > 0f) orientation.width.toInt() else -1
            iv.layoutParams.height = if (orientation.height > 0f) orientation.height.toInt() else -1
            iv.requestLayout()

            // Applied to every image request: temporary projects are kept out of both the network
            // and memory caches, the image is resized to leave room for the label, and pages that
            // failed to render get a placeholder.
            val modification: Recycler<*>.(RequestCreator) -> Unit = { creator ->
                if (project.isTemporary)
                    creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                creator.resizeFor(
                    this,
                    horizontalPadding = dp(10),
                    verticalPadding = tvPageFormat.height + dpFloat(10).toInt()
                )
                // Pages that failed to render get a sized placeholder instead of an empty frame
                if (selectedPagesSet.contains(item.id))
                    creator.withPlaceholder(sizedPlaceholder(backgroundColor(this@ExportActivity), orientation))
            }

            // PDF pages are drawn locally, and the isStillBound check keeps a finished render from
            // landing in a holder that has moved on.
            if (project.isPdf) {
                this@ExportActivity.loadPdfPage(project, position, iv, isStillBound = { position == bindingPosition }) { creator, _ ->
                    owner?.let { modification(it, creator) }
                }
            } else {
                // If the first load fails, the fallback is a cache-skipping URL, used only when it
                // differs from the first path; when it succeeds, the first path is stored as an
                // alias of it.
                loadImage(path, iv, tag = iv, modification = modification) { loaded ->
                    val fallback = if (!loaded) item.thumbnailUrl("/877/", skipCache = true).takeIf { it != path } else null
                    if (!loaded && bindingPosition == position) {
                        loadImage(fallback, this, tag = this, modification = modification) { fallbackLoaded ->
                            if (fallbackLoaded && fallback != null) {
                                cacheUrlAlias(owner?.activity, path, fallback)
                            } else {
                                val activity = owner as? ExportActivity
                                // A page already marked as failed, or a holder that was rebound,
                                // gets no status text and no new preview request.
                                if (activity != null && !activity.selectedPagesSet.contains(item.id) && bindingPosition == position) {
                                    owner?.activity.checkInternet { online ->
                                        val current = owner?.activity
                                        if (current != null && position == bindingPosition) {
                                            val previewUrl =
                                                if (position == current.intent.getIntExtra("argEditorCurrentPage", 0) - 1 && online)
                                                    current.intent.getStringExtra("argPreviewUrl")
                                                else
                                                    null
                                            // Text over the editor's preview image gets white text
                                            // with a black shadow; without that image it uses the
                                            // default color and no shadow.
                                            if (!previewUrl.isNullOrEmpty()) {
                                                loadHolderImage(previewUrl, ivPage, modification = modification)
                                                tvStatus.setShadowLayer(4f, 0f, 0f, Color.BLACK)
                                                tvStatus.setTextColorCompat(Color.WHITE)
                                            } else {
                                                tvStatus.setShadowLayer(0f, 0f, 0f, Color.WHITE)
                                                tvStatus.setTextColorCompat(current.defaultTextColor())
                                            }
                                            tvStatus.setTextRes(
                                                if (online) R.string.generating_design_preview
                                                else R.string.please_check_your_connection
                                            )
                                            tvStatus.fadeIn()
                                            if (current is ExportActivity)
                                                // The result arrives later as
                                                // cmdOnTheFlyJpegIsNowThere, which rebinds this
                                                // page.
                                                current.project.requestPreview(current, position + 1, item, "/877/")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdGotOpenedPdf" -> {
                // Only the reply to this activity's own request is taken, and the project is
                // replaced by the instance that carries the opened PDF.
                if (event.project == project && event.id == hashCode())
                    project = event.project!!
            }
            "cmdExecuteAction" -> {
                if (event.id != hashCode())
                    return
                etProjectName.clearFocus()
                // A paused activity stores the forward in pendingAction, so the options fragment
                // receives it after resume.
                if (isResumed) {
                    optionsFragment?.let { action ->
                        Event("cmdExecuteAction", id = action.hashCode(), obj = event.obj).send()
                    }
                } else {
                    pendingAction = {
                        optionsFragment?.let { action ->
                            Event("cmdExecuteAction", id = action.hashCode(), obj = event.obj).send()
                        }
                    }
                }
            }
            "cmdPagesSelected" -> {
                if (event.id != hashCode())
                    return

                // The event carries the sender's list; it is copied below so later changes on
                // either side do not leak across.
                val newSelection = event.obj as MutableList<Int>
                val oldSelection = selectedPages

                selectedPages = newSelection.toMutableList()

                // Only pages whose selection state changed need rebinding
                newSelection.symmetricDifference(oldSelection).forEach { notifyItemChanged(it) }

                updateSelectAllCheckBox()

                // Forward the selection to whichever fragment did not send it
                with(event.data as Int) {
                    // event.data holds the sender's hashCode: a message from the overview goes on
                    // to the options fragment, and any other sender's goes to the overview.
                    when (this) {
                        overviewFragment?.hashCode() ->
                            optionsFragment?.hashCode()
                        else ->
                            overviewFragment?.hashCode()
                    }?.let { hashCode ->
                        Event("cmdPagesSelected", id = hashCode, obj = selectedPages).send()
                    }
                }
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // event.number carries the page id; a false flag marks generation as failed, which
                // gives the page a placeholder and stops further preview requests.
                if (event.str == project.encodedId) {
                    items.find { it.id == event.number.toLong() }?.let { page ->
                        if (event.flag == false)
                            selectedPagesSet += page.id

                        notifyItemChanged(items.indexOf(page))
                    }
                }
            }
            "cmdUpdateProject" -> {
                // The intent extra is updated so a recreated activity parses the latest project;
                // the list refreshes only when isPro reports that nothing is left to load.
                if (project == event.project) {
                    project = event.project!!
                    intent?.putExtra("argProject", project.toJson())
                    if (!isPro)
                        refreshAdapter()
                }
                return
            }
            else ->
                this@ExportActivity.handleSideMenuEvent(event)
        }
    }

    /**
     * Checking selects every page. Unchecking clears the selection only when every page was
     * already selected. With three pages and {0, 2} selected, unchecking re-checks the box and
     * selects {0, 1, 2}.
     */
    private fun onSelectAllChanged(button: CompoundButton?, b: Boolean) {
        if (button != null && button.isShown) {
            val pageIndices = project.pages.indices.toMutableList()

            fun selectionDiffersFromAll() = selectedPages.symmetricDifference(pageIndices).isNotEmpty()

            // Unchecking only clears the selection when every page was selected; otherwise everything gets selected
            val evaluateSelectionFlag = (b || selectionDiffersFromAll())

            if (!b && evaluateSelectionFlag) {
                // The listener is still attached, so this call runs onSelectAllChanged again with
                // b true, which selects every page before this call carries on.
                selectAllCheckBox?.isChecked = true
            }

            selectedPages = if (evaluateSelectionFlag) pageIndices else mutableListOf()

            notifyItemsChanged()
            notifyPagesSelected()
        }
    }

    /**
     * Both fragments receive the same live list instance, each addressed by its own hashCode.
     */
    fun notifyPagesSelected() {
        overviewFragment?.let { action ->
            Event("cmdPagesSelected", id = action.hashCode(), obj = selectedPages).send()
        }
        optionsFragment?.let { action ->
            Event("cmdPagesSelected", id = action.hashCode(), obj = selectedPages).send()
        }
    }

    fun updateSelectAllCheckBox(init: Boolean = false) {
        // The box shows checked when at least one page is selected, not only when all of them are.
        val newValue = selectedPages.isNotEmpty()
        if (selectAllCheckBox != null && (init || selectAllCheckBox!!.isChecked != newValue)) {
            // The listener is detached while the state is set, so this programmatic change does
            // not run onSelectAllChanged.
            selectAllCheckBox?.setOnCheckedChangeListener(null)
            selectAllCheckBox?.isChecked = newValue
            selectAllCheckBox?.setOnCheckedChangeListener { button, isChecked -> onSelectAllChanged(button, isChecked) }
        }
    }

    /**
     * Each pass runs one loading step, in a fixed order. After a successful fetch that still
     * leaves isPro true, the whole method runs again. A failed fetch only hides the progress,
     * except for editable PDF projects, whose list is refreshed anyway.
     */
    override fun refreshFromNetwork() {
        val callback = { ok: Boolean ->
            when {
                ok && isPro -> refreshFromNetwork()
                !ok && (!project.isPdf || !pdfEditingEnabled()) -> hideProgress()
                else -> {
                    refreshAdapter()
                    hideProgress()
                }
            }
        }

        lifecycleScope.safeLaunch {
            awaitAppReady()

            when {
                !isPro -> {
                    refreshAdapter()
                    hideProgress()
                }
                // These checks read repositories, so each one runs on the background dispatcher
                // while the results are handled on the main coroutine.
                withContext(backgroundDispatcher) { !formatsRepo.hasCurrentFormats() } ->
                    callback(formatsRepo.fetchFormats().success)
                // The shared default sections come with the "dorderio" formats, not with the company's.
                withContext(backgroundDispatcher) { !formatsRepo.isAvailableForUser() } ->
                    callback(formatsRepo.fetchFormats("dorderio").success)
                withContext(backgroundDispatcher) { sizeRepository.sizes.isEmpty() || sizeRepository.sizeGroups.isEmpty() } ->
                    callback(sizeRepository.fetchSizes().success)
                withContext(backgroundDispatcher) { isPrintEnabled() && !formatsRepo.hasDorderioFormats() } ->
                    callback(formatsRepo.fetchFormats("dorderio").success)
                // Template permissions are fetched only after formats and sizes are ready; on
                // success they are stored, broadcast together with the template id, and the list
                // is refreshed.
                project.hasTemplate && restrictions == null -> {
                    val response = repository.request<JSONObject>(
                        String.format(
                            "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me",
                            companyId(),
                            project.templateId
                        )
                    )
                    hideProgress()
                    val result = response.result
                    if (result != null) {
                        restrictions = result
                        Event("cmdRestrictionsLoaded", obj = restrictions, number = project.templateId.toInt()).send()
                        refreshAdapter()
                    } else {
                        showErrorToast()
                    }
                }
                else -> {
                    refreshAdapter()
                    hideProgress()
                }
            }

            // Runs at the end of each pass: an incomplete or empty project fetches its pages, and
            // a fetched project is written into the caches.
            if (project.isPartial || project.pages.isEmpty()) {
                setProgressVisibility(View.VISIBLE)
                project.fetchPages(this@ExportActivity, false) { fetched ->
                    setProgressVisibility(View.GONE)
                    if (fetched != null)
                        updateProjectInCaches(this@ExportActivity, fetched)
                }
            }
        }
    }

    companion object {
        /**
         * The zoom scales page previews in fitPageSize, and the threshold is compared against the
         * app bar's vertical offset in onOffsetChanged.
         */
        const val PREVIEW_ZOOM = 0.9f
        const val ELEVATION_OFFSET_THRESHOLD = -4
    }
}
