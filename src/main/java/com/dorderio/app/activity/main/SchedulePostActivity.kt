/*
 * Lets the user create, view, edit or duplicate a scheduled social post for one design of a
 * project. onCreate works out the mode from the intent's post, the saved state and the duplicate
 * flag, and seeds selectedTargets, boards and scheduledTimes. onCreateView then builds the form,
 * the design preview and the grid of targets. The target picker returns its choice through
 * onActivityResult, while the scheduled-times screen and the board dialog report changes as events
 * to onEventMainThread. Submitting validates the form, runs prepareSchedule to re-authenticate
 * targets one at a time, and then schedule sends delete, edit and create requests, counted in
 * pendingRequestCount until onRequestDone closes the screen.
 */
package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.Size
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.copyCachedImage
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SocialNetworkAuthenticator
import com.dorderio.app.utilities.applyTint
import com.dorderio.app.utilities.facebookAccessToken
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.getProject
import com.dorderio.app.utilities.handleResult
import com.dorderio.app.utilities.handleSessionError
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isInCompany
import com.dorderio.app.utilities.keepTargetsOnView
import com.dorderio.app.utilities.createCallbackManager
import com.dorderio.app.utilities.newRequestJson
import com.dorderio.app.utilities.placeholderFor
import com.dorderio.app.utilities.preferFormatKey
import com.dorderio.app.utilities.pushToken
import com.dorderio.app.utilities.refreshSession
import com.dorderio.app.utilities.socialTargets
import com.dorderio.app.utilities.skipCompanyCheck
import com.dorderio.app.utilities.test.scheduler
import com.dorderio.app.utilities.toBody
import com.dorderio.app.utilities.toPixels
import com.dorderio.app.utilities.toastError
import com.dorderio.app.utilities.unregisterLoginCallback
import com.dorderio.app.utilities.runWithOAuthCredentials
import com.dorderio.app.utilities.withValidSession
import com.dorderio.businesscards.R
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.drawable
import com.dorderio.core.base.gson
import com.dorderio.core.base.iconTint
import com.dorderio.core.base.localized
import com.dorderio.core.base.recycler.loadImage
import com.dorderio.core.base.resFormat
import com.dorderio.core.base.screenSizeDp
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.util.tintDrawable
import com.dorderio.core.util.CircleTransformation
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.TextFields
import com.dorderio.core.util.afterTextChange
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.args
import com.dorderio.core.util.backgroundRes
import com.dorderio.core.util.clearError
import com.dorderio.core.util.fetch
import com.dorderio.core.util.getJson
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.inflate
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.into
import com.dorderio.core.util.invalidateImage
import com.dorderio.core.util.launchMain
import com.dorderio.core.util.limitSize
import com.dorderio.core.util.okButton
import com.dorderio.core.util.placeholderRes
import com.dorderio.core.util.requestFor
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.setPosition
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.setTooltip
import com.dorderio.core.util.showError
import com.dorderio.core.util.showTip
import com.dorderio.core.util.showTipText
import com.dorderio.core.util.styleButtons
import com.dorderio.core.util.textString
import com.dorderio.core.util.tint
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toSerializedName
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastText
import com.dorderio.core.util.withItem
import com.dorderio.core.util.withPlaceholder
import com.dorderio.core.util.withStableKey
import com.dorderio.core.view.CollapsingToolbarLayoutWithScrimListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import dagger.hilt.android.AndroidEntryPoint
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.LocalDate
import java.util.Calendar

@AndroidEntryPoint
class SchedulePostActivity : Hilt_SchedulePostActivity(), SocialNetworkAuthenticator, DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener {
    companion object {
        /**
         * View type of the trailing add cell when at least one real target is shown.
         */
        const val VIEW_TYPE_ADD = 1
        /**
         * View type of the single add cell shown when the list holds no real target; it gets its
         * own layout and a one-column grid.
         */
        const val VIEW_TYPE_EMPTY_ADD = 2
        /**
         * App bar offset, in pixels, that decides where "apply" lives: below -4 (scrolled up) the
         * floating apply button is hidden and the menu item shows, otherwise the reverse.
         */
        const val SCROLL_THRESHOLD = -4

        /**
         * Saved-state key for regenerateImage.
         */
        const val KEY_USE_NEW_VERSION = "USE_NEW_VERSION"
        /**
         * Saved-state key for the boards list, stored as JSON.
         */
        const val KEY_BOARDS = "BOARDS"
        /**
         * Key for the selected targets as JSON, used both in saved state and in the intent to and
         * from the target picker.
         */
        const val KEY_TARGETS = "TARGETS"
        /**
         * Key for scheduled times as formatted strings, used in saved state and in the times
         * screen's arguments.
         */
        const val KEY_TIMES = "TIMES"
        /**
         * Intent extra holding a LocalDate, which is passed on to the times screen.
         */
        const val KEY_DATE = "DATE"
        /**
         * Key for the duplicate flag; the saved value takes precedence over the intent extra.
         */
        const val KEY_DUPLICATING = "DUPLICATING"
    }

    /**
     * Set to true when schedule starts; only a 200 response from the edit or create request clears
     * it, and onRequestDone reads it to choose between finishing and letting the user retry.
     */
    internal var allFailed = false
    /**
     * Number of requests still running. schedule starts it at 1 for the final edit or create step,
     * each delete adds one, and each callback subtracts one under the activity lock.
     */
    internal var pendingRequestCount = 0
    /**
     * True for an existing post that is neither published nor failed, unless it is being
     * duplicated; it turns scheduling into a diff against the post.
     */
    private var isEditing = false
    /**
     * Set by the apply button so the server regenerates the post image from the current design;
     * once set, canUseNewVersion turns false.
     */
    private var regenerateImage = false

    /**
     * Post parsed from the "item" intent extra; null for a new post.
     */
    private var post: ScheduledPost? = null
    lateinit var project: Project
    /**
     * Day handed over by the intent for a new or duplicated post; it is only forwarded to the
     * scheduled-times screen.
     */
    var date: LocalDate? = null
    /**
     * Targets that still need authentication in the current submit attempt; null means the set
     * must be worked out again.
     */
    var targets: MutableSet<SocialTarget>? = null
    private var isDuplicating = false

    /**
     * True while editing when the design was changed after the post was created, which enables the
     * option to apply the newer design.
     */
    private var isTimeChanged = false

    /** Index in project.designs of the design to post; -1 while there is none. */
    private var selectedIndex = -1
    /**
     * Blocks a second submit, apply or delete while a request or authentication is running; it
     * tracks the progress indicator through setProgressVisibility.
     */
    private var isProcessing = false

