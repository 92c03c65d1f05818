/*
 * A home screen fragment that extends the templates overview and also acts as a PDF editing entry
 * point, a custom format selector and a project creation entry. Most of its work is in
 * onEventMainThread, which turns bus events into dialogs, stacked fragments or started activities.
 * Unhandled events fall through to the TemplatesOverview and CustomFormatSelection handlers, while
 * PdfEditingEntryPoint sees every event first. Lifecycle callbacks call both the TemplatesOverview
 * and PdfEditingEntryPoint implementations explicitly so each keeps its own state. The fragment's
 * hashCode() tags dialogs and pickers it opens, so only results carrying that value are acted on
 * here. Search suggestions add fixed "my projects" and "all images" entries, and picking one
 * stores the query in user preferences before switching screens.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.DrawerItem
import com.dorderio.app.Screen
import com.dorderio.app.activity.DesktopFeaturesActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.TemplateAutomationActivity
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.activity.main.CreateProjectEntry
import com.dorderio.app.activity.main.CustomFormatSelection
import com.dorderio.app.activity.main.TeamActivity
import com.dorderio.app.fragments.tour.PdfEditingEntryPoint
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.model.FileSource
import com.dorderio.app.model.FormatSection
import com.dorderio.app.model.HomeSection
import com.dorderio.app.model.HomeSectionType
import com.dorderio.app.model.LibraryAsset
import com.dorderio.app.model.TemplateCollection
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.postEvent
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.appsEnabled
import com.dorderio.app.utilities.canAutomateTemplates
import com.dorderio.app.utilities.currentCompanyId
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.editorIntent
import com.dorderio.app.utilities.isAiEnabled
import com.dorderio.app.utilities.isAllImagesEnabled
import com.dorderio.app.utilities.isBusiness
import com.dorderio.app.utilities.isConvertEnabled
import com.dorderio.app.utilities.isFormatsLoaded
import com.dorderio.app.utilities.isGuest
import com.dorderio.app.utilities.isPdfEnabled
import com.dorderio.app.utilities.isPremiumUser
import com.dorderio.app.utilities.isShutterstockEnabled
import com.dorderio.app.utilities.isSubscriptionActive
import com.dorderio.app.utilities.isVideoEnabled
import com.dorderio.app.utilities.isVideoPartOptionsEnabled
import com.dorderio.app.utilities.offerUpgrade
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.shouldUseFluerApp
import com.dorderio.app.utilities.showUnavailableMessage
import com.dorderio.app.utilities.test.projects
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.postToUiThread
import com.dorderio.core.base.putString
import com.dorderio.core.util.Search
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.launchTask
import com.dorderio.core.util.openActivity
import com.dorderio.core.util.setBottomPadding
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.withRequestId
import de.greenrobot.event.EventBus
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dorderio.app.fragments.create.Suggestions.NamedItem as Suggestion

class Home : TemplatesOverview(), CustomFormatSelection, PdfEditingEntryPoint, CreateProjectEntry {
    companion object {
        /**
         * Suggestion ids compared in getSuggestionAction; they are checked before the COMPANY,
         * CAMPAIGN and FORMAT prefixes, so they must not start with those prefixes.
         */
        const val MY_PROJECTS_SEARCH_KEY = "SEARCH_MY_PROJECTS"
        const val ALL_IMAGES_SEARCH_KEY = "SEARCH_ALL_IMAGES"
    }

    override val screen = Screen.HOME

    /**
     * Evaluated once when the fragment is constructed, so a later change to guest status is not
     * reflected here.
     */
    val showCreateOptions = !isGuest

    /** Collections are automated in the other app when it is installed and this is not it. */
    private val automationInOtherApp: Boolean
        get() = shouldUseFluerApp()

    override val via = "home"

    var pickingPdf = false
    override var format: ConvertToPdfService.Format? = null
    var pages: Int? = null
    var convertingPdf = false
    var importingPdf = false
    var openingPdf = false
    override var awaitingPermissionResult = false
    override var pendingViewId: Int? = null
    override val isPdfOnly: Boolean
        get() = false
    private var allSupportedFormats = false

    override fun setAllSupportedFormats(value: Boolean) {
        allSupportedFormats = value
    }

    /**
     * Maps the loading flag to the shared progress indicator: true shows it, false hides it
     * completely rather than leaving empty space.
     */
    override fun setProjectLoading(loading: Boolean) = setProgressVisibility(if (loading) View.VISIBLE else View.GONE)

    override fun canRetry(): Boolean = true

    // Set when the screen is opened with the "try animation" action, handled once items are loaded
    override var requestingPdfForEditing = false

    override val fragment: Home
        get() = this

    override val hostActivity: ToolbarActivity?
        get() = toolbarActivity

    val isEditorScreen: Boolean
        get() = false

    override val folderId: Long?
        get() = null

    /**
     * Guests get a non-focusable screen; every other user gets a focusable one.
     */
    override fun getIsFocusable() = !isGuest

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // Adds 64dp to whatever bottom padding the list already has, so the last rows can scroll
        // clear of content drawn over the bottom edge.
        recyclerView.setBottomPadding(recyclerView.paddingBottom + 64.dpToPx.toInt())

        // Only on first creation, so a restored fragment does not reopen the collection.
        if (savedInstanceState == null) {
            val argTemplatesCollection = "argTemplatesCollection"

            if (arguments?.containsKey(argTemplatesCollection) == true) {
                // The argument holds an enum ordinal; getOrNull turns an out-of-range value such
                // as 99 into null, and then no collection is opened.
                val collection = TemplateCollection.values().getOrNull(requireArguments().getInt(argTemplatesCollection, TemplateCollection.ALL.ordinal))
                // Removed after reading so the collection is opened once, even if the arguments
                // are read again later.
                requireArguments().remove(argTemplatesCollection)
                collection?.let {
                    openCollection(it)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both supertypes declare onCreate, so each one has to be called by name.
        super<TemplatesOverview>.onCreate(savedInstanceState)
        super<PdfEditingEntryPoint>.onCreate(savedInstanceState)

        arguments.restoreState(savedInstanceState)

        if (savedInstanceState == null) {
            // Only records the request; the project is created in setItems once there are items to
            // show.
            if (arguments?.getString("argAction") == "cmdTryAnimation")
                requestingPdfForEditing = true
        }
    }

    override fun onEventMainThread(event: BusEvent) {
        super<PdfEditingEntryPoint>.onEventMainThread(event)

        when (event.id) {
            "cmdFabPressed" -> {
                // Acts only for a count of 0, on a lifted, active home view. Subscribers request
                // any supported file for editing; non-guests with neither PDF nor AI enabled are
                // sent to the CREATE drawer item; everyone else gets a picker dialog.
                if (event.count == 0 && liftOnScroll && hasActiveView()) {
                    when {
                        isSubscriptionActive() ->
                            requestAnySupportedFile(forEditing = true)
                        !isPdfEnabled && !isAiEnabled && !isGuest ->
                            EventBus.getDefault().post(DrawerItem.CREATE)
                        else ->
                            toolbarActivity?.let { activity ->
                                val fragment = (if (isVideoPartOptionsEnabled) DialogScreen.VIDEO_PART_OPTIONS else DialogScreen.CREATE_PICKER).create()
                                // Tags the dialog with this fragment's hash so the
                                // cmdExecuteAction branch can recognise its answer through
                                // event.count.
                                fragment.withRequestId(hashCode().toLong())
                                activity.showDialog(fragment)
                            }
                    }
                }
            }

            "cmdStartBackgroundRemoval" -> {
                toolbarActivity?.let {
                    it.startActivity(it.intentFor<PhotoPickerActivity>(
                        "argMediaPickingFlow" to "REMOVE_BACKGROUND",
                        "argShowHint" to true
                    ))
                }
            }
            "cmdStartTemplateAutomationActivity" -> lifecycleScope.launchTask {
                // Needs the event flag to be exactly true; a null or false flag returns without
                // loading anything.
                if (event.flag != true || !liftOnScroll || !hasActiveView()) return@launchTask

                // Format sections are loaded on the background dispatcher, and the rest of the
                // block continues on the launching context.
                val formatSections = withContext(backgroundDispatcher) {
                    formatsRepository.getFormatSections(companyIdOrDefault)
                }

                // event.text must match a shown item's campaign id and then a loaded format
                // section; if either match is missing, formatSection is null and nothing happens.
                val formatSection = items.firstOrNull { it.campaignIdString == event.text }?.campaignIdString?.let { stringId ->
                    formatSections.firstOrNull { it.stringId == stringId }
                }

                // Branches run in order. Example: with automation not in the other app, a
                // premium-only section and a non-premium user, an upgrade is offered. A
                // premium-only section with automation in the other app skips the second branch
                // and reaches the canAutomateTemplates check.
                if (formatSection != null && formatSection.automated) {
                    if (!automationInOtherApp && formatSection.requiresPremium && !isPremiumUser) {
                        activity?.offerUpgrade("Automate collection", withBusinessPlans = true)
                    } else if (automationInOtherApp && !formatSection.requiresPremium) {
                        if (automationInOtherApp)
                            openActivity<MoreAppsActivity>("index" to App.FLUER.ordinal)
                    } else if (canAutomateTemplates) {
                        // A section without a company id is passed as company 0.
                        openActivity<TemplateAutomationActivity>(
                            "argCampaignId" to formatSection.formatId,
                            "argCompanyId" to (formatSection.companyId ?: 0L),
                            "text" to formatSection.name
                        )
                    } else
                        showUnavailableMessage()
                }
            }
            "cmdInviteTeam" ->
                openActivity<TeamActivity>()
            "cmdStartVideoEdit" ->
                toolbarActivity?.let { activity ->
                    val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()
                    fragment.withRequestId(hashCode().toLong())
                    activity.showDialog(fragment)
                }

            "cmdTryAnimation" -> {
                createProjectForAnimation()
            }

            "cmdMediaSelected" -> {
                // Only picks started by this fragment match, because the pickers below pass
                // hashCode() as "item". Clearing text stops this branch from matching the same
                // event again when it is re-posted a second later, after switching to the projects
                // drawer item.
                if (event.pickingFlow in arrayOf(MediaPickingFlow.VIDEO, MediaPickingFlow.IMAGE_FOR_VIDEO) && event.text == hashCode().toString()) {
                    event.text = null

                    postDrawerEvent()
                    event.postDelayed(1_000)
                }
            }

            "cmdBrandKitElementSelected" -> {
                if (event.pickingFlow in arrayOf(MediaPickingFlow.VIDEO, MediaPickingFlow.IMAGE_FOR_VIDEO) && event.text == hashCode().toString()) {
                    // A brand kit pick is forwarded only when the asset converts to media that has
                    // a URL; otherwise the event is ignored.
                    val media = (event.data as? LibraryAsset)?.toMedia()

                    if (media?.url != null) {
                        event.text = null
                        postDrawerEvent()
                        event.postDelayed(1_000)
                    }
                }
            }

            "cmdExecuteAction" -> {
                // Only answers to dialogs opened by this instance carry its hash in count.
                if (event.count == hashCode()) {
                    when (event.data) {
                        CreateFlow.SOCIAL -> openCollection(TemplateCollection.SOCIAL_MEDIA)
                        CreateFlow.PRINT -> openCollection(TemplateCollection.PRINTABLES)
                        CreateFlow.VIDEO ->
                            toolbarActivity?.let { activity ->
                                val fragment = DialogScreen.VIDEO_PART_OPTIONS.create()
                                fragment.withRequestId(hashCode().toLong())
                                activity.showDialog(fragment)
                            }
                        CreateFlow.ADD_PDF -> postEvent("cmdStartPdfEdit")
                        CreateFlow.CONVERT -> postEvent("cmdShowConvertScreen")

                        CreateFlow.CUSTOM_FORMAT -> lifecycleScope.launch {
                            // Standard sizes are fetched only when limits or groups are missing.
                            // The progress indicator covers the fetch, and a failed result shows
                            // an error instead of the dialog.
                            if (sizeRepository.limits.isEmpty() || sizeRepository.standardGroups.isEmpty()) {
                                setProgressVisibility(View.VISIBLE)

                                val result = sizeRepository.fetchStandardSizes()

                                setProgressVisibility(View.GONE)

                                if (result.success)
                                    toolbarActivity?.showDialog(DialogScreen.CUSTOM_FORMAT.create())
                                else
                                    showError()
                            } else
                                toolbarActivity?.showDialog(DialogScreen.CUSTOM_FORMAT.create())
                        }

                        CreateFlow.GENERATE -> postEvent("cmdTryAiLogo")

                        CreateFlow.CREATE_TEMPLATE ->
                            openActivity<DesktopFeaturesActivity>("argReason" to "Create template")

                        // Returns early, so the video part handling below is skipped. The other
                        // CreateFlow branches fall through to the second when, where their values
                        // hit the empty else.
                        FileSource.MY_PDFS -> {
                            toolbarActivity?.let { activity ->
                                val fragment = Screen.USER_PDFS.create()
                                // argEditing is true only when the event flag is exactly true.
                                fragment.withArgs("argCreateFlow" to true, "argEditing" to (event.flag == true), "index" to hashCode())
                                activity.showFragment(fragment, R.id.container, addToBackStack = true)
                            }
                            return
                        }
                    }

                    when (event.data) {
                        // Video and image picks tag the picker with this fragment's hash, which
                        // cmdMediaSelected later matches against event.text.
                        VideoPart.Type.VIDEO ->
                            openActivity<VideoPickerActivity>(
                                "argMediaPickingFlow" to "VIDEO",
                                "argDisableOnlineOptions" to true,
                                "argOfferSeparateGifOption" to true,
                                "item" to hashCode().toString()
                            )
                        VideoPart.Type.IMAGE ->
                            openActivity<PhotoPickerActivity>(
                                "argMediaPickingFlow" to "IMAGE_FOR_VIDEO",
                                "argOfferSeparateGifOption" to true,
                                "item" to hashCode().toString()
                            )
                        VideoPart.Type.BLANK ->
                            activity?.let {
                                // The creation callback may run later, so the activity is looked
                                // up again inside it and nothing starts if the fragment has been
                                // detached by then.
                                VideoProject.createBlank(it) { videoProject ->
                                    activity?.let { context ->
                                        val intent = editorIntent("argProjectId" to videoProject.id)
                                        postDrawerEvent()
                                        context.startActivity(intent)
                                    }
                                }
                            }

                        else -> { }
                    }
                }
            }

            "cmdSplitPdf" ->
                toolbarActivity?.let { activity ->
                    val fragment = DrawerItem.CONVERT.screen.create()
                    // Opens the convert screen preset to the split action; cmdMergePdf does the
                    // same with the merge action.
                    fragment.withArgs("argCreateFlow" to true, "argAction" to PdfConvertService.Action.SPLIT_PDF.name)
                    activity.showFragment(fragment, R.id.container, addToBackStack = true)
                }

            "cmdMergePdf" ->
                toolbarActivity?.let { activity ->
                    val fragment = DrawerItem.CONVERT.screen.create()
                    fragment.withArgs("argCreateFlow" to true, "argAction" to PdfConvertService.Action.MERGE_PDF.name)
                    activity.showFragment(fragment, R.id.container, addToBackStack = true)
                }

            else -> {
                // Both parents get every event this class does not claim; PdfEditingEntryPoint
                // already received it at the top of this method.
                super<TemplatesOverview>.onEventMainThread(event)
                super<CustomFormatSelection>.onEventMainThread(event)
            }
        }
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        super.onMenuItemActionExpand(item)

        // Returning true lets the search view expand; the bus event tells other screens that
        // search is open.
        BusEvent("cmdSearchExpanded").post()

        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        super.onMenuItemActionCollapse(item)

        BusEvent("cmdSearchCollapsed").post()

        return true
    }

    /**
     * Opens a stacked templates screen for the typed query and returns true, so the search view
     * does not run its default submit handling.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        toolbarActivity?.let { activity ->
            val fragment = Screen.TEMPLATES.create()
            fragment.withArgs("search_query" to query)
            putExtras(fragment)
            activity.showFragment(fragment, R.id.container, addToBackStack = true)
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super<TemplatesOverview>.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The spread builds a new array from permissions before handing it to the second parent.
        super<PdfEditingEntryPoint>.onRequestPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super<TemplatesOverview>.onSaveInstanceState(outState)
        super<PdfEditingEntryPoint>.onSaveInstanceState(outState)
        // Runs after both parents have written their state, so its values are added to the same
        // bundle.
        saveState(outState)
    }

    override fun onResume() {
        super<TemplatesOverview>.onResume()

        super<PdfEditingEntryPoint>.onResume()

        // The title is set on every resume, because other screens shown in the same activity may
        // change it.
        activity?.setTitle(R.string.select_a_template)

        if (liftOnScroll)
            announceHomeVisible()
    }

    // Tells the rest of the app that home is showing, and brings back the add button when no screen is stacked on top
    private fun announceHomeVisible() {
        // Runs after pending UI work. The add button is shown only when nothing is stacked on top,
        // while the visibility event is posted every time with this fragment's hash.
        postToUiThread {
            if (liftOnScroll && hasActiveView() && parentFragmentManager.backStackEntryCount == 0) {
                BusEvent("cmdShowFab", projects.button.add.key).post()
            }

            BusEvent("cmdHomeScreenNowVisible", hashCode()).post()
        }
    }

    override fun onUserVisibilityChanged(visibleToUser: Boolean) {
        super.onUserVisibilityChanged(visibleToUser)

        if (visibleToUser)
            announceHomeVisible()
    }

    /**
     * Example: a business user who is not a guest sees only TEMPLATES and GET_STARTED, because
     * every other section requires a non-business user.
     */
    override fun HomeSectionType.isDisplayed() = when (this) {
        HomeSectionType.TEMPLATES -> true
        HomeSectionType.GET_STARTED -> !isGuest
        HomeSectionType.COLLECTIONS -> !isGuest && !isBusiness
        HomeSectionType.AUTOMATED -> !isBusiness && TemplateCollection.AUTOMATED.isEnabled()
        HomeSectionType.TOOLS -> (isPdfEnabled || isVideoEnabled || isAiEnabled || isConvertEnabled) && !isBusiness
        HomeSectionType.APPS -> !appsEnabled && !isBusiness
    }

    /**
     * Sections with a format id of 0 are hidden unless the user is a guest.
     */
    override fun FormatSection.isDisplayed() = formatId != 0L || isGuest

    private fun postDrawerEvent() {
        EventBus.getDefault().post(DrawerItem.projectsItem())
    }

    override fun getSuggestions(query: String): List<Any> {
        // Format sections are read synchronously on the calling thread, because this method
        // returns the list directly.
        val accounts = Dorderio.formatsRepository.getFormatSections(companyIdOrDefault)

        return mutableListOf(
            Suggestion(
                MY_PROJECTS_SEARCH_KEY,
                getStringWithArgs(if (BottomTab.PDFS.isVisible()) R.string.search_s_in_my_pdfs else R.string.search_s_in_my_projects, "'$query'")
            )
        ).apply {
            if (isAllImagesEnabled) {
                add(Suggestion(
                    ALL_IMAGES_SEARCH_KEY,
                    getStringWithArgs(R.string.search_s_in_all_images, "'$query'")
                ))
            }
        }.let { getSuggestionsList(query, accounts, it) }
    }

    override fun getSuggestionAction(suggestion: Any): Search.Submit {
        val item = suggestion as? Suggestion

        when (item?.id) {
            ALL_IMAGES_SEARCH_KEY -> {
                // The query is stored under one key per marketplace path. Example: a business user
                // in company 5 without Shutterstock writes keys such as
                // prefsKeyLastSearchFor_business/marketplace/search/Image_company_5_no_shutterstock.
                // The value stored is searchQuery, not the suggestion text.
                val d = listOf("business/marketplace/search/Image", "business/marketplace/search/Illustration", "business/marketplace/search/Vector")

                for (path in d) {
                    userPrefs.putString(
                        "prefsKeyLastSearchFor_$path${if (isBusiness) "_company_$companyIdOrDefault" else ""}${if (!isShutterstockEnabled()) "_no_shutterstock" else ""}",
                        searchQuery
                    )
                }

                EventBus.getDefault().post(DrawerItem.IMAGES)

                return Search.Submit.NOTHING
            }

            "MORE_FORMATS", "SEARCH_ALL_TEMPLATES" -> return super.getSuggestionAction(suggestion)

            MY_PROJECTS_SEARCH_KEY -> {
                // The key combines the projects screen title, the user id and the company id, so
                // each user and company pair keeps its own last search.
                userPrefs.putString(
                    "prefsKeyLastSearchFor_${Screen.USER_PROJECTS.title}_${currentUserId()}_$currentCompanyId",
                    searchQuery
                )

                postDrawerEvent()

                return Search.Submit.NOTHING
            }
        }

        val id = item?.id

        if (id != null && id.startsWith("COMPANY")) {
            // The id has the form COMPANY<number>DOMAIN<domain>. Example: COMPANY42DOMAINprint
            // gives company 42 and domain print. toLong throws if the part between the markers is
            // not a number.
            val companyId = id.substringAfter("COMPANY").substringBefore("DOMAIN").toLong()
            val domain = id.substringAfter("DOMAIN")

            BusEvent("cmdOpenTemplateCollectionGroup", null, -1, domain, id = companyId).post()

            return Search.Submit.NOTHING
        }

        if (id != null && id.startsWith("CAMPAIGN")) {
            val stringId = id.substringAfter("CAMPAIGN")
            // The section is looked up only when formats are already loaded. Otherwise the extras
            // get a null company and domain.
            val formatSection = if (isFormatsLoaded(companyIdOrDefault))
                formatsRepository.getFormatSections(companyIdOrDefault).find { it.stringId == stringId }
            else
                null

            toolbarActivity?.let { activity ->
                val fragment = Screen.FORMATS.create()
                fragment.withArgs("item" to stringId, "argShowTitle" to true)
                putExtras(fragment, formatSection?.companyId, formatSection?.domain)
                activity.showFragment(fragment, R.id.container, addToBackStack = true)
            }

            return Search.Submit.NOTHING
        }

        if (id != null && id.startsWith("FORMAT")) {
            // Finds the first loaded section whose formats include this key. That section supplies
            // the company and domain for the templates screen.
            val formatKey = id.substringAfter("FORMAT")
            val formatSection = if (isFormatsLoaded(companyIdOrDefault))
                formatsRepository.getFormatSections(companyIdOrDefault).find { it.formats.any { it.key == formatKey } }
            else
                null

            toolbarActivity?.let { activity ->
                val fragment = Screen.TEMPLATES.create()
                fragment.withArgs("item" to formatKey, "argShowTitle" to true)
                putExtras(fragment, formatSection?.companyId, formatSection?.domain)
                activity.showFragment(fragment, R.id.container, addToBackStack = true)
            }

            return Search.Submit.NOTHING
        }

        return super.getSuggestionAction(suggestion)
    }

    override fun setItems(items: Collection<HomeSection>?) {
        super.setItems(items)

        // Runs at most once per request. The flag and the argAction argument are cleared before
        // the project is created, so a later setItems or recreation does not repeat it. An empty
        // or refreshed load leaves the flag set for the next call.
        if (requestingPdfForEditing && !items.isNullOrEmpty()) {
            if (!wasRefreshed()) {
                requestingPdfForEditing = false
                arguments?.remove("argAction")

                createProjectForAnimation()
            }
        }
    }
}
