/*
 * Shows a project's pages as a list of thumbnails with a large preview of the selected page, and
 * lets the user select, open, add, delete, duplicate, resize, re-template, animate and
 * drag-reorder pages. onCreate restores the project and the selection from saved state or
 * arguments, and onViewCreated2 wires window insets, the fling gesture and the buttons.
 * refreshFromNetwork loads any missing config, formats, sizes, restrictions, template and project,
 * then enables drag-and-drop and updates the buttons. onPageSelect sets currentPosition, loads the
 * large preview through a chain of fallbacks, updates the buttons and redraws the old and new
 * rows. Page edits go to the server through FirestarterK, then change project.pages and the
 * adapter items together and re-cache the project through updateProject, while bus events and
 * activity results from the editor and pickers feed back into the same selection and refresh path.
 */
package com.dorderio.app.fragments.editor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.fragments.template.PickTemplateFlow
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.cacheProject
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.isNetworkFailure
import com.dorderio.app.network.copyCachedImage
import com.dorderio.app.postEvent
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.RoundedTransformation
import com.dorderio.app.utilities.cachedDrawable
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.decoratePreview
import com.dorderio.app.utilities.fetchProject
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.isCompanyMember
import com.dorderio.app.utilities.isRestrictedUser
import com.dorderio.app.utilities.jsonObject
import com.dorderio.app.utilities.launchWithSession
import com.dorderio.app.utilities.loadPdfPage
import com.dorderio.app.utilities.onTheFlyCachePath
import com.dorderio.app.utilities.openPdf
import com.dorderio.app.utilities.projectFromArgs
import com.dorderio.app.utilities.resetEditorState
import com.dorderio.app.utilities.test.pageOrder
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toastError
import com.dorderio.app.widget.Action
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.applyInsetsPadding
import com.dorderio.core.base.displayMetrics
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.horizontalSystemInset
import com.dorderio.core.base.isRtl
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.secondaryTextColor
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.withLocaleDigits
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.addBreadcrumb
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.args
import com.dorderio.core.util.checkConnection
import com.dorderio.core.util.displayShowcase
import com.dorderio.core.util.fitInto
import com.dorderio.core.util.getObject
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.isUsable
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.launchUi
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logException
import com.dorderio.core.util.noButton
import com.dorderio.core.util.putObject
import com.dorderio.core.util.setEdgeEffectColor
import com.dorderio.core.util.setTextColorValue
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.setTooltip
import com.dorderio.core.util.shouldShowShowcase
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.showcaseTarget
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toObject
import com.dorderio.core.util.toast
import com.dorderio.core.util.ui
import com.dorderio.core.util.uiImmediate
import com.dorderio.core.util.withPlaceholder
import com.dorderio.multiplatform.data.core.util.asyncAll as gatherErrors
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import dagger.hilt.android.AndroidEntryPoint
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The class is open so subclasses can override displayCount, centerPos, isViable, headerView,
 * updateButtons and the delete, duplicate and animation actions; handlesWindowInsets shows that
 * PullOutPageOrder is one such subclass.
 */
@AndroidEntryPoint
open class PageOrder : HiltLockableRecyclerFragment<ProjectPage>() {

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var formatsRepository: FormatsRepository

    @Inject
    lateinit var sizeRepository: SizeRepository

    @Inject
    lateinit var designRepository: DesignRepository

    /**
     * Replaced as a whole by checkProject, updateProject and the cmdUpdateProjectInPageOrder
     * event; each of these also rewrites argProject in the arguments, so a recreated fragment
     * restores the latest copy.
     */
    lateinit var project: Project
    /**
     * Stays null until it is read in onCreate or fetched by checkTemplates. While it is null,
     * canAddPage is false for restricted projects and the template-page thresholds in
     * updateButtons fall back to Int.MAX_VALUE.
     */
    var restrictedTemplate: RestrictedTemplate? = null
    /**
     * Zero-based index into project.pages of the selected page. Editor arguments and events carry
     * the same page one-based, which is why values are converted by plus or minus one throughout
     * the class.
     */
    override var currentPosition = 0
    /**
     * Set by enableDragAndDrop and cleared by the first PageViewHolder created afterwards, so each
     * enable shows the drag hint at most once.
     */
    var showShowcase = false
    /**
     * True once an editor was launched from a host that is not a ContainerActivity; onResume and
     * onPageSelect then skip updateButtons.
     */
    var isEditorActivity = false

    val deleteButton: View by FragmentLazyView<View>(this, R.id.bDelete)
    val duplicateButton: View by FragmentLazyView<View>(this, R.id.bDuplicate)
    val resizeButton: View by FragmentLazyView<View>(this, R.id.bResize)
    val changeTemplateButton: View by FragmentLazyView<View>(this, R.id.bChangeTemplate)
    val animationButton: View by FragmentLazyView<View>(this, R.id.bAnimation)
    val addButton: View by FragmentLazyView<View>(this, R.id.bAdd)
    val pageImage: ImageView by FragmentLazyView<ImageView>(this, R.id.ivPage)
    val pageText: TextView by FragmentLazyView<TextView>(this, R.id.tvPage)
    val pageFormatText: TextView by FragmentLazyView<TextView>(this, R.id.tvPageFormat)
    val statusText: TextView by FragmentLazyView<TextView>(this, R.id.tvStatus)
    /**
     * Shown only to restricted users, and only when drag-and-drop is enabled.
     */
    private val pageOrderUnlockedIcon: View by FragmentLazyView<View>(this, R.id.ivPageOrderUnlocked)
    /**
     * Header that holds the large preview; headerView returns null for it in landscape.
     */
    private val currentPageLayout: View by FragmentLazyView<View>(this, R.id.rlCurrentPage)
    private val pagesLayout: View by FragmentLazyView<View>(this, R.id.rlPages)

    override val screen: Screen = Screen.PAGE_ORDER

    /**
     * Ids of pages whose on-the-fly JPEG event arrived with flag false. Such pages get the locally
     * cached on-the-fly image as a placeholder, and the large preview sends no new generation
     * request for them. It is backed by a ConcurrentHashMap so it can change from any thread, and
     * onViewCreated2 clears it for each new view.
     */
    val pendingJpegIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    /**
     * Allows about one item per 100 pixels of screen width, halved in landscape, and uses 2 when
     * the result is not positive. Example: a 1080-pixel-wide portrait screen gives 10.8, which
     * truncates to 10; a 2400-pixel landscape screen gives 1200 / 100 = 12.
     */
    open val displayCount: Int
        get() {
            val count = screenSize.x / 100f / (if (isLandscape()) 2 else 1)
            return if (count > 0f) count.toInt() else 2
        }

    /**
     * The selected page converted with toAdapterPosition, the same conversion onPageSelect uses
     * when it scrolls.
     */
    open val centerPos: Int
        get() = toAdapterPosition(currentPosition)

    open val isEnabled: Boolean
        get() = true