    /**
     * Chosen board per target with the link-capable network, matched by targetId; cmdBoardSelected
     * replaces the entry for a target that already has one.
     */
    private val boards = mutableListOf<ScheduledPost.Board>()
    /**
     * Scheduled times in the same order as the times screen, because its add, edit and remove
     * events address entries by index.
     */
    val scheduledTimes = mutableListOf<Calendar>()
    /**
     * Insertion-ordered so the grid and the authentication loop in prepareSchedule follow the
     * order in which targets were added.
     */
    private val selectedTargets = LinkedHashSet<SocialTarget>()
    private val applyButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<FloatingActionButton>(R.id.bApply) }
    private val submitButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<FloatingActionButton>(R.id.bSubmit) }
    private val duplicateButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<FloatingActionButton>(R.id.bDuplicate) }
    private val textField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etText) }
    private val linkField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etLink) }
    private val boardField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etBoard) }
    private val captionField by lazy(LazyThreadSafetyMode.NONE) { findViewById<EditText>(R.id.etCaption) }
    private val clearCaptionButton by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bClearCaption) }
    private val designImage by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.ivDesign) }
    private val postImage by lazy(LazyThreadSafetyMode.NONE) { findViewById<ImageView>(R.id.ivPost) }
    private val timeText by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvTime) }
    private val successLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llSuccess) }
    private val failureLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llFailure) }
    private val messageLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.tvMessage) }
    private val captionNetworksLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llCaptionNetworks) }
    private val captionLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.rlCaption) }
    private val linkDivider by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.vDividerLink) }
    private val captionDivider by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.vDividerCaption) }
    private val boardNetworksLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.llBoardNetworks) }
    private val multipleBoardsLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<ViewGroup>(R.id.llMultipleBoards) }
    private val charactersLeftText by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvCharactersLeft) }
    private val previewLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById<ConstraintLayout>(R.id.clPreview) }
    private val scrollView by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.sv) }
    private val container by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.container) }

    /**
     * Receives social login results from onActivityResult and is unregistered in onDestroy.
     */
    override val callbackManager = createCallbackManager()

    /**
     * `&&` binds tighter than `||`, so a post that is only being viewed shows every cell as a
     * plain target; otherwise only the last position is the add cell.
     */
    override fun getItemViewType(position: Int) = when {
        isEmpty() -> VIEW_TYPE_EMPTY_ADD
        post != null && !isDuplicating && !isEditing || position != items.lastIndex -> 0
        else -> VIEW_TYPE_ADD
    }

    /**
     * Fits cells of 56dp into the screen width minus 24dp; for example 360dp gives (360 - 24) / 56
     * = 6 columns.
     */
    override val spanCount: Int
        get() = if (isEmpty())
            1
        else
            (screenSizeDp.x - 24) / 56

    override fun createViewHolder(v: View, viewType: Int): RecyclerActivity<SocialTarget>.ViewHolder = when (viewType) {
        VIEW_TYPE_ADD -> AddViewHolder(v)
        VIEW_TYPE_EMPTY_ADD -> EmptyAddViewHolder(v)
        else -> ViewHolder(v)
    }

    override fun getLayoutResId(viewType: Int) = when (viewType) {
        VIEW_TYPE_ADD -> R.layout.item_social_page_add
        VIEW_TYPE_EMPTY_ADD -> R.layout.item_social_page_add_empty
        else -> R.layout.item_social_page
    }

    override val layoutId: Int
        get() = R.layout.activity_schedule_post

    /**
     * A list that holds only the App.THIS add placeholder still counts as empty, so the empty add
     * layout is used for it.
     */
    override fun isEmpty(): Boolean = super.isEmpty() || items.singleOrNull()?.network == App.THIS

    /**
     * Returns a copy, so callers can keep it while selectedTargets changes.
     */
    fun currentTargets(): List<SocialTarget> = selectedTargets.toList()

    /**
     * Receives only the real targets; it adjusts the link, caption and board fields to their
     * networks and appends the add placeholder itself.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun setItems(items: Collection<SocialTarget>?) {
        // Taken before the update so the adapter can be refreshed when the empty state flips,
        // because the view types and the span count both depend on it.
        val showEmpty = isEmpty()

        if (items != null) {
            lifecycleScope.launchMain {
                // Shown when an edited post already has a link or when any target is
                // App.PINTEREST, the only network with supportsLink.
                val linkVisibility = if (isEditing && post!!.link.isNotEmpty() || items.any { it.network.supportsLink })
                    View.VISIBLE
                else
                    View.GONE

                linkDivider.visibility = linkVisibility
                linkField.visibility = linkVisibility

                val captionVisibility = if (items.any { it.network.supportsCaption }) View.VISIBLE else View.GONE

                captionDivider.visibility = captionVisibility
                captionNetworksLayout.visibility = captionVisibility
                captionLayout.visibility = captionVisibility

                // The default caption is filled in only when the field is blank, so a caption the
                // user typed or restored is kept.
                if (captionVisibility == View.VISIBLE && captionField.textString().isEmpty()) {
                    captionField.setTextRes(R.string.posted_by_the_dorderio_scheduling_engine_check_it_out_at_dorderio_com)
                }

                val pinterestTargets = items.filter { it.network == App.PINTEREST }

                boardNetworksLayout.visibility = if (pinterestTargets.isNotEmpty()) View.VISIBLE else View.GONE
                // A single App.PINTEREST target uses boardField; two or more get one row each
                // below, and those rows are rebuilt on every call.
                boardField.visibility = if (pinterestTargets.size == 1) View.VISIBLE else View.GONE
                multipleBoardsLayout.removeAllViews()

                // One board field per Pinterest target
                if (pinterestTargets.size > 1) {
                    for (target in pinterestTargets) {
                        val view = multipleBoardsLayout.inflate(R.layout.item_additional_board)
                        view.findViewById<TextView>(R.id.tvProfileName).text = target.name
                        val boardText = view.findViewById<TextView>(R.id.etAdditionalBoard)

                        // Prefills the row with the board already chosen for this target.
                        boards.firstOrNull { it.targetId == target.id }?.let { boardText.text = it.name }

                        // Rows are disabled unless the post is being edited or duplicated.
                        if (!isEditing && !isDuplicating) {
                            boardText.isEnabled = false
                        } else {
                            // Opens the board picker on finger up and consumes the touch, so the
                            // field never shows a keyboard; performClick keeps accessibility click
                            // handling working.
                            boardText.setOnTouchListener { v, event ->
                                if (event.action == MotionEvent.ACTION_UP) {
                                    pickBoard(target)
                                    v.performClick()
                                    true
                                } else {
                                    false
                                }
                            }
                        }

                        multipleBoardsLayout.addView(view)
                    }
                }
            }
        }

        // The add placeholder is appended only when a design is selected and the post can still
        // change (new, duplicated or edited).
        super.setItems(
            if (selectedIndex >= 0 && items != null && (post == null || isDuplicating || isEditing))
                items + SocialTarget(App.THIS, "add", "", null, "")
            else
                items
        )

        lifecycleScope.launchMain {
            if (showEmpty != isEmpty()) refreshAdapter()
        }
    }

    /**
     * Resolves the design index from the post, builds the form for the current mode, wires the
     * buttons, or finishes when the project or formats are not ready.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        if (post != null) {
            // For an existing post the design is looked up by id, which overrides the intent
            // index; it stays -1 when the design is no longer in the project.
            selectedIndex = project.designs.indexOfFirst { it.id == post!!.designId }
        }

        when {
            post == null -> setTitle(R.string.new_post)
            isEditing -> setTitle(R.string.edit_post)
            isDuplicating -> setTitle(R.string.action_duplicate)
            else -> setTitle(null)
        }

        super.onCreateView(savedInstanceState)

        // Anchors for UI tests
        scheduler.socialAccountList.set(recyclerView)
        scheduler.button.schedulePost.set(submitButton)
        scheduler.button.applyChanges.set(applyButton)
        scheduler.textField.text.set(textField)
        scheduler.textField.board.set(boardField)
        scheduler.textField.link.set(linkField)
        scheduler.textField.caption.set(captionField)
        scheduler.button.clearCaption.set(clearCaptionButton)

        // The screen needs a project key, at least one design and loaded formats and templates;
        // the company format check can be skipped. If any of these is missing the activity
        // finishes at once.
        if (
            project.key.isNotEmpty() &&
            project.designs.isNotEmpty() &&
            Dorderio.formatsRepository.hasAnyFormats() &&
            (skipCompanyCheck || !isInCompany() || Dorderio.formatsRepository.hasCurrentFormats()) &&
            Dorderio.formatsRepository.templatesLoaded
        ) {
            // Pulls the preview up under the status bar by the top inset, so the image fills the
            // collapsing header.
            scrollView.setOnApplyWindowInsets {
                (previewLayout.layoutParams as ViewGroup.MarginLayoutParams).topMargin = -it.systemWindowInsetTop
                previewLayout.requestLayout()
                applyTopInset(it.systemWindowInsetTop)
            }

            // Field text is copied from the post only on first creation; after recreation the
            // restored EditText contents are left alone.
            post?.let { p ->
                if (savedInstanceState == null) {
                    textField.setText(p.text)
                    captionField.setText(p.caption)

                    // The link is copied when editing or when the post has a link-capable target.
                    if (isEditing || p.targets.any { it.network.supportsLink })
                        linkField.setText(p.link)

                    boardField.setText(p.boards.firstOrNull()?.name)
                }

                // View-only mode: the fields are locked and the scheduled time and the published
                // or failed state are shown.
                if (!isEditing && !isDuplicating) {
                    textField.isEnabled = false
                    captionField.isEnabled = false
                    linkField.isEnabled = false
                    boardField.isEnabled = false

                    timeText.text = p.timeDescription
                    timeText.visibility = View.VISIBLE

                    if (p.published)
                        successLayout.visibility = View.VISIBLE
                    else
                        failureLayout.visibility = View.VISIBLE
                }
            }

            // Without a design a message is shown and the design image is centred on its own.
            if (selectedIndex < 0) {
                messageLayout.visibility = View.VISIBLE

                centerDesign(true)
            } else {
                // Example: a post created before the design's lastModified, while editing without
                // regeneration, sets isTimeChanged, which turns on the apply button and menu item.
                isTimeChanged = if (isEditing && !regenerateImage)
                    post!!.createdAt < project.designs[selectedIndex].lastModified
                else
                    false
            }

            // Before setItems, so the preview starts loading while the grid is built.
            loadDesign(true)

            // The targets list shows the post's targets (preselected, restored or the post's own) and, while the post can
            // change, its add cell; it never loads from the network.
            setItems(currentTargets())

            textField.afterTextChange {
                // Rechecks the per-network character limits on every edit.
                validateText(it.toString())
            }
            linkField.afterTextChange {
                // The link counts against the text limit of networks without link support (see
                // availableLength), so changing the link rechecks the text.
                validateText()
            }

            // Opens the board picker for the first App.PINTEREST target in the list, mirroring the
            // per-row listener in setItems.
            boardField.setOnTouchListener { v, e ->
                if (e.action == MotionEvent.ACTION_UP) {
                    items.firstOrNull { it.network == App.PINTEREST }?.let { pickBoard(it) }
                    v.performClick()
                    true
                } else {
                    false
                }
            }

            clearCaptionButton.setOnClickListener {
                captionField.setText(null)
            }

            applyButton.setTooltip(R.string.apply)
            // Accepted only once: setting regenerateImage makes canUseNewVersion false, so the
            // side-by-side preview collapses to the centred design and the menu item is hidden.
            applyButton.setOnClickListener {
                if (!isProcessing && canUseNewVersion()) {
                    regenerateImage = true
                    centerDesign()
                    loadDesign()
                    invalidateOptionsMenu()
                }
            }

            submitButton.setTooltip(R.string.schedule_post)
            // Validates the form and, if nothing blocks it, schedules inside a valid session.
            submitButton.setOnClickListener {
                TextFields.clearErrors(captionField, linkField, textField)

                // A caption is required and sent only when an App.LINKEDIN target is selected, the
                // only network with supportsCaption; otherwise it is sent empty.
                val needsCaption = selectedTargets.any { it.network.supportsCaption }
                val caption = if (needsCaption) captionField.textString() else ""
                val link = linkField.textString()
                val text = textField.textString()
                var hasError = false

                if (caption.isEmpty() && needsCaption) {
                    captionField.showError(R.string.must_not_be_empty)
                    hasError = true
                }

                // An empty link is allowed; a non-empty one must match Android's WEB_URL pattern.
                if (link.isNotEmpty() && !Patterns.WEB_URL.matcher(link).matches()) {
                    linkField.showError(R.string.please_enter_a_valid_url)
                    hasError = true
                }

                if (text.isEmpty()) {
                    textField.showError(R.string.must_not_be_empty)
                    hasError = true
                }

                // The first matching case blocks submission and shows its tip or dialog. The field
                // errors gathered in hasError only matter in the last branch, because every
                // earlier branch already blocks.
                val blocked = when {
                    scheduledTimes.isEmpty() -> {
                        container.showTip(R.string.add_day_and_hour)
                        true
                    }
                    selectedTargets.isEmpty() -> {
                        recyclerView.showTip(R.string.add_your_social_network_profile_or_page_to_schedule_posts_there)
                        true
                    }
                    // LinkedIn company pages (isPage) are refused; the dialog can remove them from
                    // both the selection and the grid.
                    selectedTargets.any { isLinkedInPage(it) } -> {
                        alertCompat(
                            R.string.since_march_2019_linkedin_does_not_allow_third_parties_etc,
                            R.string.sorry
                        ) {
                            positiveButton(R.string.remove) {
                                selectedTargets.removeAll { isLinkedInPage(it) }
                                removeAll { isLinkedInPage(it) }
                            }
                            Analytics.track("LinkedIn company page blocked")
                        }.styleButtons()
                        true
                    }
                    // Targets whose network neither publishes nor schedules work as reminders
                    // delivered by push, so they need a push token.
                    selectedTargets.any { !it.network.supportsPublishing && !it.network.supportsScheduling && pushToken == null } -> {
                        alertCompat(R.string.your_device_is_currently_unable_to_receive_push_notifications_etc) {
                            okButton { }
                        }
                        true
                    }
                    else -> validateText(text, text.isNotEmpty()) || hasError
                }

                // isProcessing is checked again so a double tap cannot start two schedule runs.
                if (!blocked && !isProcessing) {
                    withValidSession {
                        prepareSchedule(caption, link, text)
                    }
                }
            }

            // Viewing an existing post shows the duplicate button instead of submit.
            if (post != null && !isDuplicating && !isEditing) {
                duplicateButton.show()

                duplicateButton.setTooltip(R.string.action_duplicate)
                // Turns the current screen into duplicate mode in place: the fields are unlocked,
                // the status views are hidden, the times screen is added, and the listeners are
                // removed so this runs once.
                duplicateButton.setOnClickListener {
                    isEditing = false
                    isDuplicating = true
                    duplicateButton.hide()
                    submitButton.show()
                    intent.removeExtra("item")
                    itemExtra = null
                    textField.isEnabled = true
                    captionField.isEnabled = true
                    linkField.isEnabled = true
                    boardField.isEnabled = true

                    // Drops the copied link when no selected target can use it.
                    if (selectedTargets.none { it.network.supportsLink })
                        linkField.setText(null)

                    timeText.visibility = View.GONE
                    successLayout.visibility = View.GONE
                    failureLayout.visibility = View.GONE
                    setTitle(R.string.action_duplicate)
                    invalidateOptionsMenu()
                    refreshAdapter()

                    val screen = Screen.SCHEDULED_TIMES.create()
                    screen.setPosition(1)
                    setContentFragment(screen, R.id.container)

                    duplicateButton.setOnClickListener(null)
                    duplicateButton.setOnLongClickListener(null)
                }
            } else {
                submitButton.show()
            }
        } else {
            finish()
        }
    }

    /**
     * Targets and boards are written only when non-empty; times are stored as strings in
     * DateSerialization.dateFormat and parsed back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (boards.isNotEmpty())
            outState.putString(KEY_BOARDS, gson().toJson(boards, object : TypeToken<MutableList<ScheduledPost.Board>>() {}.type))
        if (selectedTargets.isNotEmpty())
            outState.putString(KEY_TARGETS, gson().toJson(selectedTargets, object : TypeToken<MutableSet<SocialTarget>>() {}.type))

        outState.putStringArray(KEY_TIMES, scheduledTimes.map { DateSerialization.dateFormat.format(it.time) }.toTypedArray())
        outState.putBoolean(KEY_USE_NEW_VERSION, regenerateImage)
        outState.putBoolean(KEY_DUPLICATING, isDuplicating)
    }

    /**
     * Reads the mode from the intent and saved state, then seeds targets, times and boards from
     * one of three sources before super.onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        project = intent.getProject() ?: Project()
        selectedIndex = intent.getIntExtra("index", -1)
        post = intent.getJsonExtra("item", object : TypeToken<ScheduledPost>() {})
        // A restored duplicate flag wins over the intent, because the duplicate button switches
        // mode without a new intent.
        isDuplicating = savedInstanceState?.getBoolean(KEY_DUPLICATING) ?: intent.getBooleanExtra(KEY_DUPLICATING, false)
        isEditing = !isDuplicating && post?.published == false && post?.failed == false
        regenerateImage = savedInstanceState?.getBoolean(KEY_USE_NEW_VERSION, regenerateImage) ?: regenerateImage

        // Recreation: selections are taken only from saved state, and missing keys leave the
        // collections empty.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(KEY_BOARDS)) {
                boards.addAll(
                    savedInstanceState.getJson(KEY_BOARDS, object : TypeToken<List<ScheduledPost.Board>>() {}) ?: emptyList()
                )
            }

            if (savedInstanceState.containsKey(KEY_TARGETS)) {
                selectedTargets.addAll(
                    savedInstanceState.getJson(KEY_TARGETS, object : TypeToken<Set<SocialTarget>>() {}) ?: emptySet()
                )
            }

            if (savedInstanceState.containsKey(KEY_TIMES)) {
                scheduledTimes.addAll(savedInstanceState.getStringArray(KEY_TIMES)!!.map {
                    Calendar.getInstance().apply { time = DateSerialization.dateFormat.parse(it)!! }
                })
            }
        } else if (post != null && !isDuplicating) {
            if (isEditing || keepTargetsOnView()) {
                selectedTargets.addAll(post!!.targets)

                if (isEditing) {
                    scheduledTimes.addAll(post!!.dates.map { date -> Calendar.getInstance().apply { time = date } })
                }

                boards.addAll(post!!.boards.filter { board -> selectedTargets.any { it.id == board.targetId } })
            }
        } else {
            // Earliest time a duplicate may keep: now plus 20 minutes, then passed through
            // ScheduledPost.normalizeTime. Copied dates at or before it are dropped.
            val earliest = Calendar.getInstance()
            earliest.add(Calendar.MINUTE, 20)
            ScheduledPost.normalizeTime(earliest)
            val earliestTime = earliest.time

            // The design comes from the intent index, or else from the post's design id.
            val design = project.designs.getOrNull(intent.getIntExtra("index", -1))
                ?: project.designs.firstOrNull { post != null && it.id == post!!.designId }

            if (isDuplicating && post != null) {
                selectedTargets.addAll(post!!.targets)
                scheduledTimes.addAll(post!!.dates.filter { it.after(earliestTime) }.map { date ->
                    Calendar.getInstance().apply { time = date }
                })
            } else {
                // Preselect the targets of the network that the design's format was made for
                val format = if (preferFormatKey()) design?.formatKey else design?.formatName(project)
                val platform = format?.let { key ->
                    Dorderio.formatsRepository.getFormats().firstOrNull { it.key == key }?.platform
                }
                val app = format?.let { f ->
                    App.values().firstOrNull {
                        f.contains(it.name, true) || platform != null && it.toKey().contains(platform, true)
                    } ?: if (f.contains("_fb_", true)) App.FACEBOOK else null
                }

                if (app != null) {
                    // Every known target of the matched network is preselected.
                    selectedTargets.addAll(socialTargets().filter { it.network == app })
                }
            }

            // Keeps only the boards of targets that are now selected.
            post?.let { p ->
                boards.addAll(p.boards.filter { board -> selectedTargets.any { it.id == board.targetId } })
            }

            date = intent.getSerializableExtra(KEY_DATE) as? LocalDate
        }

        super.onCreate(savedInstanceState)

        (collapsingToolbar as? CollapsingToolbarLayoutWithScrimListener)?.setScrimListener { shown ->
            setLightStatusBar(!shown)
        }

        // The times screen is created only on first creation, and only when the post can change;
        // it is seeded with the current times and any intent date.
        if (savedInstanceState == null && (post == null || isDuplicating || isEditing)) {
            val scheduledTimesFragment = Screen.SCHEDULED_TIMES.create()
            scheduledTimesFragment.setPosition(1)
            scheduledTimesFragment.args().putStringArray(KEY_TIMES, scheduledTimes.map { DateSerialization.dateFormat.format(it.time) }.toTypedArray())
            date?.let { scheduledTimesFragment.args().putSerializable(KEY_DATE, it) }
            setContentFragment(scheduledTimesFragment, R.id.container)
        }
    }

    /**
     * When viewing, a tap shows the target's name; otherwise it opens the target picker with the
     * current selection, and the result comes back under request code 9104.
     */
    override fun onItemClick(v: View, position: Int) {
        val post = post

        if (post != null && !isDuplicating && !isEditing) {
            v.showTipText(items[position].name)
        } else {
            startActivityForResult(
                intentFor<SocialTargetPickerActivity>(
                    "item" to post?.toJsonString(),
                    KEY_TARGETS to gson().toJson(selectedTargets, object : TypeToken<Set<SocialTarget>>() {}.type)
                ),
                9104
            )
        }
    }

    /**
     * The last position is skipped; when only one item is shown and there is no design, that item
     * gets no tip either.
     */
    override fun onItemLongClick(v: View, position: Int) {
        val item = items[position]

        if ((selectedIndex >= 0 || items.size != 1) && position != items.lastIndex) {
            // Reminder-only networks show the reminders tip instead of a name.
            if (!item.network.supportsPublishing && !item.network.supportsScheduling)
                v.showTip(R.string.reminders)
            else
                v.showTipText(item.name)
        }
    }

    /**
     * Called once targets are authenticated: the grid items get the updated targets, both lists
     * leave the pending set, and submit is clicked again so prepareSchedule moves to the next
     * target or schedules.
     */
    override fun notifyTargetsChanged(addedTargets: List<SocialTarget>, updatedTargets: List<SocialTarget>) {
        for (target in updatedTargets) {
            updateItem(target) { it == target }
        }

        targets?.removeAll(addedTargets)
        targets?.removeAll(updatedTargets)
        submitButton.callOnClick()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu).also {
            // The menu apply item is shown only while the app bar is scrolled past the threshold,
            // when the floating apply button is hidden.
            menu.findItem(R.id.apply)?.isVisible = canUseNewVersion() && lastOffset < SCROLL_THRESHOLD
        }
    }

    /**
     * Existing posts, except duplicates, get the apply and delete menu; any other case passes 0.
     */
    override fun menuId() = if (post != null && !isDuplicating) R.menu.apply_and_delete else 0

    /**
     * Delete removes every server id of the post, clears it from Cache.scheduledPosts, broadcasts
     * cmdPostDeleted and finishes; after a failure, the error toast shows only when hideProgress
     * returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.apply -> applyButton.callOnClick()
        R.id.delete -> {
            if (!isProcessing) {
                withValidSession {
                    setProgressVisibility(View.VISIBLE)
                    scheduleDelete(post!!.postIds.values) { success ->
                        if (success) {
                            Cache.scheduledPosts?.removeAll { it == post }
                            toast(R.string.finished)
                            Event("cmdPostDeleted", post).send()
                            finish()
                        } else if (hideProgress()) {
                            toastError()
                        }

                        isProcessing = false
                    }
                }
            }

            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Keeps isProcessing equal to whether the progress indicator is showing.
     */
    override fun setProgressVisibility(visibility: Int) {
        isProcessing = visibility == View.VISIBLE

        if (isProcessing)
            showProgress(R.string.processing)
        else
            hideProgress()
    }

    /**
     * Picker results (9104) replace the selection; every other request goes to the superclass, the
     * login callback manager and an event broadcast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9104) {
            if (data != null) {
                data.getJsonExtra(KEY_TARGETS, object : TypeToken<Set<SocialTarget>>() {})?.let { picked ->
                    if ((picked - selectedTargets).isNotEmpty()) {
                        targets = null

                        if (canUseNewVersion())
                            centerDesign()
                    } else {
                        targets?.removeAll(selectedTargets - picked)
                    }

                    selectedTargets.clear()
                    selectedTargets.addAll(picked)
                    setItems(picked)
                }
            }

            return
        }

        super<Hilt_SchedulePostActivity>.onActivityResult(requestCode, resultCode, data)
        callbackManager.handleResult(requestCode, resultCode, data)
        Event("cmdSchedulerOnActivityResult", null, requestCode, null, resultCode, data).send()
    }

    /**
     * Keeps scheduledTimes and boards in step with the times screen and the board dialog; commands
     * not handled here go to SocialNetworkAuthenticator.
     */
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdScheduledTimeRemoved" -> {
                // Index-based, relying on scheduledTimes having the same order as the times
                // screen.
                scheduledTimes.removeAt(event.index)
                return
            }
            "cmdBoardSelected" -> {
                val board = event.data as ScheduledPost.Board
                val index = boards.indexOfFirst { it.targetId == board.targetId }

                if (index > -1)
                    boards[index] = board
                else
                    boards.add(board)

                boardField.setText(board.name)

                // The row index is the target's position among the App.PINTEREST items, the same
                // order setItems used to inflate the rows.
                val child = multipleBoardsLayout.getChildAt(
                    items.filter { it.network == App.PINTEREST }.indexOfFirst { it.id == board.targetId }
                )

                if (child != null) {
                    child.findViewById<TextView>(R.id.etAdditionalBoard).text = board.name
                }

                return
            }
            "cmdScheduledTimeAdded" -> {
                scheduledTimes.add(event.index, event.data as Calendar)
                return
            }
            "cmdEditorCloseAndGo" -> {
                finish()
                return
            }
            "cmdScheduledTimeEdited" -> {
                // Copies the millis into the stored Calendar instead of replacing the element.
                scheduledTimes[event.index].timeInMillis = (event.data as Calendar).timeInMillis
                return
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // Reacts only to the image of this project's selected design. When flag is false,
                // pingFailed stops loadDesign from requesting the image again, which ends the
                // retry loop.
                if (event.text == project.key) {
                    if (event.number.toLong() == project.designs.getOrNull(selectedIndex)?.id) {
                        loadDesign(pingFailed = event.flag == false)
                    }
                }

                return
            }
        }

        super<SocialNetworkAuthenticator>.onEventMainThread(event)
    }

    override fun canRefresh() = false

    /**
     * Date and time dialog results are forwarded to the current screen when it implements the
     * listener.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        (currentScreen as? DatePickerDialog.OnDateSetListener)?.onDateSet(view, year, month, dayOfMonth)
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        (currentScreen as? TimePickerDialog.OnTimeSetListener)?.onTimeSet(view, hourOfDay, minute)
    }

    override fun listenToOffset() = true

    /**
     * Shows or hides the apply button only when the offset crosses the threshold, and only while
     * apply is possible. Example: lastOffset -2 and new offset -10 is a crossing, so the button
     * hides and the menu is rebuilt.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        // Computed from lastOffset before super.onOffsetChanged is called.
        val previouslyVisible = canUseNewVersion() &&
            (if (lastOffset < SCROLL_THRESHOLD) verticalOffset >= SCROLL_THRESHOLD else verticalOffset < SCROLL_THRESHOLD)

        super.onOffsetChanged(appBarLayout, verticalOffset)

        if (previouslyVisible) {
            if (verticalOffset < SCROLL_THRESHOLD)
                applyButton.hide()
            else
                applyButton.show()

            invalidateOptionsMenu()
        }
    }

    override fun onDestroy() {
        callbackManager.unregisterLoginCallback()

        super<Hilt_SchedulePostActivity>.onDestroy()
    }

    override fun isFixedSize() = true

    override fun doInitialRefresh() = false

    override fun refreshFromNetwork() {}

    /**
     * Only App.LINKEDIN takes a caption.
     */
    private val App.supportsCaption: Boolean
        get() = this == App.LINKEDIN

    /**
     * Only App.PINTEREST takes a link.
     */
    private val App.supportsLink: Boolean
        get() = this == App.PINTEREST

    /**
     * For networks without link support, a non-empty link takes its length plus one character from
     * the limit. Example: limit 280 and a 23-character link leave 256.
     */
    private fun App.availableLength(limit: Int): Int =
        if (!supportsLink && linkField.textString().isNotEmpty()) limit - linkField.textString().length - 1 else limit

    private fun isLinkedInPage(target: SocialTarget) = target.network == App.LINKEDIN && target.isPage

    /**
     * True only while editing a post whose design changed after creation and before the new
     * version has been applied.
     */
    private fun canUseNewVersion() = isEditing && isTimeChanged && !regenerateImage

    /**
     * Hides the apply button and the old post image and stretches the design image across the
     * preview. On first layout it edits the layout params directly; later it applies a
     * ConstraintSet to previewLayout.
     */
    private fun centerDesign(fromOnCreate: Boolean = false) {
        applyButton.hide()
        postImage.visibility = View.GONE

        if (fromOnCreate) {
            val params = designImage.layoutParams as ConstraintLayout.LayoutParams
            params.endToStart = ConstraintLayout.LayoutParams.UNSET
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        } else {
            val set = ConstraintSet()
            set.clone(previewLayout)
            set.connect(R.id.ivDesign, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            set.connect(R.id.ivDesign, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            set.connect(R.id.ivDesign, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            set.applyTo(previewLayout)
        }
    }

    /**
     * Shows the design thumbnail while the post can change, otherwise the post's own image. Sizes
     * are fitted to the screen below the toolbar, and the design gets half the width when both
     * images sit side by side.
     */
    private fun loadDesign(fromOnCreate: Boolean = false, pingFailed: Boolean = false) {
        val screen = screenSize()
        val postSize = post?.dimensions?.let { size ->
            fitSize(Size(size.width, size.height), Size(screen.x, screen.y - ToolbarActivity.toolbarHeight()))
        }

        // Design path: a design exists or the post is not being edited, and the post is new,
        // duplicated or neither published nor failed.
        if ((selectedIndex >= 0 || !isEditing) &&
            (isDuplicating || post.let { it == null || !it.published && !it.failed })
        ) {
            val index = selectedIndex
            val design = project.designs.getOrNull(index)
            val designSize = design?.let {
                fitSize(
                    Size(it.width, it.height),
                    Size(
                        if (canUseNewVersion()) screen.x / 2 else screen.x,
                        screen.y - ToolbarActivity.toolbarHeight()
                    ),
                    1.0f
                )
            }

            // On first load in compare mode the current post image goes into postImage next to the
            // design; it uses the post's dimensions, or the design size when those are missing.
            if (fromOnCreate) {
                if (canUseNewVersion()) {
                    // Show the current post image next to the updated design
                    val previewSize = postSize ?: designSize
                    val request = requestFor(post!!.imageUrl)

                    if (previewSize != null && previewSize.width > 0f && previewSize.height > 0f) {
                        request.withPlaceholder(placeholderFor(this, previewSize))
                        request.resizeTo(previewSize.width, previewSize.height)
                    } else {
                        request.limitSize()
                    }

                    request.withStableKey(post!!.imageUrl).into(postImage)
                } else {
                    centerDesign(fromOnCreate)
                }
            }

            // A 344 thumbnail loads first. On success it is replaced by the 877 size, using the
            // current drawable as placeholder so the image does not flash.
            val url = design?.thumbnailUrl("/344/", project)

            if (design != null) {
                val request = requestFor(url)

                // skipCache keeps these images out of the network and memory caches.
                if (project.skipCache) {
                    request.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                }

                // designSize is non-null here because it is derived from the non-null design; a
                // zero width or height falls back to 300 by 150.
                request.withPlaceholder(placeholderFor(this, designSize!!), pingFailed)
                    .resizeTo(
                        if (designSize.width > 0f) designSize.width else 300f,
                        if (designSize.height > 0f) designSize.height else 150f
                    )
                    .into(designImage, this) { loaded ->
                        val fallbackUrl = if (loaded) null else design.thumbnailUrl("/344/", null, true).takeIf { it != url }

                        if (loaded) {
                            val larger = requestFor(design.thumbnailUrl("/877/", project))

                            if (project.skipCache) {
                                larger.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                            }

                            larger.withPlaceholder(designImage.drawable.mutate())
                                .resizeTo(
                                    if (designSize.width > 0f) designSize.width else 300f,
                                    if (designSize.height > 0f) designSize.height else 150f
                                )
                                .into(designImage)
                        } else if (fallbackUrl != null) {
                            val fallback = requestFor(fallbackUrl)

                            if (project.skipCache) {
                                fallback.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                            }

                            fallback.withPlaceholder(placeholderFor(this@SchedulePostActivity, designSize), pingFailed)
                                .resizeTo(
                                    if (designSize.width > 0f) designSize.width else 300f,
                                    if (designSize.height > 0f) designSize.height else 150f
                                )
                                .into(designImage, this) { fallbackLoaded ->
                                    if (fallbackLoaded && url != null) {
                                        // After the fallback loads, copyCachedImage is called with
                                        // both URLs, and the larger size is then loaded the same
                                        // way.
                                        copyCachedImage(this@SchedulePostActivity, url, fallbackUrl)

                                        val larger = requestFor(design.thumbnailUrl("/877/", null, true))

                                        if (project.skipCache) {
                                            larger.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                                        }

                                        larger.withPlaceholder(designImage.drawable.mutate())
                                            .resizeTo(
                                                if (designSize.width > 0f) designSize.width else 300f,
                                                if (designSize.height > 0f) designSize.height else 150f
                                            )
                                            .into(designImage)
                                    } else if (!pingFailed) {
                                        // When both loads fail the server is asked to render the
                                        // image (index + 1), and cmdOnTheFlyJpegIsNowThere later
                                        // calls this method again.
                                        project.requestOnTheFlyImage(this, index + 1, design, "/344/")
                                    }
                                }
                        } else if (!pingFailed) {
                            project.requestOnTheFlyImage(this, index + 1, design, "/344/")
                        }
                    }
            }

            return
        }

        // Non-null here: the design path returned for every case with a null post.
        val post = post!!
        designImage.adjustViewBounds = true

        if (fromOnCreate) {
            centerDesign(fromOnCreate)
        }

        // With known post dimensions the image loads directly; otherwise the bitmap is fetched
        // first to measure it, then loaded again at the fitted size.
        if (postSize != null && postSize.width > 0f && postSize.height > 0f) {
            requestFor(post.imageUrl)
                .withPlaceholder(placeholderFor(this, postSize))
                .resizeTo(postSize.width, postSize.height)
                .withStableKey(post.imageUrl)
                .into(designImage)
        } else {
            requestFor(post.imageUrl).fetch(this) { bitmap ->
                if (bitmap != null) {
                    val fittedSize = fitSize(
                        Size(bitmap.width, bitmap.height),
                        Size(screen.x, screen.y - ToolbarActivity.toolbarHeight())
                    )

                    requestFor(post.imageUrl)
                        .withPlaceholder(placeholderFor(this, fittedSize))
                        .resizeTo(fittedSize.width, fittedSize.height)
                        .withStableKey(post.imageUrl)
                        .into(designImage)
                }
            }
        }
    }

    /** Returns true if the text is too long for one of the selected networks. */
    private fun validateText(text: String = textField.textString(), clearError: Boolean = true): Boolean {
        // Pairs each selected network that has a limit with its limit minus any link cost, using
        // the order of SocialTarget.allCharacterLimits.
        val limits = SocialTarget.allCharacterLimits
            .filter { limit -> selectedTargets.any { it.network == limit.first } }
            .map { it.first to it.first.availableLength(it.second) }

        if (limits.isNotEmpty()) {
            charactersLeftText.visibility = View.VISIBLE
            // Shows the distance to the first limit; abs makes an overrun positive, so limit 280
            // with 300 characters shows 20 over the error background set below.
            charactersLeftText.text = Math.abs(limits.first().second - text.length).localized()

            // The first limit exceeded is the one named in the field error.
            val exceeded = limits.firstOrNull { text.length > it.second }

            if (exceeded != null) {
                charactersLeftText.backgroundRes(R.drawable.error_rectangle_gray_stroke_rounded)
                textField.error = resFormat(
                    R.string.text_must_not_exceed_d1_symbols_for_s2,
                    exceeded.second,
                    exceeded.first.displayName
                )
                return true
            }

            if (clearError) {
                charactersLeftText.backgroundRes(R.drawable.gray_rectangle_stroke_rounded_16dp)
                textField.clearError()
            }

            return false
        }

        charactersLeftText.visibility = View.GONE
        return false
    }

    /**
     * True when at least one scheduled time plus 10 minutes (600000 ms) is before the target's
     * expiry. Example: expiry 12:00 and a time of 11:00 gives true; a time of 11:55 alone gives
     * false.
     */
    private fun anyTimeBefore(expiry: Long) = scheduledTimes.any { it.time.time + 600000 < expiry }

    /**
     * Marks the screen busy, works out which selected targets must be authenticated again, then
     * either starts that loop or schedules after refreshing the session.
     */
    private fun prepareSchedule(caption: String, link: String, text: String) {
        isProcessing = true

        // The set is computed only once per pending attempt. notifyTargetsChanged removes each target
        // as it gets authenticated, and onActivityResult resets it to null when new targets are
        // picked, which forces a fresh computation.
        if (targets == null) {
            // Targets that have to be authenticated again before scheduling
            val currentTargets = currentTargets()

            // A target needs authentication when no time falls before its expiry. Otherwise
            // App.TWITTER always needs it, App.FACEBOOK needs it when not logged in or no selected
            // target of that network holds the current access token, and other networks do not.
            targets = selectedTargets.filterTo(LinkedHashSet()) { target ->
                if (anyTimeBefore(target.expires)) {
                    when (target.network) {
                        App.FACEBOOK -> runWithOAuthCredentials {
                            !isLoggedIn() || currentTargets.none {
                                it.network == target.network && it.token == facebookAccessToken()!!.token
                            }
                        } == true
                        App.TWITTER -> true
                        else -> false
                    }
                } else {
                    true
                }
            }
        }

        // While any target still needs authentication, the progress is hidden and only the first
        // one is authenticated. notifyTargetsChanged then calls the submit button again, so each pass
        // removes one target until the set is empty and schedule runs.
        refreshSession { failed ->
            if (targets!!.isNotEmpty()) {
                setProgressVisibility(View.GONE)

                if (targets!!.isNotEmpty())
                    authenticate(targets!!.first().network)
                else if (!failed)
                    schedule(caption, link, text)
            } else if (failed) {
                // A failed session refresh with nothing left to authenticate just releases the
                // busy flag.
                isProcessing = false
            } else {
                schedule(caption, link, text)
            }
        }
    }

    /**
     * Compares the edited post with the form and sends delete, edit or create requests;
     * onRequestDone finishes once the last one returns.
     */
    internal fun schedule(caption: String, link: String, text: String) {
        allFailed = true
        // The starting 1 stands for the final edit or create step and is released by that step or
        // by the decrement below.
        pendingRequestCount = 1
        setProgressVisibility(View.VISIBLE)

        // Work out which targets and times were added, kept or removed compared to the edited post
        val oldDates = if (isEditing) post!!.dates else emptySet()
        // When editing this list is cut down to new dates only, for the checks below; scheduleNew
        // still sends every entry of scheduledTimes.
        var dates = scheduledTimes.map { it.time }
        val removedTargets = if (isEditing) post!!.targets.filter { it !in selectedTargets } else emptyList()
        val keptTargets = if (isEditing) post!!.targets.filter { it in selectedTargets } else emptyList()
        val addedTargets: Collection<SocialTarget> = if (isEditing) selectedTargets.filter { it !in post!!.targets } else selectedTargets
        val removedDates = if (isEditing) post!!.dates.filter { it !in dates } else emptyList()
        val keptDates = if (isEditing) post!!.dates.filter { it in dates } else emptyList()

        if (isEditing) {
            dates = dates.filter { it !in oldDates }
        }

        // Nothing added: delete the server ids whose target or date was removed, and edit the ids
        // whose target and date were both kept. Example: removed target B with nothing kept brings
        // the count to 2, then back to 1, and the delete reply ends it.
        if (addedTargets.isEmpty() && dates.isEmpty()) {
            if (removedTargets.isNotEmpty() || removedDates.isNotEmpty()) {
                pendingRequestCount++
                scheduleDelete(post!!.postIds.filterKeys { it.first in removedTargets || it.second in removedDates }.values)
            }

            if (keptTargets.isEmpty() && keptDates.isEmpty()) {
                pendingRequestCount--
            } else {
                scheduleEdit(
                    post!!.postIds.filterKeys { it.first in keptTargets && it.second in keptDates }.values,
                    caption,
                    link,
                    text
                )
            }
        } else {
            // Something added: every old id tied to a removed or kept target or date is deleted,
            // and the post is created again for all selected targets and times. Example: targets
            // {A, B} to {A, C} deletes the ids of A and B, then creates A and C.
            if (removedTargets.isNotEmpty() || keptTargets.isNotEmpty() || removedDates.isNotEmpty() || keptDates.isNotEmpty()) {
                pendingRequestCount++
                scheduleDelete(post!!.postIds.filterKeys {
                    it.first in removedTargets || it.first in keptTargets || it.second in removedDates || it.second in keptDates
                }.values)
            }

            scheduleNew(caption, link, text)
        }
    }

    /**
     * With a callback only success (status 200) is reported, as the menu delete uses it; without
     * one the reply counts down the pending requests.
     */
    private fun scheduleDelete(ids: Collection<String>, callback: ((Boolean) -> Unit)? = null) {
        val json = newRequestJson().put("post_ids", JSONArray().apply { ids.forEach { put(it) } })

        FirestarterK("schedulepost/deletepost", json.toBody(), MethodType.POST) { result ->
            if (callback != null) {
                callback(result.status == 200)
            } else {
                // The counter is changed under the activity lock, the same lock onRequestDone
                // holds.
                synchronized(this@SchedulePostActivity) {
                    pendingRequestCount--
                }
                onRequestDone()
            }
        }
    }

    private fun scheduleEdit(ids: Collection<String>, caption: String, link: String, text: String) {
        val post = post!!
        val design = project.designs.firstOrNull { it.id == post.designId }

        // Nothing changed and no regeneration asked for: the step is counted as done without a
        // request.
        if (!regenerateImage && caption == post.caption && link == post.link && text == post.text) {
            synchronized(this) {
                pendingRequestCount--
            }
            onRequestDone()
        } else {
            val json = newRequestJson()
                .put("post_ids", JSONArray().apply { ids.forEach { put(it) } })
                .put("regenerate_image", if (regenerateImage) "1" else "0")

            if (caption != post.caption || link != post.link || text != post.text) {
                val additionalData = JSONObject()

                if (caption.isNotEmpty()) additionalData.put("caption", caption)
                if (link.isNotEmpty()) additionalData.put("link", link)
                additionalData.put("text", text)

                if (design != null) {
                    val dimensions = JSONObject()

                    for (d in listOf(design)) {
                        // Design dimensions are keyed by design id and converted to pixels from
                        // the design's unit.
                        dimensions.put(
                            d.id.toString(),
                            JSONObject()
                                .put("width", toPixels(d.unit, d.width.toFloat()))
                                .put("height", toPixels(d.unit, d.height.toFloat()))
                        )
                    }

                    additionalData.put("design_dimensions", dimensions)
                }

                json.put("edit_data", JSONObject().put("additional_data", additionalData))
            }

            FirestarterK("schedulepost/editpost", json.toBody(), MethodType.POST) { result ->
                if (result.status == 200) {
                    allFailed = false
                } else if (!handleSessionError(this@SchedulePostActivity)) {
                    for (target in selectedTargets) {
                        toastText(resFormat(R.string.could_not_schedule_post_for_s1_on_s2, target.name, target.typeName))
                    }
                }

                synchronized(this@SchedulePostActivity) {
                    pendingRequestCount--
                }
                onRequestDone()
            }
        }
    }

    /**
     * Sends one create request for all selected targets and all scheduled times of the selected
     * design.
     */
    private fun scheduleNew(caption: String, link: String, text: String) {
        Analytics.track("Scheduled new post", mapOf("targets" to selectedTargets.size.toString()))

        val design = project.designs[selectedIndex]
        val json = newRequestJson()
            .put("project_id", design.projectId)
            .put("design_id", design.id)
            .put("schedule_times", JSONArray().apply {
                for (calendar in scheduledTimes) {
                    put(DateSerialization.dateFormat.format(calendar.time))
                }
            })

        val targetsJson = JSONArray()

        for (target in selectedTargets) {
            // Per target: the network type, the id and access token only when non-empty, the
            // secret only when present, and additional data with the texts, dimensions, page flag
            // and this target's board.
            val targetJson = JSONObject().put("social_network_type", target.network.toSerializedName())

            if (target.id.isNotEmpty()) {
                targetJson.put("social_network_id", target.id)
            }

            if (target.token.isNotEmpty()) {
                val accessToken = JSONObject()
                accessToken.put("token", target.token)
                if (target.secret != null) accessToken.put("secret", target.secret)
                targetJson.put("access_token", accessToken)
            }

            val additionalData = JSONObject()

            if (caption.isNotEmpty()) additionalData.put("caption", caption)
            if (link.isNotEmpty()) additionalData.put("link", link)
            additionalData.put("text", text)

            val dimensions = JSONObject()

            for (d in listOf(design)) {
                dimensions.put(
                    d.id.toString(),
                    JSONObject()
                        .put("width", toPixels(d.unit, d.width.toFloat()))
                        .put("height", toPixels(d.unit, d.height.toFloat()))
                )
            }

            additionalData.put("design_dimensions", dimensions)
            additionalData.put("post_to_page", if (target.isPage) "1" else "0")

            boards.firstOrNull { it.targetId == target.id }?.let {
                additionalData.put("board_id", it.id).put("board_name", it.name)
            }

            targetsJson.put(targetJson.put("additional_data", additionalData))
        }

        json.put("targets", targetsJson)

        FirestarterK("schedulepost/", json.toBody(), MethodType.POST) { result ->
            if (result.status == 200) {
                allFailed = false
            } else {
                for (target in selectedTargets) {
                    toastText(resFormat(R.string.could_not_schedule_post_for_s1_on_s2, target.name, target.typeName))
                }
            }

            synchronized(this@SchedulePostActivity) {
                pendingRequestCount--
            }
            onRequestDone()
        }
    }

    /**
     * Every reply calls this, but it acts only when the count is below 1. If all failed, the form
     * stays open for a retry; otherwise the post cache is cleared, an edited post's old images are
     * invalidated, cmdPostScheduled is sent and the activity finishes with RESULT_OK.
     */
    internal fun onRequestDone() {
        synchronized(this) {
            if (pendingRequestCount < 1) {
                if (allFailed) {
                    hideProgress()
                    isProcessing = false
                } else {
                    Cache.scheduledPosts = null
                    toast(R.string.finished)

                    if (isEditing) {
                        post?.let {
                            invalidateImage(it.imageUrl)
                            invalidateImage(it.thumbnailUrl)
                        }
                    }

                    Event("cmdPostScheduled").send()
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * Opens the board dialog for this target; onEventMainThread handles cmdBoardSelected and
     * matches the board to its target by targetId.
     */
    private fun pickBoard(target: SocialTarget) {
        val dialog = DialogScreen.BOARD_PICKER.create()
        dialog.withItem(target.toJsonString())
        showDialog(dialog)
    }

    inner class EmptyAddViewHolder(v: View) : AddViewHolder(v) {
        init {
            fixOutOfBoundsViewMarginFor(v)
        }
    }

    /**
     * Registers the add cell as a UI test anchor; it has nothing to bind.
     */
    open inner class AddViewHolder(v: View) : RecyclerActivity<SocialTarget>.ViewHolder(v) {
        init {
            scheduler.button.addSocialAccount.set(v)
        }

        override fun bind(position: Int, item: SocialTarget) {}
    }

    inner class ViewHolder(v: View) : RecyclerActivity<SocialTarget>.ViewHolder(v) {
        private val image by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivImage) }
        val networkIcon by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivNetwork) }

        /**
         * Reminder-only networks show a tinted notification icon, after cancelImageLoad runs on
         * the reused image view; other networks load the profile picture as a circle.
         */
        override fun bind(position: Int, item: SocialTarget) {
            if (!item.network.supportsPublishing && !item.network.supportsScheduling) {
                // Reminder-only networks show a notification icon instead of the profile picture
                this@SchedulePostActivity.cancelImageLoad(image)
                image.setImageDrawable(
                    this@SchedulePostActivity.drawable(R.drawable.ic_notifications_24dp)
                        .tintDrawable(this@SchedulePostActivity.iconTint())
                )
            } else {
                // The circle transformation key includes the target, so each target's cropped
                // avatar is cached separately.
                loadImage(item.imageUrl, image, tag = null, modification = {
                    it.fit().centerCrop().transform(CircleTransformation("network_$item"))
                        .placeholderRes(R.drawable.avatar_placeholder_circle)
                })
            }

            networkIcon.setImageResource(item.network.iconRes)
            // App.FACEBOOK gets a solid badge background and other networks a stroked one, each
            // tinted with the network's colour.
            networkIcon.backgroundRes(
                if (item.network == App.FACEBOOK) R.drawable.solid_circle_black else R.drawable.solid_circle_black_stroke
            )
            networkIcon.background.applyTint(itemView.colorOf(item.network.colorRes), 0, itemView.context, true)
        }
    }
}
