/*
 * Routes a tap on a template list item to a paywall, a permission or credit check, a viewer, a
 * nested screen, the editor or an installed companion app. Implementers supply the items, the host
 * fragment, the pick flow and the restriction state. select tries each case in turn, and several
 * cases call select again once the missing data arrives, passing that data in so the same case is
 * not taken twice. load turns the item into template JSON and then, by pickTemplateFlow, reopens
 * the editor, adds a page, or creates a project on the server before the editor starts.
 * onEventMainThread feeds bus events back into select and load, matching credit events by this
 * object's hashCode, which baseIntentParams also sends as "item". Cache ages stored per dataKey
 * are compared with the number at the front of versioned endpoints to tell whether list data is
 * stale.
 */
package com.dorderio.app.fragments.template

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Campaign
import com.dorderio.app.model.DesignTemplate
import com.dorderio.app.model.Event
import com.dorderio.app.model.ProjectFolder
import com.dorderio.app.model.GridTemplate
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.SizeHolder as Template
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.sendCommand
import com.dorderio.app.utilities.*
import com.dorderio.businesscards.R
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.stringPref
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.*
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlin.math.max

/**
 * Shared template-picking behaviour for a template list screen. It decides whether a tap opens a
 * viewer, a sub-screen, a credit or premium prompt, the editor, or the Dorderio app, and builds
 * the editor JavaScript for each pick flow.
 */
interface TemplateActions : TemplateCallbacks {

    /**
     * Chooses which branch load takes (change template, add page or create), and it is forwarded
     * to opened screens as argPickTemplateFlowType.
     */
    var pickTemplateFlow: PickTemplateFlow

    /** Whether supported templates are handed over to an installed Dorderio app. */
    val allowOpenInDorderio: Boolean get() = prefersDorderioApp()

    /** Whether the templates the user owns are known already, so a pick needs no expenses fetched first. */
    val expensesFetched: Boolean get() = Cache.ownedTemplates.isNotEmpty()

    /**
     * When non-null, this replaces companyId as the company whose template endpoint isDataTooOld
     * checks, unless the show-all staff case applies.
     */
    val companyIdOverride: String?

    var layoutFormat: LayoutFormat?

    fun notifyDataSetChanged(updateAppBarShadow: Boolean = false)

    /**
     * Default restrictions for select and load. Function flags are read from it through
     * hasFunction, and when it is null for a brand-restricted multipage or permissioned template,
     * select fetches the permissions first.
     */
    var restrictions: JSONObject?

    val companyId: String

    /**
     * Fallback template for the credit event when the event carries none, and its presence turns
     * on the page-to-index mapping there. In load, a blank design in brand-restricted mode takes
     * its id as templateId.
     */
    var restrictedTemplate: RestrictedTemplate?

    fun notifyItemChanged(position: Int)

    override fun setRefreshing(refreshing: Boolean)

    fun setProgressVisible(visible: Boolean)

    /**
     * Host screen used for navigation, arguments, lifecycle scope and progress. Its pageIndex()
     * picks the project design that the change and add flows target.
     */
    val fragment: ScreenFragment

    /**
     * Key under which the cache age is stored by updateDataAge and read by isDataTooOld.
     */
    val dataKey: String

    /**
     * Project being edited. The change-template flows dereference it with !!, so it must be set
     * when those flows run.
     */
    var project: Project?

    val items: List<Template>

    /**
     * When true, several select branches are skipped, the page order and add page functions are
     * checked in restrictions, and blank designs reuse restrictedTemplate's id.
     */
    val brandRestricted: Boolean

    /**
     * When true, items mix restricted template pages with other entries, and page numbers are
     * worked out by counting only the RestrictedTemplate entries before a position.
     */
    fun hasRestrictedPages(): Boolean

    /** Whether templates are picked to change a project that is being edited. */
    fun isEditingProject(): Boolean = false

    /**
     * Forwarded as argShowAll. For internal users it also switches the staleness check to the
     * shared company.
     */
    val showAll: Boolean

    /**
     * False when layoutFormat is null. A locked format stops select at a paywall before any other
     * check.
     */
    val isLocked: Boolean
        get() = layoutFormat?.isLocked == true

    /**
     * Format for a single item. baseIntentParams falls back to layoutFormat when this is null, and
     * the result drives the credit cost, the size JSON and the campaign lookup.
     */
    fun getFormatForTemplate(template: Template): LayoutFormat?

    suspend fun previewUrlFor(v: View, position: Int, item: Template): Uri? = null

    /**
     * Lets the maps from baseIntentParams be spread into the vararg intent and fragment argument
     * builders.
     */
    fun <K, V> Map<K, V>.toPairs(): Array<Pair<K, V>> = toList().toTypedArray()