    /**
     * The list is backed by project.pages itself; setItems may hand the adapter one extra add slot
     * on top of it.
     */
    override fun getItemsOrNull(): List<ProjectPage> = project.pages

    /**
     * Decides which row bind draws as selected; by default only the row at currentPosition.
     */
    open fun isViable(position: Int): Boolean = position == currentPosition

    override fun canRefresh(): Boolean = false

    override fun layoutId(): Int = R.layout.fragment_page_order

    override val menuRes: Int get() = -1

    open fun headerView(): View? = if (isLandscape()) null else currentPageLayout

    /**
     * The pull-out variant handles insets elsewhere, so none of the inset listeners in
     * onViewCreated2 are installed for it.
     */
    open fun handlesWindowInsets(): Boolean = this !is PullOutPageOrder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = args
        // Falls back to an empty Project when the arguments hold none, so project is always set
        // once onCreate returns.
        project = projectFromArgs(bundle) ?: Project()
        // Saved state takes precedence over the arguments, so a template that checkTemplates
        // fetched after launch survives recreation.
        restrictedTemplate = if (savedInstanceState != null && savedInstanceState.containsKey("argRestrictedTemplate")) {
            savedInstanceState.getObject("argRestrictedTemplate", object : TypeToken<RestrictedTemplate>() {})
        } else {
            bundle.getObject("argRestrictedTemplate", object : TypeToken<RestrictedTemplate>() {})
        }
        currentPosition = if (savedInstanceState != null && savedInstanceState.containsKey("index")) {
            savedInstanceState.getInt("index")
        } else {
            // argEditorCurrentPage is one-based. Example: 3 gives index 2, and a missing value
            // reads as 0, becomes -1 and is clamped to 0.
            max(bundle.getInt("argEditorCurrentPage") - 1, 0)
        }
        addBreadcrumb("PageOrder loadProject: ${project.id}")
        if (savedInstanceState == null) {
            addBreadcrumb("Project View")
        }
        project.pages.forEachIndexed { index, page ->
            logDebug("${index + 1} : modified ${page.lastModified} : width ${page.width} : height ${page.height}")
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // Hands the buttons and the list to the matching pageOrder holders.
        pageOrder.button.addPage.set(addButton)
        pageOrder.button.delete.set(deleteButton)
        pageOrder.button.duplicate.set(duplicateButton)
        pageOrder.button.resize.set(resizeButton)
        pageOrder.button.changeTemplate.set(changeTemplateButton)
        pageOrder.button.animation.set(animationButton)
        pageOrder.pageList.set(recyclerView)

        // Any pending ids belong to an earlier view, and clearing them lets thumbnails load
        // normally again.
        pendingJpegIds.clear()

        val padding = dpToPx(6)
        recyclerView.setPadding(padding, padding, padding, padding)
        recyclerView.setEdgeEffectColor(0)

        val rtl = isRtl()
        val optionsView = requireView().findViewById<View>(R.id.svOptions)
        // Locked projects get no options bar. options is then null, and the landscape inset code
        // below pads the list itself at the edge the bar would cover.
        if (project.isLocked) {
            optionsView.visibility = View.GONE
        }
        val options = optionsView.takeIf { it.visibility == View.VISIBLE }

        // In landscape the preview and the list sit side by side with the options column at the
        // trailing edge. The preview takes the leading and bottom insets, the list takes the
        // trailing inset only when there is no options column, and the column widens by the
        // horizontal inset on top of its 48dp. RTL swaps which edge counts as leading.
        if (isLandscape() && handlesWindowInsets()) {
            currentPageLayout.setOnApplyWindowInsets {
                setPadding(
                    if (rtl) 0 else it.systemWindowInsetLeft, 0,
                    if (rtl) it.systemWindowInsetRight else 0, it.systemWindowInsetBottom
                )
            }
            pagesLayout.setOnApplyWindowInsets {
                setPadding(
                    if (options == null && rtl) it.systemWindowInsetLeft else 0, 0,
                    if (options == null && !rtl) it.systemWindowInsetRight else 0, 0
                )
            }
            recyclerView.applyInsetsPadding()
            options?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
            options?.setOnApplyWindowInsets {
                layoutParams?.width = horizontalSystemInset(it) + dpToPx(48)
                setPadding(
                    if (rtl) it.systemWindowInsetLeft else 0, 0,
                    if (rtl) 0 else it.systemWindowInsetRight, it.systemWindowInsetBottom
                )
            }
        } else if (handlesWindowInsets()) {
            // In portrait both layouts take the left and right insets. The options bar spans the
            // full width and grows by the bottom inset above its 48dp, using that inset as bottom
            // padding so the buttons stay clear of the system bar.
            currentPageLayout.setOnApplyWindowInsets {
                setPadding(it.systemWindowInsetLeft, 0, it.systemWindowInsetRight, 0)
            }
            pagesLayout.setOnApplyWindowInsets {
                setPadding(it.systemWindowInsetLeft, 0, it.systemWindowInsetRight, 0)
            }
            options?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            options?.setOnApplyWindowInsets {
                layoutParams?.height = it.systemWindowInsetBottom + dpToPx(48)
                setPadding(0, 0, 0, it.systemWindowInsetBottom)
            }
        }

        // Drag-and-drop depends on restrictions and template data. When data is still missing it
        // is skipped here, and refreshFromNetwork calls enableDragAndDrop itself once its checks
        // end.
        if (!needsRefreshFromNetwork()) {
            enableDragAndDrop()
        }

        // Horizontal swipes on the current page move to the neighbouring page
        val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
            // Only flings that are more horizontal than vertical count. In left-to-right layouts a
            // leftward fling (negative velocityX) moves to the next page, and RTL flips this. An
            // index past either end is ignored by the bounds check in onPageSelect.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (abs(velocityX) <= abs(velocityY)) return false
                onPageSelect(if ((velocityX < 0) != rtl) currentPosition + 1 else currentPosition - 1, true)
                return true
            }
        })
        // The detector gets events only while event.y lies between the view's top and bottom, and
        // the listener reports an event as consumed only when the detector does.
        currentPageLayout.setOnTouchListener { view, event ->
            view.top <= event.y && event.y <= view.bottom && detector.onTouchEvent(event)
        }
        currentPageLayout.setOnClickListener { onPageOpen() }
        addButton.setOnClickListener { onPageAdd() }
        deleteButton.setOnClickListener { onPageDelete() }
        duplicateButton.setOnClickListener { onPageDuplicate() }
        resizeButton.setOnClickListener { onPageResize() }
        changeTemplateButton.setOnClickListener { onPageChangeTemplate() }
        animationButton.setOnClickListener { onPageAnimation() }

        // Gives the preview the project id as its transition name, so it can pair with a view that
        // carries the same name in a shared-element transition.
        pageImage.transitionName = project.id
    }

    override fun onResume() {
        super.onResume()
        // Skipped after an editor was opened from a host that is not a container.
        if (!isEditorActivity) {
            updateButtons(fromOnResume = true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the selection and any fetched template so onCreate can restore both.
        outState.putInt("index", currentPosition)
        restrictedTemplate?.let { outState.putObject("argRestrictedTemplate", it) }
    }

    /**
     * Returns false only when a user is signed in, all formats and sizes are loaded (company
     * formats too for company members), restrictions are present for restricted projects, no
     * needed restricted template is missing and the project needs no reload. Every other case asks
     * for a network refresh.
     */
    open fun needsRefreshFromNetwork(): Boolean {
        if (Dorderio.currentUser != null && formatsRepository.formatsLoaded &&
            (!isCompanyMember() || formatsRepository.companyFormatsLoaded) && formatsRepository.isReady &&
            sizeRepository.sizes.isNotEmpty() && sizeRepository.categories.isNotEmpty()
        ) {
            if (!project.isRestricted || restrictions.length() != 0) {
                // A restricted-template project may go without the template only when the project
                // is unrestricted and already carries its own templateData.
                if (project.usesRestrictedTemplate && restrictedTemplate == null &&
                    (project.isRestricted || project.templateData == null)
                ) {
                    return true
                }
                if (!project.needsReload) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Redraws with the current data first, then runs six checks in the activity's lifecycle scope.
     * Each check returns at once when its data is already present and throws when loading fails.
     */
    override fun refreshFromNetwork() {
        refresh()
        activity?.lifecycleScope?.launchCatching(uiImmediate) {
            suspend fun checkConfig() {
                // A null first element of the fetchConfig result counts as a failed config load.
                if (configRepository.fetchConfig().first == null) {
                    throw IllegalStateException("Error loading config")
                }
            }

            suspend fun checkFormats(formatsLoaded: Boolean) {
                // formatsLoaded needs both formats and sizes. When formats are missing only
                // formats are fetched; when formats exist, the missing piece must be sizes, so
                // only sizes are fetched.
                if (formatsLoaded) return
                if (formatsRepository.getFormats().isEmpty()) {
                    if (!formatsRepository.fetchFormats().success) {
                        throw IllegalStateException("Error loading formats")
                    }
                } else if (!sizeRepository.fetchSizes().success) {
                    throw IllegalStateException("Error loading standard sizes")
                }
            }

            suspend fun checkMoreFormats(moreFormatsLoaded: Boolean) {
                // Only company members need the extra formats, because non-members are passed
                // moreFormatsLoaded as true and return at once.
                if (!moreFormatsLoaded && !formatsRepository.fetchFormats("dorderio").success) {
                    throw IllegalStateException("Error loading more formats")
                }
            }

            suspend fun checkRestrictions() {
                // Runs only for restricted projects whose restrictions are still empty, and asks
                // the permissions endpoint for this company's template for the current user's
                // rights.
                if (!project.isRestricted || restrictions.length() > 0) return
                val result = repository.request<JSONObject>(
                    String.format(
                        "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me",
                        companyId(), project.templateId
                    ),
                    method = MethodType.GET
                )
                // A failed request keeps the previous restrictions and then reports the error.
                restrictions = result.result ?: restrictions
                if (result.result == null) {
                    throw IllegalStateException("Error loading restrictions")
                }
                // The buttons depend on restrictions, so they are refreshed on the UI dispatcher
                // as soon as restrictions arrive.
                withContext(ui) {
                    updateButtons()
                }
            }

            suspend fun checkTemplates() {
                if (!project.usesRestrictedTemplate || restrictedTemplate != null) return
                val result = repository.fetchTemplate(project.templateId)
                restrictedTemplate = result.result?.toString()?.toObject<RestrictedTemplate>()
                // A missing template is an error when the request did not fail with an HTTP error
                // status, when it failed on the network, or when the user is restricted. Example:
                // a 404 for an unrestricted user leaves restrictedTemplate null with no error,
                // while a 200 whose body yields no template throws.
                if (restrictedTemplate == null && (result.status < 400 || result.isNetworkFailure || isRestrictedUser())) {
                    throw IOException("Error loading restricted template")
                }
                withContext(ui) {
                    updateButtons()
                }
            }

            // Replaces a project flagged needsReload with the server copy, stores it in the
            // arguments and redraws on the UI thread through the given scope. A missing server
            // copy counts as an error.
            suspend fun checkProject(scope: CoroutineScope) {
                if (!project.needsReload) return
                val updatedProject = designRepository.getProject(project.id)
                    ?: throw IllegalStateException("Error loading project. id = ${project.id}")
                project = updatedProject
                arguments?.putString("argProject", project.toJsonString())
                scope.launchUi {
                    refresh()
                }
            }

            // These flags are captured before any check runs. checkFormats and checkMoreFormats
            // receive them, and reloadFormatNameOnSuccess records whether the format label must be
            // redrawn once the new formats are in.
            val formatsLoaded = formatsRepository.getFormats().isNotEmpty() && sizeRepository.sizes.isNotEmpty()
            val moreFormatsLoaded = !isCompanyMember() || formatsRepository.companyFormats.isNotEmpty()
            val reloadFormatNameOnSuccess = !formatsLoaded || !moreFormatsLoaded
            // Add and change-template stay hidden while loading; the updateButtons call at the end
            // decides whether they show again.
            setMainProgressVisibility(View.VISIBLE)
            addButton.visibility = View.GONE
            changeTemplateButton.visibility = View.GONE
            // gatherErrors takes all six checks and returns the errors they raise; a non-empty
            // result leads to a single error toast.
            val errors = gatherErrors(
                { checkConfig() },
                { checkFormats(formatsLoaded) },
                { checkMoreFormats(moreFormatsLoaded) },
                { checkRestrictions() },
                { checkTemplates() },
                { checkProject(this) }
            )
            withContext(ui) {
                setMainProgressVisibility(View.GONE)
                if (errors.isNotEmpty()) {
                    toastError()
                } else if (reloadFormatNameOnSuccess) {
                    // The format label of the selected page is read again because formats were
                    // missing when the refresh began.
                    items.getOrNull(currentPosition)?.let { pageFormatText.text = it.getFormatName(project, true) }
                }
                // Drag-and-drop is enabled even after errors, because enableDragAndDrop checks
                // editability and permissions itself.
                enableDragAndDrop()
                updateButtons()
            }
        }
    }

    override fun setItems(items: Collection<ProjectPage>?) {
        // When pages can be added, a blank ProjectPage is appended as the add slot, so items holds
        // one more entry than project.pages. project.pages itself stays unchanged because plus
        // builds a new list. The selection is redone afterwards so the preview matches the new
        // list.
        super.setItems(if (items != null && canAddPage()) items + ProjectPage() else items)
        lifecycleScope.launchUi {
            onPageSelect()
        }
    }

    override fun getItemViewType(position: Int): Int = when {
        // Entries with pageId 0 in editable projects use the add layout. Unlocked product
        // positions get type -3 and all other rows 0, and createViewHolder turns both into a
        // PageViewHolder.
        project.isEditable && items[position].pageId == 0L -> VIEW_TYPE_ADD
        project.isUnlockedProduct(position) -> -3
        else -> 0
    }

    override fun getLayoutResId(viewType: Int): Int =
        if (viewType == VIEW_TYPE_ADD) R.layout.item_page_add else R.layout.item_page_order

    override fun createViewHolder(v: View, viewType: Int): RecyclerScreenFragment<ProjectPage>.ViewHolder =
        if (viewType == VIEW_TYPE_ADD) AppendPageViewHolder(v) else PageViewHolder(v)

    /**
     * A first tap on a row selects it; a tap on the row that is already selected opens it in the
     * editor.
     */
    override fun onItemClick(v: View, position: Int) {
        if (position != currentPosition) {
            onPageSelect(position, true)
        } else {
            onPageOpen(position)
        }
    }

    /**
     * A long press only changes the selection; dragging is handled by the ItemTouchHelper that
     * enableDragAndDrop attaches.
     */
    override fun onItemLongClick(v: View, position: Int) {
        if (position != currentPosition) {
            onPageSelect(position, true)
        }
    }

    /**
     * Parsed as !isRestricted || (restrictions non-empty && super check). Unrestricted projects
     * may use every function, while restricted ones need loaded restrictions plus the base class's
     * permission.
     */
    override fun canUseFunction(function: String): Boolean =
        !project.isRestricted || restrictions.length() > 0 && super.canUseFunction(function)

    /**
     * Restricted users may change pages only when a template set is in place; locked projects
     * block all users.
     */
    fun canModifyPages(): Boolean {
        if (isRestrictedUser() && restrictedTemplate?.isSet != true) {
            return false
        }
        return !project.isLocked
    }

    /**
     * Decides both whether setItems appends the add slot and whether updateButtons can show the
     * add button.
     */
    fun canAddPage(): Boolean = project.isEditable && canModifyPages() &&
        (!project.isRestricted || restrictedTemplate != null) &&
        (canUseFunction("function_change_page_order") || canUseFunction("function_add_page"))

    fun enableDragAndDrop() {
        if (project.isEditable && canModifyPages() && canUseFunction("function_change_page_order")) {
            ItemTouchHelper(DragAndDrop()).attachToRecyclerView(recyclerView)
            // The hint needs at least two pages to reorder and a showcase preference that still
            // allows it. Row 0 is notified so the list redraws it while the flag is set.
            showShowcase = shouldShowShowcase(R.string.prefsShowcasePageOrder) && project.pages.size > 1
            if (isRestrictedUser()) {
                pageOrderUnlockedIcon.visibility = View.VISIBLE
                pageOrderUnlockedIcon.setTooltip(R.string.long_press_and_drag_a_design_to_change_the_page_order)
                // Forwards a tap to the icon's long-click handling.
                pageOrderUnlockedIcon.setOnClickListener { it.performLongClick() }
            }
            if (showShowcase) {
                notifyItemChanged(0)
            }
        }
    }

    open fun updateButtons(userAction: Boolean = false, fromOnResume: Boolean = false) {
        // True when pages may be modified and either reordering is allowed, or adding is allowed
        // and the selection lies beyond the restricted template's own pages. Example: with a
        // 3-page template, index 3 qualifies and index 2 does not. With no template the threshold
        // is Int.MAX_VALUE, so only the reordering permission counts.
        val canChangePages = canModifyPages() && (canUseFunction("function_change_page_order") ||
            canUseFunction("function_add_page") &&
            currentPosition >= (restrictedTemplate?.pages?.size ?: Int.MAX_VALUE))

        // For restricted projects the add button appears from the template's last page onward;
        // with 3 template pages, that is from index 2.
        addButton.visibility = if (canAddPage() && (!project.isRestricted ||
                currentPosition >= (restrictedTemplate?.pages?.lastIndex ?: Int.MAX_VALUE))
        ) View.VISIBLE else View.GONE
        // Delete stays available when items holds a single entry; onPageDelete then deletes the
        // whole project when one page is left.
        deleteButton.visibility =
            if (project.isEditable && (canChangePages || items.size == 1)) View.VISIBLE else View.GONE
        duplicateButton.visibility = if (project.isEditable && canChangePages) View.VISIBLE else View.GONE
        // Whether resize and change template are offered comes from the Action rules, which are
        // told whether this is the pull-out screen.
        resizeButton.visibility = if (Action.RESIZE.isAvailable(
                project, restrictions, screen == Screen.PULL_OUT_PAGE_ORDER
            )
        ) View.VISIBLE else View.GONE
        changeTemplateButton.visibility = if (Action.CHANGE_TEMPLATE.isAvailable(
                project, restrictions, screen == Screen.PULL_OUT_PAGE_ORDER
            ) && canChangePages
        ) View.VISIBLE else View.GONE
        // Animation needs both project support and the function_animation_file permission.
        animationButton.visibility =
            if (!project.supportsAnimation || !canUseFunction("function_animation_file")) View.GONE else View.VISIBLE
    }

    /**
     * When modified is set, the local project is cached first and uploaded unless the user is
     * restricted. The server copy is then fetched, and if one arrives it replaces project, is
     * stored in the arguments and is cached again. andDo runs after the fetch whether or not a
     * project came back.
     */
    fun updateProject(modified: Boolean = false, andDo: (() -> Unit)? = null) {
        if (modified) {
            activity.cacheProject(project, true, upload = !isRestrictedUser())
        }
        activity.fetchProject(project.id) { updatedProject ->
            if (updatedProject != null) {
                project = updatedProject
                arguments?.putString("argProject", project.toJsonString())
                activity.cacheProject(project, true)
            }
            andDo?.invoke()
        }
    }

    fun onPageSelect(position: Int = currentPosition, userAction: Boolean = false) {
        addBreadcrumb("PageOrder onPageSelect: $position")
        // Bounds are checked against project.pages rather than items, so the add slot and
        // out-of-range fling targets are ignored. Nothing happens while the fragment is not
        // usable.
        if (position >= 0 && project.pages.size > position && isUsable()) {
            val previousPosition = currentPosition
            currentPosition = position
            val page = items.getOrNull(position) ?: return
            val printProduct = project.printProduct
            pageFormatText.text = page.getFormatName(project, true)
            pageText.text = withLocaleDigits(project.pageLabel(position, printProduct))
            statusText.visibility = View.GONE

            // Picasso adjustments for the large preview. Temporary projects are stored neither in
            // the disk nor the memory cache, and corners are rounded by 6dp. The image fits half
            // the screen width in landscape or half its height in portrait. Pages awaiting a
            // generated JPEG get the cached on-the-fly image at that size as a placeholder.
            val modification: Recycler<*>.(RequestCreator) -> Unit = { creator ->
                if (project.isTemporary) {
                    creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                }
                printProduct?.applyTo(creator, position)
                creator.transform(RoundedTransformation(dpToPx(6)))
                val size = creator.fitInto(
                    if (isLandscape()) displayMetrics.widthPixels / 2 else 0,
                    if (isLandscape()) 0 else displayMetrics.heightPixels / 2
                )
                if (pendingJpegIds.contains(page.pageId)) {
                    creator.withPlaceholder(
                        cachedDrawable(activity, onTheFlyCachePath(page.width, page.height, size.x, size.y))
                    )
                }
            }
            // The PDF callback may outlive this view, so it holds the fragment weakly and checks
            // isUsable before applying the modification.
            val fragmentReference = WeakReference(this)
            val url = page.getSizedThumbnailUrl("/877/", project)

            // PDF pages go through loadPdfPage; isStillBound drops a result once the selection has
            // moved on.
            if (project.isPdf) {
                activity?.loadPdfPage(
                    project, position, pageImage,
                    scope = lifecycleScope,
                    isStillBound = { position == currentPosition }
                ) { creator, _ ->
                    val fragment = fragmentReference.get()
                    if (fragment != null && fragment.isUsable()) {
                        fragment.modification(creator)
                    }
                }
            } else {
                // Loads through a fallback chain. It tries the sized thumbnail first, then the
                // fallback URL (null when it equals the first), and when both fail it shows a
                // status message and requests on-the-fly generation. After a successful fallback
                // load, both URLs are passed to copyCachedImage.
                loadImage(url, pageImage, target = this, modification = modification) { loaded ->
                    if (!loaded) {
                        val onTheFlyUrl = page.getSizedThumbnailUrl("/877/", fallback = true).takeIf { it != url }
                        loadImage(onTheFlyUrl, pageImage, target = this, modification = modification) { loadedOnTheFly ->
                            if (loadedOnTheFly && onTheFlyUrl != null) {
                                copyCachedImage(activity, url, onTheFlyUrl)
                            } else if (!pendingJpegIds.contains(page.pageId) && currentPosition == position && isUsable()) {
                                checkConnection { online ->
                                    if (position == currentPosition) {
                                        // The editor's preview URL belongs to the page the editor
                                        // last reported, so it is used only when this position
                                        // equals argEditorCurrentPage minus one.
                                        val previewUrl = if (position == args.getInt("argEditorCurrentPage") - 1) {
                                            args.getString("argPreviewUrl")
                                        } else {
                                            null
                                        }
                                        // White text with a black shadow stays readable over the
                                        // preview image; without a preview, the plain secondary
                                        // text color is used.
                                        if (!previewUrl.isNullOrEmpty()) {
                                            loadImageInto(previewUrl, pageImage, modification = modification)
                                            statusText.setShadowLayer(4f, 0f, 0f, Color.BLACK)
                                            statusText.setTextColorValue(Color.WHITE)
                                        } else {
                                            statusText.setShadowLayer(0f, 0f, 0f, Color.WHITE)
                                            statusText.setTextColorValue(secondaryTextColor(activity))
                                        }
                                        // Offline users are asked to check their connection, but
                                        // the generation request below is still sent.
                                        statusText.setTextRes(
                                            if (online) R.string.generating_design_preview
                                            else R.string.please_check_your_connection
                                        )
                                        statusText.fadeIn()
                                        // The request takes a one-based page number, hence
                                        // position + 1; the lambda stops when the activity is
                                        // gone.
                                        project.requestOnTheFlyJpeg(
                                            activity ?: return@checkConnection, position + 1, page, "/877/"
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (!isEditorActivity) {
                updateButtons(userAction)
            }
            // Both the old and the new row are redrawn because isViable compares against
            // currentPosition, which moves the selection highlight.
            notifyItemChanged(position)
            if (position != previousPosition) {
                notifyItemChanged(previousPosition)
            }
            scrollToPosition(toAdapterPosition(position))
        }
    }

    /**
     * Ignored while the main progress is showing or the position is out of range. PDF projects
     * open in the PDF viewer, and other pages open in the design editor.
     */
    fun onPageOpen(position: Int = currentPosition) {
        addBreadcrumb("PageOrder onPageOpen: $position")
        launchWithSession {
            if (mainProgress?.visibility != View.VISIBLE && position >= 0 && project.pages.size > position) {
                if (project.isPdf) {
                    toolbarActivity?.openPdf(project, "page_order_screen")
                } else if (position < items.size) {
                    isEditorActivity = activity != null && activity !is ContainerActivity
                    // Passed to the editor under argOnEditorLoadedJsStringToRun and names the
                    // tapped design by its pageId.
                    val js = "AppBridge.editor.call('page', 'move_to', {'design_id': ${items[position].pageId}} )"
                    val intent = activity?.intentFor<DesignEditorActivity>(
                        "argProject" to project.toJsonString(),
                        "argEditorCurrentPage" to position + 1,
                        "argOnEditorLoadedJsStringToRun" to js
                    ) ?: return@launchWithSession
                    // From a container host, any running editor is torn down through
                    // cmdDestroyEditor and the editor state is reset before a new editor starts
                    // with request code 9100; onActivityResult finishes the container on
                    // RESULT_OK. Otherwise an existing editor is brought to the front.
                    if (activity is ContainerActivity) {
                        "cmdDestroyEditor".postEvent()
                        resetEditorState()
                        startActivityForResult(intent, 9100, null)
                    } else {
                        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                    }
                }
            }
        }
    }

    /**
     * A position of -1, sent by the add slot, means append at the end. Nothing happens while the
     * progress is showing or while a restricted project still lacks restrictions.
     */
    fun onPageAdd(position: Int = currentPosition + 1) {
        if ((!project.isRestricted || restrictions.length() > 0) && mainProgress?.visibility != View.VISIBLE) {
            launchWithSession {
                val template = restrictedTemplate
                // Restricted users under a template set choose the new page from the set in
                // PickTemplateActivity; an index of -1 there again means append.
                if (template != null && template.isSet && isRestrictedUser()) {
                    setMainProgressVisibility(View.VISIBLE)
                    val index = if (position >= 0 && project.pages.size > position) position else -1
                    activity?.intentFor<PickTemplateActivity>(
                        "index" to index,
                        "argProject" to project.toJsonString(),
                        "argRestrictions" to restrictions.toString(),
                        "argRestrictedTemplate" to restrictedTemplate!!.toJson(),
                        "argShowSet" to true,
                        "argPickTemplateFlowType" to
                            if (activity is ContainerActivity) PickTemplateFlow.ADD_PAGE else PickTemplateFlow.EDITOR_ADD_PAGE
                    )?.let { startActivityForResult(it, 9100) }
                } else if (!isRestrictedUser()) {
                    // Other unrestricted users get the editor with a script that adds a blank
                    // design sized like the current page, or like the last page when appending.
                    // Restricted users without a template set match neither branch, and nothing
                    // happens.
                    setMainProgressVisibility(View.VISIBLE)
                    val page = (if (position < 0) project.pages.lastOrNull() else project.pages[currentPosition])!!
                    // page_number is one-based and left out when appending. Example: current index
                    // 1 gives position 2, and with 3 pages the script carries 'page_number': 3.
                    val pageNumber = if (position >= 0 && project.pages.size > position) {
                        "'page_number': ${position + 1}, "
                    } else {
                        ""
                    }
                    val js = "AppBridge.project.call('design', 'add', { $pageNumber'size' : {'width': ${page.width}, " +
                        "'height': ${page.height}, 'unit': '${page.unit}'} });"
                    val intent = activity?.intentFor<DesignEditorActivity>(
                        "argProject" to project.toJsonString(),
                        "argEditorCurrentPage" to currentPosition + 1,
                        "argPreviewBlankSize" to Size(page.width, page.height).toJson(),
                        "argKeepPageOrderOpen" to true,
                        "argOnEditorLoadedJsStringToRun" to js
                    ) ?: return@launchWithSession
                    startActivityForResult(
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 9100
                    )
                }
            }
        }
    }

    fun onPageDelete() {
        // With one page left, the whole project is deleted through project.delete. Otherwise a
        // confirmation dialog runs deleteDesign on the page selected at the moment of confirming.
        // An out-of-range selection falls through to selecting the first page.
        addBreadcrumb("PageOrder onPageDelete: $currentPosition")
        logDebug("ON PAGE DELETE: $currentPosition")
        if (currentPosition >= 0 && project.pages.size > currentPosition) {
            if (project.pages.size <= 1) {
                project.delete(toolbarActivity!!)
                return
            }
            // No new delete while another server request shows the progress.
            if (mainProgress?.visibility == View.VISIBLE) {
                return
            }
            alertCompat(
                R.string.are_you_sure_you_would_like_to_delete_this_design_q,
                R.string.delete_design_q
            ) {
                positiveButton(R.string.action_delete) {
                    items.getOrNull(currentPosition)?.let { page ->
                        launchWithSession {
                            setMainProgressVisibility(View.VISIBLE)
                            deleteDesign(page)
                        }
                    }
                }
                noButton { }
            }.showSafely()
            return
        }
        onPageSelect(0, true)
    }

    fun onPageDuplicate() {
        addBreadcrumb("PageOrder onPageDuplicate: $currentPosition")
        // Starts a server-side copy of the selected page through duplicateDesign; the busy check
        // prevents overlapping requests.
        if (currentPosition >= 0 && project.pages.size > currentPosition) {
            if (mainProgress?.visibility == View.VISIBLE) {
                return
            }
            items.getOrNull(currentPosition)?.let { page ->
                launchWithSession {
                    setMainProgressVisibility(View.VISIBLE)
                    duplicateDesign(page)
                }
            }
            return
        }
        onPageSelect(0, true)
    }

    fun onPageResize() {
        addBreadcrumb("PageOrder onPageResize: $currentPosition")
        if (currentPosition >= 0 && project.pages.size > currentPosition) {
            if (mainProgress?.visibility == View.VISIBLE) {
                return
            }
            // ResizeActivity starts with request code 9102; a RESULT_OK outside a container host
            // dismisses this screen in onActivityResult.
            activity?.intentFor<ResizeActivity>(
                "argProject" to project.toJsonString(),
                "argEditorCurrentPage" to currentPosition + 1
            )?.let { startActivityForResult(it, 9102) }
            return
        }
        onPageSelect(0, true)
    }

    fun onPageChangeTemplate() {
        if (mainProgress?.visibility != View.VISIBLE) {
            // Asks for confirmation first because changing the template resets the user's changes.
            // For projects with a template set, the picker gets the restrictions and the template,
            // with argShowSet true only for restricted users. Other unrestricted users get the
            // plain picker, and restricted users without a set get nothing.
            alertCompat(
                R.string.changing_the_design_template_will_reset_your_changes_are_you_sure_q,
                R.string.change_template_q
            ) {
                addBreadcrumb("PageOrder onPageChangeTemplate: $currentPosition")
                positiveButton(R.string.change_template) {
                    addBreadcrumb("PageOrder: Change template reset msg confirmed")
                    val template = restrictedTemplate
                    if (template != null && template.isSet) {
                        activity?.intentFor<PickTemplateActivity>(
                            "argProject" to project.toJsonString(),
                            "argEditorCurrentPage" to args.getInt("argEditorCurrentPage"),
                            "index" to currentPosition,
                            "argRestrictions" to restrictions.toString(),
                            "argRestrictedTemplate" to restrictedTemplate!!.toJson(),
                            "argShowSet" to isRestrictedUser(),
                            "argPickTemplateFlowType" to if (activity is ContainerActivity) PickTemplateFlow.CHANGE_TEMPLATE
                            else PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
                        )?.let { startActivityForResult(it, 9100) }
                    } else if (!isRestrictedUser()) {
                        activity?.intentFor<PickTemplateActivity>(
                            "argProject" to project.toJsonString(),
                            "argEditorCurrentPage" to args.getInt("argEditorCurrentPage"),
                            "index" to currentPosition,
                            "argPickTemplateFlowType" to if (activity is ContainerActivity) PickTemplateFlow.CHANGE_TEMPLATE
                            else PickTemplateFlow.EDITOR_CHANGE_TEMPLATE
                        )?.let { startActivityForResult(it, 9100) }
                    }
                }
                noButton {
                    addBreadcrumb("PageOrder: Change template reset msg pressed no")
                }
            }.showSafely()
        }
    }

    fun onPageAnimation() {
        addBreadcrumb("PageOrder onPageAnimation: $currentPosition")
        if (currentPosition >= 0 && project.pages.size > currentPosition) {
            if (mainProgress?.visibility == View.VISIBLE) {
                return
            }
            // Opens the editor in animation mode for the selected page.
            editAnimations(currentPosition)
            return
        }
        onPageSelect(0, true)
    }

    /**
     * Always tears down the running editor and starts a new one for result 9100 with
     * cmdShowAnimation set, moving to the page by its pageId like onPageOpen does.
     */
    open fun editAnimations(position: Int) {
        isEditorActivity = activity != null && activity !is ContainerActivity
        val js = "AppBridge.editor.call('page', 'move_to', {'design_id': ${items[position].pageId}} )"
        val intent = activity?.intentFor<DesignEditorActivity>(
            "argProject" to project.toJsonString(),
            "argEditorCurrentPage" to position + 1,
            "argOnEditorLoadedJsStringToRun" to js,
            "cmdShowAnimation" to true
        ) ?: return
        BusEvent("cmdDestroyEditor").send()
        resetEditorState()
        startActivityForResult(intent, 9100, null)
    }

    /**
     * A 404 counts as success, so a design already gone from the server is still removed locally.
     * Afterwards the same index is selected again when a page now sits there, otherwise the page
     * before it. Example: deleting index 2 of three pages selects index 1, while deleting index 1
     * keeps index 1, which now holds the old third page.
     */
    open fun deleteDesign(page: ProjectPage) {
        FirestarterK(
            String.format("business/projects/%1\$s/pages/%2\$s", project.id, page.pageId),
            null,
            method = MethodType.DELETE
        ) { result ->
            if (result.result?.optString("status") != "success" && result.status != 204 && result.status != 404) {
                toastError()
            } else {
                // The index comes from items, and both lists are updated separately because items
                // may hold the extra add slot.
                val index = items.indexOf(page)
                project.pages.remove(page)
                remove(index)
                if (index < project.pages.size) {
                    onPageSelect()
                } else if (index > 0) {
                    onPageSelect(index - 1, true)
                } else {
                    onPageSelect(0, true)
                }
                updateProject(true)
            }
            // The progress is hidden whether the request succeeded or not.
            setMainProgressVisibility(View.GONE)
        }
    }

    /**
     * The server copies the design named in based_on. The local clone, taken before the request,
     * gets the new id from id or design_id and is inserted right after the original. Example:
     * duplicating index 1 of three pages inserts the copy at 2 and selects it.
     */
    open fun duplicateDesign(page: ProjectPage) {
        val body = jsonObject().put("based_on", page.pageId).toRequestBody()
        val newPage = page.clone()
        FirestarterK(
            String.format("business/projects/%s/pages", project.id),
            body,
            method = MethodType.POST
        ) { result ->
            val json = result.result
            if (json == null || !json.has("id") && !json.has("design_id")) {
                toastError()
                setMainProgressVisibility(View.GONE)
                return@FirestarterK
            }
            var index = items.indexOf(page) + 1
            newPage.pageId = if (json.has("id")) json.getLong("id") else json.getLong("design_id")
            // Clamps the insert point so it never passes the end of project.pages, which keeps the
            // add slot in items after every real page.
            if (index > project.pages.size) {
                index = project.pages.size
            }
            project.pages.add(index, newPage)
            add(index, newPage)
            onPageSelect(index, true)
            updateProject(true)
            setMainProgressVisibility(View.GONE)
        }
    }

    override fun onEventMainThread(event: BusEvent) {
        super.onEventMainThread(event)
        when (event.command) {
            "cmdUpdateCurrentPage" -> {
                if (event.project == project) {
                    val pageNumber = event.number
                    arguments?.putInt("argEditorCurrentPage", pageNumber)
                    arguments?.putString("argPreviewUrl", event.text)
                    if (event.flag == true) {
                        onPageSelect(pageNumber - 1)
                    }
                }
            }

            "cmdDeleteProject" -> {
                if (event.project == project) {
                    // Closes this screen when the project it shows is deleted.
                    dismiss()
                }
            }

            "cmdHidePageOrderProgress" -> setMainProgressVisibility(View.GONE)

            "cmdOnTheFlyJpegIsNowThere" -> {
                // Matches by project id in text and page id in number. Flag false marks the page
                // as pending, and then the row is redrawn, and the large preview too when that
                // page is selected.
                if (event.text == project.id) {
                    val index = items.indexOfFirst { event.number.toLong() == it.pageId }
                    if (index > -1) {
                        if (event.flag == false) {
                            pendingJpegIds.add(event.number.toLong())
                        }
                        notifyItemChanged(index)
                        if (index == currentPosition && isUsable()) {
                            onPageSelect()
                        }
                    }
                }
            }

            "cmdUpdateProjectInPageOrder" -> {
                // Matches by equality, then takes the event's instance, which may carry newer page
                // data, and stores it in the arguments before redrawing.
                if (event.project == project) {
                    project = event.project!!
                    arguments?.putString("argProject", project.toJsonString())
                    refresh()
                }
            }

            else -> toolbarActivity?.handleEvent(event)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Fullscreen reloads a stale project first and then retries through recursion. If the
        // project still needsReload after the fetch, an error is shown instead, so the recursion
        // happens at most once per fetch.
        if (item.itemId == R.id.fullscreen) {
            if (project.needsReload) {
                setMainProgressVisibility(View.VISIBLE)
                updateProject {
                    setMainProgressVisibility(View.GONE)
                    if (project.needsReload) {
                        toastError()
                    } else {
                        onOptionsItemSelected(item)
                    }
                }
            } else {
                activity?.intentFor<ViewerActivity>(
                    "argProject" to project.toJsonString(),
                    "argRestrictions" to restrictions.toString(),
                    "argFullscreen" to true,
                    "first_page" to currentPosition
                )?.let { startActivity(it) }
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles request codes 9100 (editor and template picker) and 9102 (resize). A container
        // host finishes on RESULT_OK, a RESULT_OK from resize elsewhere closes this screen, and
        // any other result only hides the progress.
        if (requestCode == 9100 || requestCode == 9102) {
            if (resultCode == Activity.RESULT_OK && activity is ContainerActivity) {
                activity?.finish()
            } else if (resultCode == Activity.RESULT_OK && requestCode == 9102) {
                dismiss()
            } else {
                setMainProgressVisibility(View.GONE)
            }
        }
    }

    /**
     * Row for the add slot. It binds nothing and appends a page through onPageAdd(-1).
     */
    inner class AppendPageViewHolder(v: View) : ViewHolder(v, false) {

        init {
            pageOrder.button.appendPage.set(v)
            v.setOnClickListener {
                onPageAdd(-1)
            }
        }

        override fun bind(position: Int, item: ProjectPage) {
        }
    }

    /**
     * Allows drags in all four directions and no swiping. onMove moves rows on screen while
     * remembering the first source and the latest target, and clearView commits the whole move
     * once at drop.
     */
    inner class DragAndDrop : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
    ) {
        var dragFrom = -1
        var dragTo = -1

        /**
         * Converts the remembered adapter positions with getItemIndex, moves the page in both
         * project.pages and items, and PATCHes the full page id order to the server. On a null
         * result both lists are moved back and the list is redrawn; on success the project is
         * cached again. Example: dragging index 0 to 2 in [A, B, C] sends [B, C, A].
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            var error: Throwable? = null
            try {
                super.clearView(recyclerView, viewHolder)
                val from = getItemIndex(dragFrom)
                val to = getItemIndex(dragTo)
                if (from != to && from > -1 && to > -1) {
                    Analytics.track("Drag and drop pages")
                    setMainProgressVisibility(View.VISIBLE)
                    project.pages.add(to, project.pages.removeAt(from))
                    items.add(to, items.removeAt(from))
                    val pages = JSONArray()
                    for (page in project.pages) {
                        pages.put(jsonObject().put("id", page.pageId))
                    }
                    val body = jsonObject().put("pages", pages)
                    FirestarterK(
                        String.format("business/projects/%s", project.id),
                        body.toRequestBody(),
                        method = MethodType.PATCH
                    ) { result ->
                        if (result.result == null) {
                            project.pages.add(from, project.pages.removeAt(to))
                            items.add(from, items.removeAt(to))
                            refresh()
                            toastError()
                        } else {
                            updateProject(true)
                        }
                        setMainProgressVisibility(View.GONE)
                    }
                }
            } catch (t: Throwable) {
                // Cancellation is rethrown so it reaches the coroutine machinery; any other error
                // is logged and shown as a toast.
                if (t is CancellationException) {
                    throw t
                }
                logException(6, t)
                error = t
            }
            if (error != null) {
                toast(R.string.error)
            }
            // Resets the drag state for the next gesture and shrinks the row back from the 1.2
            // scale set in onSelectedChanged.
            dragFrom = -1
            dragTo = -1
            viewHolder.itemView.animate().setDuration(100L).scaleX(1f).scaleY(1f)
        }

        /**
         * Only page rows can be dragged; the add slot returns no directions.
         */
        override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            if (viewHolder is PageViewHolder) super.getDragDirs(recyclerView, viewHolder) else 0

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Refuses moves while a server request is in progress.
            if (mainProgress?.visibility == View.VISIBLE) {
                return false
            }
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            // Only the first onMove of a gesture sets dragFrom, because later calls start from
            // positions the row reached on the way.
            if (dragFrom < 0) {
                dragFrom = from
            }
            // Moves onto or from the add slot are refused, so it stays last.
            if (viewHolder is PageViewHolder && target is PageViewHolder) {
                dragTo = to
                moveItem(from, to)
                return true
            }
            return false
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder.itemView.animate().setDuration(100L).scaleX(1.2f).scaleY(1.2f)
            }
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }
    }

    inner class PageViewHolder(v: View) : ViewHolder(v) {

        private val card by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<CardView>(R.id.flPreview) }
        private val image by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivPage) }
        private val pageLabel by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvPage) }
        private val selectedIcon by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.ivSelected) }
        private val selectionBox by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.vSelectionBox) }
        /**
         * Read from the layout once so every bind can restore it before loading; a successful load
         * sets the background to 0, which is transparent.
         */
        private val defaultCardColor: ColorStateList = card.cardBackgroundColor

        init {
            // The first holder created after enableDragAndDrop set the flag clears it and shows
            // the drag hint once the row has been laid out.
            if (showShowcase) {
                showShowcase = false
                onLaidOutInRecycler(v) {
                    this@PageOrder.displayShowcase(
                        showcaseTarget(R.string.long_press_and_drag_a_design_to_change_the_page_order),
                        R.string.prefsShowcasePageOrder,
                        dismissOnClick = true,
                        singleUse = true
                    )
                }
            }
        }

        override fun bind(position: Int, item: ProjectPage) {
            val isCurrent = isViable(position)
            val printProduct = project.printProduct
            selectedIcon.visibility = if (isCurrent) View.VISIBLE else View.GONE
            selectionBox.visibility = if (isCurrent) View.VISIBLE else View.GONE

            whenBound(position) {
                // Thumbnail adjustments: no caching for temporary projects, print product styling,
                // and decoratePreview with 12dp corners, which is told whether an on-the-fly image
                // is expected.
                val decorate: Recycler<*>.(RequestCreator, Boolean) -> Unit = { creator, onTheFly ->
                    if (project.isTemporary) {
                        creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                    }
                    printProduct?.applyTo(creator, true)
                    creator.decoratePreview(item, this, cornerRadius = dpToPx(12), onTheFly = onTheFly)
                }
                // Reset first because a recycled holder may still show the transparent background
                // of an earlier page.
                card.setCardBackgroundColor(defaultCardColor)

                if (project.isPdf) {
                    activity?.loadPdfPage(
                        project, position, image,
                        renderSize = RenderSize.SMALL,
                        isStillBound = { position == itemPosition }
                    ) { creator, onTheFly ->
                        val fragment = recycler as? PageOrder
                        // The callback reaches the fragment through recycler and does nothing when
                        // it is missing or not usable.
                        if (fragment != null && fragment.isUsable()) {
                            fragment.decorate(creator, onTheFly)
                        }
                    }
                } else {
                    val url = item.getSizedThumbnailUrl("/344/", project)
                    val modification: Recycler<*>.(RequestCreator) -> Unit = { creator ->
                        this@PageOrder.decorate(creator, (this as PageOrder).pendingJpegIds.contains(item.pageId))
                    }
                    // Same fallback chain as the large preview, at size /344/. A pending JPEG
                    // counts as loaded for the background, and every step checks itemPosition ==
                    // position so a recycled holder never shows a stale result.
                    loadImage(url, image, target = this, modification = modification) { loaded ->
                        if ((loaded || (recycler as? PageOrder)?.pendingJpegIds?.contains(item.pageId) == true) &&
                            itemPosition == position
                        ) {
                            card.setCardBackgroundColor(0)
                        } else if (!loaded && itemPosition == position) {
                            val onTheFlyUrl = item.getSizedThumbnailUrl("/344/", fallback = true).takeIf { it != url }
                            loadImage(onTheFlyUrl, image, target = this, modification = modification) { loadedOnTheFly ->
                                if (loadedOnTheFly && onTheFlyUrl != null) {
                                    copyCachedImage(recycler?.hostActivity, url, onTheFlyUrl)
                                } else if (itemPosition == position) {
                                    this@PageOrder.checkConnection { online ->
                                        if (position == itemPosition) {
                                            val fragment = recycler as? PageOrder
                                            if (fragment != null) {
                                                // When this row is the page the editor reported and
                                                // the device is online, the editor's preview URL is
                                                // loaded into the large preview.
                                                if (position == fragment.args.getInt("argEditorCurrentPage") - 1 && online) {
                                                    val previewUrl = fragment.args.getString("argPreviewUrl")
                                                    if (!previewUrl.isNullOrEmpty()) {
                                                        fragment.loadImage(
                                                            previewUrl, fragment.pageImage,
                                                            target = fragment, modification = modification
                                                        )
                                                    }
                                                }
                                                // Generation is requested even when a preview was
                                                // shown; onRecycled cancels it with the same page
                                                // number and size.
                                                fragment.project.requestOnTheFlyJpeg(
                                                    fragment.hostActivity ?: return@checkConnection,
                                                    position + 1, item, "/344/"
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The label is set outside whenBound, so it updates on every bind.
            pageLabel.text = withLocaleDigits(project.pageLabel(position, printProduct))
        }

        /**
         * Cancels the on-the-fly request for the recycled row's page, using the same one-based
         * number and /344/ size that bind used.
         */
        override fun onRecycled(position: Int) {
            val item = items.getOrNull(position) ?: return
            project.cancelOnTheFlyJpeg(position + 1, item, "/344/")
        }
    }

    companion object {
        /**
         * View type for the add slot, distinct from 0 and -3, the types of page rows.
         */
        const val VIEW_TYPE_ADD = 1
    }
}