    /**
     * Null when the item has no format, when the format has no campaign id, or when no campaign
     * with that id is in the company's list.
     */
    fun getCampaignFor(template: Template): Campaign? {
        val campaignId = getFormatForTemplate(template)?.campaignId ?: return null
        return Dorderio.formatsRepository.campaigns(companyId).firstOrNull { it.id == campaignId }
    }

    /**
     * Stores the number before '?' in the endpoint as the cache age for the key, but only when the
     * endpoint's env matches the templates env. Example: ("42?consume", env) stores 42. Returns
     * null on an env mismatch or a failed parse; otherwise it returns whatever setCacheAge gives,
     * which is null without a recycler cache.
     */
    fun updateDataAge(dataKey: String = this.dataKey, templatesApi: Pair<String, String>): Unit? {
        if (templatesApi.second != ServerConfig.templatesEnv) return null
        return try {
            AppHooks.recyclerCache?.setCacheAge(dataKey, templatesApi.first.substringBefore('?').toLong())
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // A non-numeric prefix makes toLong throw, so the failure is logged and null is
            // returned.
            logWithPriority(5, t)
            null
        }
    }

    /**
     * True when the server endpoint for this format or campaign carries a higher number than the
     * stored cache age, false when it does not, and null when no check applies or the number
     * cannot be read.
     */
    fun isDataTooOld(
        dataKey: String = this.dataKey,
        isSearching: Boolean,
        format: LayoutFormat?,
        campaignId: Long?
    ): Boolean? {
        // && binds before ||, so no check runs while searching, or when there is no campaign id
        // and the format is either missing or has the COLLAGE_COLLECTION key.
        if (isSearching || campaignId == null && (format == null || format.key == "COLLAGE_COLLECTION")) return null
        // Staff viewing all templates are checked against the shared "dorderio" company. Everyone
        // else uses the override company if set, or their own.
        val company = if (showAll && isInternalUser()) "dorderio" else companyIdOverride ?: companyId
        // A format takes precedence over the campaign id when both are set.
        val path = if (format != null) {
            "brand/companies/%1\$s/formats/%2\$s/templates?consume".format(company, format.id)
        } else {
            "brand/companies/%1\$s/campaigns/%2\$s/templates?consume".format(company, campaignId)
        }
        val (endpoint, env) = Dorderio.versionedEndpointsRepository.resolveEndpoint(path, "")
        // As in updateDataAge, an endpoint from another environment is not compared.
        if (env != ServerConfig.templatesEnv) return null
        // Example: endpoint "50?consume" against a stored age of 40 gives true. Without a recycler
        // cache the stored age counts as 0, so any positive number is newer.
        return try {
            // the number in front of '?' is compared with the age stored for this data key
            endpoint.substringBefore('?').toLong() > (AppHooks.recyclerCache?.getCacheAge(dataKey) ?: 0L)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logWithPriority(5, t)
            null
        }
    }

    /**
     * Common arguments for the viewer, credit and nested screens. Explicit format and
     * restricted-template strings win; otherwise the item's own format, then this.layoutFormat, is
     * serialized. A RestrictedTemplate goes only under argRestrictedTemplate with argTemplate
     * null, and any other item goes under argTemplate. The editor page falls back from the
     * parameter to the fragment argument, then to 0.
     */
    fun baseIntentParams(
        item: Template,
        currentPage: Int? = null,
        layoutFormat: String? = null,
        restrictedTemplate: String? = null
    ): Map<String, Any?> = mapOf(
        "argLayoutFormat" to (layoutFormat ?: (getFormatForTemplate(item) ?: this.layoutFormat)?.toJsonString()),
        "argRestrictedTemplate" to (restrictedTemplate ?: (item as? RestrictedTemplate)?.toJsonString()),
        "argTemplate" to (if (item is RestrictedTemplate) null else item.toJsonString()),
        "argShowAll" to showAll,
        "argProject" to project?.serialize(),
        "argEditorCurrentPage" to (currentPage ?: fragment.arguments?.getInt("argEditorCurrentPage") ?: 0),
        "argPickTemplateFlowType" to pickTemplateFlow,
        "index" to fragment.pageIndex(),
        "item" to hashCode()
    )

    /**
     * Dispatches bus commands by name; commands not listed here are ignored.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdNotifyOwnedTemplatesChanged" -> notifyDataSetChanged()
            "cmdStartTemplateAutomationActivity" -> if (fragment.isActive && event.flag != true) {
                // Both the event's position and its id must match the item found there, so a stale
                // position after the list changes does nothing.
                val template = items.getOrNull(event.position)
                if (template is RestrictedTemplate && template.id == event.id) {
                    // A premium template needs a premium user. Otherwise a signed-in user opens
                    // the automation screen, and anyone else is asked to sign in.
                    if (template.isPremium && !isPremiumUser) {
                        fragment.activity.showPaywall("Automate premium template")
                    } else if (isSignedIn()) {
                        // Without a campaign, the company id falls back to 0 and the campaign id
                        // and title go out as null.
                        val campaign = getCampaignFor(template)
                        fragment.intentFor<TemplateAutomationActivity>(
                            "argTemplateId" to template.id,
                            "argCampaignId" to campaign?.id,
                            "argCompanyId" to (campaign?.companyId ?: 0L),
                            "text" to campaign?.title
                        )?.let { fragment.startActivity(it) }
                    } else {
                        fragment.promptSignIn()
                    }
                }
            }
            "cmdUseCreditOnTemplate" -> if (event.position == hashCode()) {
                // Only events whose position equals this object's hashCode are handled. The
                // template comes from the event, else from restrictedTemplate; with neither, the
                // event is dropped.
                val template = event.item as? Template ?: restrictedTemplate ?: return
                // While a restricted template is set, the event's page counts only restricted
                // entries. It is mapped to an index into items by adding the other entries skipped
                // on the way. Example: items [R, X, R, R] and page 2: index 0 counts one, X is
                // skipped once, index 2 counts the second, so the index is 2 + 1 = 3.
                val pageIndex = if (restrictedTemplate != null) {
                    (event.data as? Int)?.let { page ->
                        var adjusted = page
                        if (restrictedTemplate != null) {
                            // only restricted template pages count, other items in between are skipped
                            var counted = 0
                            var skipped = 0
                            while (counted < adjusted) {
                                if (items[counted + skipped] is RestrictedTemplate) {
                                    counted++
                                    continue
                                }
                                skipped++
                            }
                            adjusted += skipped
                        }
                        adjusted
                    }
                } else null
                // Without a page, the template's own position is used. indexOf gives -1 when the
                // template is not in items, and then nothing is loaded.
                val index = pageIndex ?: items.indexOf(template)
                if (index > -1) {
                    // The start page passed on is the event page plus one, but at least 1: page 2
                    // becomes 3, and no page gives max(1, -1) = 1.
                    load(
                        index, template,
                        previewOverrideUrl = event.text,
                        useCreditStartingOnPage = max(1, (event.data as? Int)?.plus(1) ?: -1)
                    )
                }
            }
            "cmdOpenTemplateEdit" -> if (fragment.isActive) {
                val template = items.getOrNull(event.position)
                if (template is RestrictedTemplate && template.id == event.id) {
                    // skipViewer follows the event flag, and a null flag counts as false.
                    select(null, event.position, template, skipViewer = event.flag == true)
                }
            }
        }
    }

    /**
     * Builds the template JSON for the item and dispatches on pickTemplateFlow. usingCredit
     * defaults to the design template's credit cost for the format, or 1 for other items. Any
     * failure other than cancellation is reported, hides progress and shows the error on the
     * activity.
     */
    fun load(
        position: Int,
        item: Template,
        itemView: View? = null,
        format: LayoutFormat? = getFormatForTemplate(item),
        restrictions: JSONObject? = this.restrictions,
        usingCredit: Int = (item as? DesignTemplate)?.getCreditCost(format) ?: 1,
        previewOverrideUrl: String? = null,
        useCreditStartingOnPage: Int? = null,
        skipViewer: Boolean = false
    ) {
        try {
            // A grid template, or a design template with id 0, counts as blank: it carries no
            // designed template, only a size.
            val isBlank = item is GridTemplate || item is DesignTemplate && item.id == 0L

            // With a null format every value is null, and JSONObject.put with a null value removes
            // the key, so the object ends up empty.
            fun formatJson(): JSONObject = jsonObject()
                .put("width", format?.width)
                .put("height", format?.height)
                .put("unit", format?.unit)

            // The format id comes from the format, then from the design template, else 0, which
            // the code treats as no format id.
            val formatId = format?.id ?: (item as? DesignTemplate)?.formatId ?: 0L
            var templateId: Long? = null
            var pageNumber: Int? = null
            val params = jsonObject()
            // Only the item type decides templateParams. templateId and pageNumber are set on the
            // side, for restricted items and for brand-restricted blank designs.
            val templateParams: JSONObject? = when (item) {
                is RestrictedTemplate -> {
                    templateId = item.id
                    val page = if (hasRestrictedPages()) {
                        // In mixed lists the page is the item's one-based place among the
                        // restricted entries. Example: items [R, X, R, R] at position 3 have one
                        // other entry before it, giving 3 - 1 + 1 = 3.
                        position - items.subList(0, position).count { it !is RestrictedTemplate } + 1
                    } else {
                        // Otherwise the start page from the credit event is used, or page 1.
                        useCreditStartingOnPage ?: 1
                    }
                    pageNumber = page
                    JSONObject().put("restricted", JSONObject().put("page", page).put("id", item.restrictionId))
                }
                is DesignTemplate -> if (!isBlank) {
                    // A non-blank design template sends its size and the designed template id.
                    JSONObject().put("size", formatJson()).put("designed", JSONObject().put("id", item.id))
                } else {
                    // A blank design sends no template JSON. In brand-restricted mode it is tied
                    // to restrictedTemplate's id instead.
                    if (brandRestricted) templateId = restrictedTemplate?.id
                    null
                }
                is GridTemplate -> JSONObject()
                    .put(
                        "grid",
                        JSONObject().put("number_of_photos", item.photos.length()).put("index_in_set", item.indexInSet)
                    )
                    .apply {
                        // Next to the photo count and set index, a grid also sends the size and,
                        // when non-zero, the format id.
                        put("size", formatJson())
                        if (formatId != 0L) put("format", formatId)
                    }
                else -> null
            }
            // Without a template id, the create request names the format, or a custom size when
            // the format id is 0.
            if (templateId == null) {
                if (formatId != 0L) params.put("format", formatId) else params.put("custom_format", formatJson())
            }
            val activity = fragment.toolbarActivity
            // Nothing starts once the activity is destroyed, but a null activity does not stop the
            // flow.
            if (activity == null || activity.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                when (pickTemplateFlow) {
                    PickTemplateFlow.CHANGE_TEMPLATE, PickTemplateFlow.EDITOR_CHANGE_TEMPLATE -> {
                        // The editor page argument is one-based, so it is shifted down to compare
                        // with pageIndex; a missing argument reads as 0 and becomes -1.
                        val currentPage = fragment.args.getInt("argEditorCurrentPage") - 1
                        val index = fragment.pageIndex()
                        // The move script targets the project design at the fragment's page index.
                        val moveToPage = "AppBridge.editor.call('page', 'move_to', {'design_id': " +
                                project!!.designs[index].id + "} )"
                        val setTemplate = "AppBridge.design.set('template', " + templateParams + ")"
                        // In the plain change flow, or when the editor is already on the target
                        // page, the template is set on load. Otherwise the editor first moves to
                        // the page, and the set-template script runs when the page changes.
                        val intent = fragment.intentFor<DesignEditorActivity>(
                            "argProject" to project!!.serialize(),
                            "argEditorCurrentPage" to index + 1,
                            "argOnEditorLoadedJsStringToRun" to
                                    if (pickTemplateFlow != PickTemplateFlow.EDITOR_CHANGE_TEMPLATE || currentPage == index) setTemplate
                                    else moveToPage
                        )?.apply {
                            if (pickTemplateFlow == PickTemplateFlow.EDITOR_CHANGE_TEMPLATE && currentPage != index) {
                                putExtra("argOnPageChangedJsStringToRun", setTemplate)
                            }
                            addFlags(537001984) // FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_REORDER_TO_FRONT
                        }
                        if (intent != null) {
                            // From inside the editor, the new editor intent starts and the current
                            // activity then returns RESULT_OK and finishes. Other flows start the
                            // editor for a result with request code 9100.
                            if (pickTemplateFlow == PickTemplateFlow.EDITOR_CHANGE_TEMPLATE) {
                                fragment.toolbarActivity?.let { editorActivity ->
                                    editorActivity.startActivityThen(intent) {
                                        editorActivity.setResult(Activity.RESULT_OK)
                                        editorActivity.finish()
                                    }
                                }
                            } else {
                                fragment.startActivityForResult(intent, 9100)
                            }
                        }
                    }
                    // Add-page flows go straight to the editor with the current project and
                    // addPage set to true.
                    PickTemplateFlow.ADD_PAGE, PickTemplateFlow.EDITOR_ADD_PAGE -> loadEditorForProjectAndSetFormatAndParams(
                        position, item, itemView, format, true, project, previewOverrideUrl, isBlank, templateParams,
                        hasStartingPage = useCreditStartingOnPage != null, skipViewer = skipViewer
                    )
                    // Create first posts a new design to the server, then opens the editor for the
                    // created project from the callback.
                    PickTemplateFlow.CREATE -> createProjectFromTemplate(
                        position, item, templateId, formatId, (item as? DesignTemplate)?.isPremium == true,
                        usingCredit, params
                    ) { createdProject, projectId, folder ->
                        if (pickTemplateFlow == PickTemplateFlow.CREATE) {
                            // In brand-restricted mode with the page order function, a project
                            // with fewer than 2 designs does not move to a page.
                            if (brandRestricted && hasFunction(restrictions, "function_change_page_order")
                                && (createdProject?.designs?.size ?: 0) < 2
                            ) {
                                pageNumber = null
                            }
                        } else {
                            pageNumber = null
                        }
                        // A non-blank pick without a template id passes no template JSON to the
                        // editor.
                        loadEditorForProjectAndSetFormatAndParams(
                            position, item, itemView, format, false, createdProject, previewOverrideUrl, isBlank,
                            if (!isBlank && templateId == null) null else templateParams, projectId, pageNumber,
                            folder, useCreditStartingOnPage != null, skipViewer
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            reportException(Exception("Template $item", t))
            fragment.setProgressVisibility(View.GONE)
            fragment.activity?.reportError(t)
        }
    }

    /**
     * Posts a new design to the user's company with the template or format, the current folder and
     * extra flags. On success, the parsed project, its id and the folder go to the callback; on
     * failure, progress is hidden, an error shows and the callback never runs. Premium status is
     * read before the request, so a change during the request does not affect the notice below.
     */
    fun createProjectFromTemplate(
        position: Int,
        item: Template,
        templateId: Long?,
        formatId: Long,
        isPremium: Boolean,
        usingCredit: Int,
        params: JSONObject = jsonObject(),
        callback: (Project?, String, Long) -> Unit
    ) {
        fragment.setProgressVisibility(View.VISIBLE)
        val premiumUser = isPremiumUser
        val folder = ProjectFolder.getCurrentFolderId()
        // A template id wins over a format id. With neither, params keep what the caller put in,
        // such as load's custom format.
        if (templateId != null) {
            params.put("template", templateId)
        } else if (formatId != 0L) {
            params.put("format", formatId)
        }
        // A folder id of 0 is not sent.
        if (folder != 0L) params.put("folder", folder)
        // Generated template screens ask the server to replace placeholders.
        if (fragment.screen == Screen.GENERATED_TEMPLATES) params.put("replace_placeholders", true)
        if (isWattpadFlavor()) {
            val wattpadParams = userPrefs().stringPref("prefsKeyWattpadParams")
            // For this flavor, a stored query string may carry a story id that becomes the
            // external reference. Example: "a=1&STORYID=77&b=2" is rewritten to "storyId=", and
            // the value read is 77.
            if (wattpadParams.contains("storyId=", true)) {
                // the key is matched case-insensitively, so its spelling is normalized before extracting the value
                params.put(
                    "external_reference",
                    wattpadParams.replace("storyId=", "storyId=", true).substringAfter("storyId=").substringBefore('&')
                )
            }
        }
        FirestarterK<JSONObject>(
            fragment.lifecycleScope,
            endpoint = "brand/companies/%s/designs".format(userCompanyId()),
            params = params.toJsonBody(),
            env = ServerConfig.apiEnv,
            method = MethodType.POST,
            parseErrorResponse = true
        ) { result ->
            val createdProject = result.result?.let { Project.fromJson(it) }
            if (createdProject != null) {
                // A premium template taken with credit by a non-premium user changes the owned
                // templates, so lists are told to refresh.
                if (isPremium && !premiumUser && usingCredit > 0) sendCommand("cmdNotifyOwnedTemplatesChanged")
                callback(createdProject, createdProject.id, folder)
            } else {
                fragment.setProgressVisibility(View.GONE)
                fragment.showError()
            }
        }
    }

    /**
     * Works out the editor URL and the script to run once the editor loads, then starts the
     * editor. Mixed restricted lists adding a page or a blank design add a design of the right
     * size. Unrestricted picks with a format and no server-created project get a create or reopen
     * URL. Everything else only moves to a page or sets the template on the given project or
     * project id.
     */
    private fun loadEditorForProjectAndSetFormatAndParams(
        position: Int,
        item: Template,
        itemView: View?,
        format: LayoutFormat?,
        addPage: Boolean,
        project: Project?,
        previewOverrideUrl: String?,
        isBlank: Boolean,
        params: JSONObject?,
        projectId: String? = null,
        pageNumber: Int? = null,
        folder: Long = ProjectFolder.getCurrentFolderId(),
        hasStartingPage: Boolean = false,
        skipViewer: Boolean = false
    ) {
        logD("PickTemplate: loadEditorForProjectAndSetFormatAndParams: pid:" + project?.id + ", params: " + params)
        logD("flow: " + pickTemplateFlow + ", project: " + project?.id + ", format: " + format?.key + ", params: " + params)
        var jsString: String? = null
        // The page number is the fragment's page index plus one; a negative index leaves it out.
        val pageNumberJs = if (fragment.pageIndex() < 0) "" else "'page_number': " + (fragment.pageIndex() + 1) + ", "
        val url: String?
        if (hasRestrictedPages() && (isBlank || addPage)) {
            // Size falls back from the format to the project's first design, then to 1024 by 1024
            // px.
            val width: Number = format?.width ?: project?.designs?.firstOrNull()?.width ?: 1024
            val height: Number = format?.height ?: project?.designs?.firstOrNull()?.height ?: 1024
            val unit = format?.unit ?: project?.designs?.firstOrNull()?.unit ?: "px"
            // Example: page index 1 and a 300 by 200 px format give { 'page_number': 2, 'size':
            // {'width': 300, 'height': 200, 'unit': 'px'} }.
            val size = "{ " + pageNumberJs + "'size': {'width': " + width + ", 'height': " + height + ", 'unit': '" +
                    unit + "'} }"
            // A blank pick only adds a page. Otherwise the template is set after the add promise
            // resolves.
            jsString = if (isBlank) {
                "AppBridge.project.call('design', 'add', " + size + ");"
            } else {
                "AppBridge.project.call('design', 'add', " + size +
                        ").then(function() { AppBridge.design.set('template', " + params + "); });"
            }
            url = null
        } else if (!brandRestricted && projectId == null && format != null) {
            val editorHost = ServerConfig.editorHost
            if (params != null || addPage) {
                val size = "{ " + pageNumberJs + "'size' : {'width': " + format.width + ", 'height': " + format.height +
                        ", 'unit': '" + format.unit + "'} }"
                if (addPage && params != null) {
                    // When no known layout format matches by id and exact size, the template is
                    // told to keep its stage size.
                    val knownFormat = Dorderio.formatsRepository.getLayoutFormats(companyId).firstOrNull {
                        it.id == format.id && it.height == format.height && it.width == format.width && it.unit == format.unit
                    }
                    if (knownFormat == null) params.put("keep_stage_size", true)
                    jsString = "AppBridge.project.call('design', 'add', " + size +
                            ").then(function() { AppBridge.design.set('template', " + params + "); });"
                } else if (addPage) {
                    jsString = "AppBridge.project.call('design', 'add', " + size + ");"
                } else {
                    jsString = "AppBridge.design.set('template', " + params + ");"
                }
                // The editor cache is cleared whenever a script is prepared in this branch.
                sendCommand("cmdEditorClearCache")
                logI("jsString: " + jsString)
            }
            // A new design opens the create URL with the format size, while adding a page reopens
            // the existing project by id.
            if (!addPage) {
                url = editorHost + ServerConfig.editorPath + "create?d=dorderio&clean=true&width=" + format.width +
                        "&height=" + format.height + "&unit=" + format.unit
            } else {
                // Adding a page needs a project. Without one, the error is reported and nothing
                // opens.
                if (project == null) {
                    reportException(Exception("No project in loadEditorForProjectAndSetFormatAndParams add flow"))
                    fragment.showError()
                    return
                }
                url = editorHost + ServerConfig.editorPath + "?id=" + project.id + "&clean=true"
            }
        } else {
            // With a page number the editor only moves there, and the template JSON is not
            // applied.
            if (pageNumber != null) {
                jsString = "AppBridge.editor.call('page', 'move_to', {'page_number' : " + pageNumber + "} );"
            } else if (params != null) {
                // A restricted template gets the template set only in brand-restricted mode, and
                // only with mixed pages or a single page.
                if (item !is RestrictedTemplate ||
                    brandRestricted && (hasRestrictedPages() || (item.pages?.size ?: 0) == 1)
                ) {
                    jsString = "AppBridge.design.set('template', " + params + ");"
                }
            }
            url = null
        }
        val restrictedTemplate = item as? RestrictedTemplate
        // The editor starts only when the fragment is ready, inside a session launch.
        if (fragment.isReady()) {
            fragment.launchWithSession {
                fragment.intentFor<DesignEditorActivity>(
                    "argProject" to project?.serialize(),
                    "argProjectId" to projectId,
                    "argUrl" to url,
                    "argOnEditorLoadedJsStringToRun" to jsString,
                    "argEditorCurrentPage" to pageNumber,
                    "argRestrictedTemplate" to restrictedTemplate?.toJsonString(),
                    "argLayoutFormat" to format?.toJsonString(),
                    "argPreviewUrl" to previewOverrideUrl
                )?.let { fragment.startActivity(it) }
            }
        }
    }

    /**
     * Decides what a tap does, checking in order: locked format, brand-restricted template without
     * permissions, restricted multipage template, unowned premium design template, empty grid,
     * then hand-over or load. The permission and credit branches call select again once their data
     * arrives, with the loaded restrictions passed in or the template now owned, so that branch is
     * not taken twice.
     */
    fun select(
        v: View?,
        position: Int,
        item: Template,
        restrictions: JSONObject? = this.restrictions,
        showOptions: Boolean = false,
        skipViewer: Boolean = false
    ) {
        try {
            val format = getFormatForTemplate(item)
            if (isLocked) {
                fragment.activity.showPaywall("Pick locked template")
            } else if (!allowOpenInDorderio && item is RestrictedTemplate && !hasRestrictedPages() && brandRestricted &&
                restrictions == null && (item.isMultipage || item.hasPermissions)
            ) {
                // Progress is shown before the permissions request and hidden when it answers,
                // whatever the result.
                fragment.setProgressVisibility(View.VISIBLE)
                FirestarterK<JSONObject>(
                    fragment.lifecycleScope,
                    endpoint = "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(companyId, item.id),
                    params = null,
                    env = ServerConfig.apiEnv,
                    method = MethodType.GET,
                    parseErrorResponse = false
                ) { result ->
                    fragment.setProgressVisibility(View.GONE)
                    val json = result.result
                    if (json != null) {
                        // Loaded permissions are broadcast with the template id. Then either the
                        // options event goes out, or select runs again with them as restrictions.
                        Event("cmdRestrictionsLoaded", item = json, id = item.id).send()
                        if (showOptions) {
                            val campaign = getCampaignFor(item)
                            Event(
                                "cmdShowTemplateOptions", campaign?.name, position,
                                item = item.isEditable, flag = campaign?.canEdit, id = item.id
                            ).send()
                        } else {
                            select(v, position, item, json, showOptions, skipViewer)
                        }
                    } else {
                        fragment.showError()
                    }
                }
            } else if (!allowOpenInDorderio && item is RestrictedTemplate && !hasRestrictedPages() && item.isMultipage &&
                (!brandRestricted || hasFunction(restrictions, "function_add_page")) &&
                (fragment.screen == Screen.GENERATED_TEMPLATES || pickTemplateFlow != PickTemplateFlow.CREATE ||
                        item.isPremium && !isPremiumUser && !Cache.ownedTemplates.contains(item.id) &&
                        (format == null || !format.isFree))
            ) {
                // The create flow outside generated screens opens the viewer with the credit cost.
                // Other cases push a new fragment of the current screen type, with the item's
                // arguments and any restrictions.
                if (fragment.screen != Screen.GENERATED_TEMPLATES && pickTemplateFlow == PickTemplateFlow.CREATE) {
                    fragment.intentFor<ViewerActivity>(
                        *baseIntentParams(item).toPairs(),
                        "argRequiredCredit" to item.getCreditCost(format)
                    )?.let { fragment.startActivity(it) }
                } else {
                    fragment.toolbarActivity?.let { activity ->
                        val screenFragment = (fragment.screen!! as Screen).create()
                        screenFragment.setArgs(*baseIntentParams(item).toPairs())
                        if (restrictions != null) screenFragment.args.putString("argRestrictions", restrictions.toString())
                        activity.addFragment(screenFragment, R.id.container, Transition.OPEN, true, true)
                    }
                }
            } else if (!allowOpenInDorderio && !brandRestricted && item is DesignTemplate && isSignedIn() &&
                item.isPremium && !isPremiumUser && !Cache.ownedTemplates.contains(item.id) &&
                (format == null || !format.isFree)
            ) {
                // Credit and expenses load only when missing. Each reply sets its flag and calls
                // checkCompletion, which acts once both are in, whatever order the replies come
                // in.
                var creditLoaded = !usesCredits
                var expensesLoaded = expensesFetched
                var ownedTemplatesHaveChanged = false
                var error = false

                // Once both flags are set and the fragment is alive, this shows an error, selects
                // again if the template is now owned, or goes on to the viewer, paywall or credit
                // screen. skipProgress avoids hiding a progress indicator that was never shown.
                fun checkCompletion(skipProgress: Boolean = false) {
                    if (!skipProgress && creditLoaded && expensesLoaded) fragment.setProgressVisibility(View.GONE)
                    if (creditLoaded && expensesLoaded && fragment.isAlive()) {
                        if (error) {
                            fragment.showError()
                        } else if (Cache.ownedTemplates.contains(item.id)) {
                            select(v, position, item, restrictions, showOptions)
                        } else if (fragment.screen != Screen.GENERATED_TEMPLATES &&
                            pickTemplateFlow == PickTemplateFlow.CREATE && item is RestrictedTemplate
                        ) {
                            fragment.intentFor<ViewerActivity>(
                                *baseIntentParams(item).toPairs(),
                                "argRequiredCredit" to item.getCreditCost(format)
                            )?.let { fragment.startActivity(it) }
                        } else if (!hasUnlimitedCredits() && availableCredits() < item.getCreditCost(format)) {
                            Analytics.track(
                                "Insufficient credits for template",
                                mapOf(
                                    "format" to (format?.key ?: item.formatId.toString()),
                                    "template" to ((item as? RestrictedTemplate)?.restrictionId ?: item.name
                                    ?: item.id.toString())
                                )
                            )
                            fragment.toolbarActivity?.showPaywall("Pick premium template")
                        } else if (usesCredits) {
                            fragment.lifecycleScope.launchSafely {
                                val previewUrl = if (v == null) null else previewUrlFor(v, position, item)
                                val intent = fragment.intentFor<AvailableCreditActivity>(
                                    *baseIntentParams(item).toPairs(),
                                    "argRequiredCredit" to item.getCreditCost(format)
                                )
                                if (intent != null) {
                                    // In mixed lists the index sent is the zero-based place among
                                    // the restricted entries, unlike the one-based page in load.
                                    if (hasRestrictedPages()) {
                                        intent.putExtra(
                                            "index",
                                            position - items.subList(0, position).count { it !is RestrictedTemplate }
                                        )
                                    }
                                    if (previewUrl != null) intent.putExtra("argPreviewUrl", previewUrl.toString())
                                    fragment.startActivity(intent)
                                }
                            }
                        } else {
                            fragment.toolbarActivity?.showPaywall("Pick premium template")
                        }
                    }
                    // The owned-templates notice goes out once both loads are done, even when an
                    // error was recorded.
                    if (creditLoaded && expensesLoaded && ownedTemplatesHaveChanged) {
                        sendCommand("cmdNotifyOwnedTemplatesChanged")
                    }
                }

                // With everything known, the decision runs at once without the progress indicator.
                if (expensesLoaded && creditLoaded) {
                    checkCompletion(true)
                } else {
                    fragment.setProgressVisibility(View.VISIBLE)
                    // Expenses load in the activity's scope rather than the fragment's, so the
                    // request is tied to the activity's lifecycle.
                    fragment.activity?.let { activity ->
                        activity.lifecycleScope.launch {
                            val expenses = Dorderio.formatsRepository.fetchExpenses()
                            // A missing or unsuccessful result counts as an error, and a missing
                            // result counts as unchanged.
                            if (expenses?.success != true) error = true
                            ownedTemplatesHaveChanged = expenses?.changed == true
                            expensesLoaded = true
                            checkCompletion()
                        }
                    }
                    if (!creditLoaded) {
                        // A null credit value marks an error.
                        fragment.toolbarActivity?.fetchCredits { credit ->
                            if (credit == null) error = true
                            creditLoaded = true
                            checkCompletion()
                        }
                    }
                }
            } else if (!allowOpenInDorderio && item is GridTemplate && item.photos.length() == 0) {
                // An empty grid opens the grid screen with the shared arguments, minus the
                // template entries.
                val params = baseIntentParams(item).toMutableMap()
                params.remove("argTemplate")
                params.remove("argRestrictedTemplate")
                fragment.toolbarActivity?.let { activity ->
                    val gridFragment = Screen.GRID_TEMPLATES.create()
                    gridFragment.setArgs(*params.toPairs())
                    activity.addFragment(gridFragment, R.id.container, Transition.OPEN, true, true)
                }
            } else {
                fragment.lifecycleScope.launchSafely {
                    // The Dorderio app needs a format or design template to build its create link.
                    // Otherwise it falls through to in-app handling.
                    if (allowOpenInDorderio && (format != null || item is DesignTemplate)) {
                        // The hand-over runs when either app variant is installed, and the pro
                        // variant's package is chosen when present.
                        val activity = fragment.activity
                        if (activity != null &&
                            (App.DORDERIO.isInstalled(activity) || App.DORDERIO_PRO.isInstalled(activity))
                        ) {
                            // Example: a format with campaign 5 and id 9 opens the web URL plus
                            // create/campaign/5/format/9.
                            val path = if (format != null) {
                                "campaign/" + format.campaignId + "/format/" + format.id
                            } else {
                                "format/" + (item as DesignTemplate).formatId
                            }
                            val intent = Intent(Intent.ACTION_VIEW, (ServerConfig.webUrl + "create/" + path).toUri())
                            val hasPro = fragment.activity?.let { App.DORDERIO_PRO.isInstalled(it) } == true
                            intent.setPackage((if (hasPro) App.DORDERIO_PRO else App.DORDERIO).packageName)
                            fragment.startActivity(intent)
                            return@launchSafely
                        }
                    }
                    // Signed-in users get either the options event or a load. The credit cost
                    // passed to load is the template's cost only for unowned premium design
                    // templates outside free formats; otherwise it is 0.
                    if (!allowOpenInDorderio && isSignedIn()) {
                        if (showOptions) {
                            val campaign = getCampaignFor(item)
                            val templateId = (item as RestrictedTemplate).id
                            Event(
                                "cmdShowTemplateOptions", campaign?.name, position,
                                item = item.isEditable, flag = campaign?.canEdit, id = templateId
                            ).send()
                        } else {
                            val creditToUse = if (item is DesignTemplate && isSignedIn() && item.isPremium &&
                                !isPremiumUser && !Cache.ownedTemplates.contains(item.id) &&
                                (format == null || !format.isFree)
                            ) {
                                item.getCreditCost(format)
                            } else {
                                0
                            }
                            load(position, item, v, format, restrictions, creditToUse, skipViewer = skipViewer)
                        }
                    } else {
                        // Users who are not signed in, or who are handed over to Dorderio without
                        // a usable link, get the viewer instead.
                        fragment.intentFor<ViewerActivity>(*baseIntentParams(item).toPairs())
                            ?.let { fragment.startActivity(it) }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // The report includes the fragment view, the position and the item count for context.
            reportException(
                Exception("view: " + fragment.view + ", position: " + position + ", items.size: " + items.size, t)
            )
            fragment.toolbarActivity?.reportError(t)
        }
    }
}
