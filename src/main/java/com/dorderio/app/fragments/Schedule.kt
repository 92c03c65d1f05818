/*
 * Shows the user's scheduled social posts as a searchable list paired with a week or month
 * calendar, and lets the user create, edit, duplicate, publish or delete them. Posts come from
 * fetchScheduledPosts into Cache.scheduledPosts; getItemsOrNull expands and filters that cache
 * into list items, and setItems both fills the list and redraws the calendar dots. The calendar
 * and the list steer each other: picking a day scrolls the list, and ScheduleScrollListener moves
 * the calendar selection to the post at the top. Changes made elsewhere arrive as BusEvent
 * commands in onEventMainThread, and selectedPost links the options dialog to the post it was
 * opened for. Deleting and publishing call the server through FirestarterK, then update the cache
 * or reload it.
 */
package com.dorderio.app.fragments

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.text.style.LineBackgroundSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.ui.TextMatcher
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.sendCommand
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.Size
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RoundedTransformation
import com.dorderio.app.utilities.awaitSchedulerAccess
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.fetchProject
import com.dorderio.app.utilities.fetchScheduledPosts
import com.dorderio.app.utilities.fitSize
import com.dorderio.app.utilities.handleEvent
import com.dorderio.app.utilities.hasSubscription
import com.dorderio.app.utilities.isSchedulerUnlocked
import com.dorderio.app.utilities.newJsonRequest
import com.dorderio.app.utilities.openUpgrade
import com.dorderio.app.utilities.pingImage
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.showPaywall
import com.dorderio.app.utilities.tintIcon
import com.dorderio.app.utilities.tintShape
import com.dorderio.app.utilities.toJsonBody
import com.dorderio.app.utilities.test.myPosts
import com.dorderio.app.widget.Action
import com.dorderio.businesscards.R
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.activity.SearchContainerActivity
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.applyInsets
import com.dorderio.core.base.colorOf
import com.dorderio.core.base.dimension
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.dpToPxInt
import com.dorderio.core.base.formatNumber
import com.dorderio.core.base.iconSize
import com.dorderio.core.base.loadDrawable
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.recycler.loadImage
import com.dorderio.core.base.resString
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.themeColor
import com.dorderio.core.base.themedColor
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.alertCompatCustom
import com.dorderio.core.util.cacheKey
import com.dorderio.core.util.fitCell
import com.dorderio.core.util.isNetworkAvailable
import com.dorderio.core.util.isPendingImage
import com.dorderio.core.util.isVisibleToUser
import com.dorderio.core.util.launchMain
import com.dorderio.core.util.newIntent
import com.dorderio.core.util.noButton
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.setImageRes
import com.dorderio.core.util.setImageTintColor
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setPaddingTop
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.skipCache
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toast
import com.dorderio.core.util.withAlpha
import com.dorderio.core.util.withArgs
import com.dorderio.core.util.withPlaceholder
import com.dorderio.core.util.setPlaceholder
import com.dorderio.core.util.withTestKey
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.DayOfWeek
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

class Schedule : RecyclerScreenFragment<ScheduledPost>(), Searchable {

    override val screen = Screen.SCHEDULE

    /**
     * Set when the options dialog is opened; a cmdExecuteAction event only acts if its item equals
     * this post.
     */
    var selectedPost: ScheduledPost? = null

    /**
     * Empty means no filter; otherwise getItemsOrNull keeps only posts whose caption, link or text
     * matches it.
     */
    var searchQuery = ""

    override val query: String
        get() = searchQuery

    override fun setQuery(query: String) {
        searchQuery = query
    }

    /**
     * Data index of the post whose day the calendar shows as selected, or -1 for none; written by
     * setItems and the scroll listener so repeated scroll events on the same post do nothing.
     */
    private var selectedIndex = -1

    val calendarView: MaterialCalendarView? by FragmentLazyView(this, R.id.calendar, true)

    val scheduleButton: View by FragmentLazyView(this, R.id.bSchedule)

    override val emptyView: View? by FragmentLazyView(this, R.id.llEmpty, true)

    private val descriptionView: TextView by FragmentLazyView(this, R.id.tvDescription)

    override val layoutRes = R.layout.fragment_schedule

    override val liftView: View? get() = calendarView

    override fun getSearchDelay(): Long = 200L

    fun usesGridLayout() = false

    fun refreshesOnCreate() = true

    fun showsDividers() = false

    fun isSearchable() = true

    override fun getLayoutResId(viewType: Int) = R.layout.item_scheduled_post

    /**
     * Builds the screen in this order: list padding and insets, the description text, then the
     * calendar's header, colours, first weekday, mode, decorators and listeners, and finally the
     * schedule button.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        setupRecycler()

        myPosts.button.start.set(scheduleButton)

        myPosts.postList.set(recyclerView)

        recyclerView.setPaddingTop(dpToPxInt(8))
        if (activity is DrawerActivity) {
            // Keep the last items clear of the bottom navigation
            recyclerView.setPaddingBottom(
                dimension(R.dimen.bottom_navigation_height) + dpToPx(64).toInt() + recyclerView.paddingBottom
            )
        }

        recyclerView.applyInsets()
        emptyView?.applyInsets()

        // Both networks available picks the longest text; Pinterest without LinkedIn falls through
        // to the default string.
        descriptionView.setTextRes(
            when {
                App.PINTEREST.isAvailable && App.LINKEDIN.isAvailable -> R.string.schedule_your_designs_to_appear_on_facebook_pinterest_etc
                App.LINKEDIN.isAvailable -> R.string.schedule_your_designs_to_appear_on_facebook_etc
                else -> R.string.schedule_your_designs_to_appear_on_facebook_instagram
            }
        )

        calendarView!!.header.layoutDirection = View.LAYOUT_DIRECTION_LTR

        // Tapping the month name toggles between week and month view
        calendarView!!.setOnTitleClickListener {
            calendarView?.let { calendar ->
                calendar.state().edit()
                    .setCalendarDisplayMode(
                        if (calendar.calendarMode == CalendarMode.WEEKS) CalendarMode.MONTHS else CalendarMode.WEEKS
                    )
                    .commit()
            }
        }

        // Highlight color
        themeColor(activity)?.let { color ->
            val calendar = calendarView!!
            // shr 24 and 0xFF pulls the alpha byte out of the current selection colour, and the
            // mask drops the sign bits shr copies down from a negative Int; for example 0x80FF0000
            // gives 0x80 (128), which is passed to withAlpha with the theme colour.
            calendar.selectionColor = color.withAlpha(calendar.selectionColor shr 24 and 0xFF)
        }

        // java.util.Calendar numbers weekdays with constants while the calendar widget expects
        // threeten DayOfWeek, so the locale's first day is mapped case by case, and SUNDAY or any
        // other value falls to the else branch.
        calendarView!!.state().edit()
            .setFirstDayOfWeek(
                when (Calendar.getInstance().firstDayOfWeek) {
                    Calendar.MONDAY -> DayOfWeek.MONDAY
                    Calendar.TUESDAY -> DayOfWeek.TUESDAY
                    Calendar.WEDNESDAY -> DayOfWeek.WEDNESDAY
                    Calendar.THURSDAY -> DayOfWeek.THURSDAY
                    Calendar.FRIDAY -> DayOfWeek.FRIDAY
                    Calendar.SATURDAY -> DayOfWeek.SATURDAY
                    else -> DayOfWeek.SUNDAY
                }
            )
            .setCalendarDisplayMode(
                CalendarMode.values()[savedInstanceState?.getInt(CALENDAR_MODE, CalendarMode.WEEKS.ordinal)
                    ?: CalendarMode.WEEKS.ordinal]
            )
            .commit()

        calendarView!!.addDecorator(TodayDecorator())
        calendarView!!.addDecorator(SelectedDayDecorator(activity))
        // Selecting a day scrolls to the first post whose first time falls on that day; a day
        // without posts leaves the list where it is.
        calendarView!!.setOnDateChangedListener { _, date, selected ->
            if (selected) {
                val index = items.indexOfFirst { calendarDayOf(it.times.first().localDate) == date }
                if (index > -1)
                    scrollToPosition(toAdapterPosition(index), 0)
            }
        }

        scheduleButton.setOnClickListener {
            if (isSchedulerUnlocked()) {
                // The selected calendar day is offered as the starting date only when the list has
                // posts, otherwise the new post gets no preset date.
                val initialDate = if (!isEmpty()) calendarView?.selectedDate?.localDate else null
                val args = arrayOf("argScheduleFlow" to true, "argDateTime" to initialDate)
                val title = resString(R.string.schedule_post)
                activity?.let {
                    it.startActivity(
                        Screen.USER_PROJECTS.createIntent().setClass(it, SearchContainerActivity::class.java)
                            .putExtra("text", title)
                            .putExtra("item", bundleOf(*args))
                    )
                }
            } else if (hasSubscription())
                activity.openUpgrade("Unlock scheduler")
            else
                activity.showPaywall("Unlock scheduler")
        }
    }

    private fun setupRecycler() {
        recyclerView.addOnScrollListener(ScheduleScrollListener(this))
    }

    override fun createViewHolder(v: View, viewType: Int): BaseItemHolder = ViewHolder(v)

    override fun fetchItems() {
        loadPosts()
    }

    /**
     * The cache is stale when it is empty or null, or when the stored data age is earlier than the
     * current time after ScheduledPost.roundDown has been applied to it.
     */
    override fun needsRefresh(dataKey: String): Boolean {
        val posts = Cache.scheduledPosts
        if (posts.isNullOrEmpty())
            return true
        val lastRefresh = getDataAge(dataKey)
        val now = Calendar.getInstance()
        ScheduledPost.roundDown(now)
        return lastRefresh < now.timeInMillis
    }

    /**
     * Turns each cached post with several times into one entry per time. For example, a post at
     * 10:00 and 14:00 whose ids are keyed by (target, time) becomes two entries: one holding the
     * 10:00 ids and one holding the 14:00 ids. Entries are then sorted by time and, if a query is
     * set, filtered.
     */
    override fun getItemsOrNull(): List<ScheduledPost> {
        val posts = ArrayList<ScheduledPost>()

        Cache.scheduledPosts?.forEach { post ->
            if (post.times.size == 1)
                // A post with a single time goes into the list as the cached object itself, not as
                // a copy.
                posts.add(post)
            else for (time in post.times) {
                // One entry per scheduled time, holding only the ids scheduled for that time
                posts.add(
                    post.copy(
                        ids = post.ids.filter { it.key.second == time },
                        targets = post.targets.toMutableSet(),
                        times = mutableSetOf(time)
                    )
                )
            }
        }

        posts.sortBy { it.times.first() }

        if (searchQuery.isEmpty())
            return posts

        return posts.filter { TextMatcher.matchesQuery(it.caption, searchQuery) || TextMatcher.matchesQuery(it.link, searchQuery) || TextMatcher.matchesQuery(it.text, searchQuery) }
    }

    /**
     * When no scroll position was restored, the post to show first is the first one after now, or
     * else the last one. For example, with posts on Monday, Wednesday and Friday and today being
     * Tuesday, Wednesday is chosen; if all three are past, Friday is chosen.
     */
    override fun setItems(items: Collection<ScheduledPost>?) {
        lifecycleScope.launchMain { items?.let { decorateCalendar(it) } }

        val now = Date()
        val firstPostFromTodayOrLatest = items?.find { it.times.first().after(now) } ?: items?.lastOrNull()
        val restoredPosition = scrollPosition

        if (restoredPosition < 0)
            // selectedIndex is written before super.setItems so that it holds the chosen post by
            // the time the list is filled.
            selectedIndex = if (firstPostFromTodayOrLatest != null) items!!.indexOf(firstPostFromTodayOrLatest) else -1

        super.setItems(items)

        if (restoredPosition < 0 && firstPostFromTodayOrLatest != null) {
            // Posted to the main thread so the calendar selection and scroll happen after the new
            // items are in the adapter.
            lifecycleScope.launchMain {
                calendarView?.let { calendar ->
                    calendar.clearSelection()
                    calendar.setSelectedDate(firstPostFromTodayOrLatest.times.first().localDate)
                    scrollToPosition(toAdapterPosition(selectedIndex), 0)
                }
            }
        }
    }

    override fun onItemClick(v: View, position: Int) {
        val post = items[position]
        // Pending posts open through their cached original; posted or failed ones open as the
        // clicked single-time entry, with the entry passed on so edit can spot a failed post.
        post.viewablePost.edit(post)
    }

    fun onItemMoreClick(v: View, position: Int) {
        selectedPost = items[position]
        toolbarActivity?.let { activity ->
            val fragment = DialogScreen.SCHEDULED_POST_OPTIONS.create()
            // The dialog gets the post as JSON; whatever it chooses comes back as a
            // cmdExecuteAction event.
            fragment.withArgs("item" to selectedPost!!.toJsonString())
            activity.showDialog(fragment)
        }
    }

    /**
     * Returns true only when the query changed. Without a cache a full refresh is needed;
     * otherwise the cached posts are filtered again locally.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        val submitted = query != searchQuery

        if (submitted) {
            searchQuery = query

            if (Cache.scheduledPosts == null)
                refresh()
            else
                setItems(getItemsOrNull())
        }

        return submitted
    }

    /**
     * With posts cached and no refresh running, the list is rebuilt from the cache. Otherwise, if
     * posts are cached, the floating button is hidden while the empty view shows, or shown with
     * the schedule key while the screen is visible.
     */
    override fun onResume() {
        super.onResume()

        if (refreshLayout?.isRefreshing != true && Cache.scheduledPosts != null)
            setItems(getItemsOrNull())
        else if (Cache.scheduledPosts != null && emptyView?.visibility == View.VISIBLE)
            "cmdHideFab".sendCommand()
        else if (Cache.scheduledPosts != null && isVisibleToUser())
            BusEvent("cmdShowFab", myPosts.button.schedulePost.key).send()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        calendarView?.calendarMode?.let { outState.putInt(CALENDAR_MODE, it.ordinal) }
    }

    /**
     * Only the commands below are handled here; any other event goes to the toolbar activity.
     */
    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdPostScheduled" -> {
                refresh()
                if (isVisibleToUser())
                    BusEvent("cmdShowFab", myPosts.button.schedulePost.key).send()
            }

            "cmdFabPressed" -> if (event.index == 0) scheduleButton.callOnClick()

            "cmdPostDeleted" -> (event.payload as? ScheduledPost)?.let { deleted ->
                remove(deleted)
                // Called with no argument so the dots are rebuilt from the list after the removal.
                decorateCalendar()
            }

            "cmdExecuteAction" -> if (event.item == selectedPost) selectedPost?.let { post ->
                when (event.payload as? Action) {
                    Action.EDIT_POST -> post.editablePost.edit(post)
                    Action.DUPLICATE_POST -> post.viewablePost.edit(post, true)
                    Action.POST_NOW -> post.postNow()
                    Action.DELETE_POST -> post.editablePost.askToDelete()
                    else -> {}
                }
            }

            else -> toolbarActivity?.handleEvent(event)
        }
    }

    /**
     * Reads the epoch milliseconds as a date in the device's default time zone, so a time close to
     * midnight can fall on different days in different zones.
     */
    val Date.localDate: LocalDate
        get() = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate()

    /** The cached post equal to this one, if any. */
    val ScheduledPost.editablePost: ScheduledPost
        get() = Cache.scheduledPosts?.find { it == this } ?: this

    /**
     * Pending posts resolve to their cached version, so that the whole post with all its times is
     * edited; posted or failed posts stay as the tapped entry.
     */
    val ScheduledPost.viewablePost: ScheduledPost
        get() = if (!posted && !postingFailed) editablePost else this

    /**
     * The fetched posts are sorted by first time before caching. On success the data age is reset,
     * the list is rebuilt and the callback gets true; on failure it gets false after the error is
     * shown. In both cases the refresh indicator is stopped.
     */
    fun loadPosts(callback: ((Boolean) -> Unit)? = null) {
        activity.fetchScheduledPosts { posts ->
            if (posts != null) {
                Cache.updateScheduledPosts(posts.toMutableList().apply { sortBy { it.times.first() } })
                updateDataAge()
                setItems(getItemsOrNull())
                callback?.invoke(true)
            } else {
                showGenericError()
                callback?.invoke(false)
            }
            setRefreshing(false)
        }
    }

    /** Marks each day with one dot per scheduled post. */
    fun decorateCalendar(items: Collection<ScheduledPost> = this.items) {
        // Counts posts per day, keyed by each post's first time.
        val postsPerDay = LinkedHashMap<LocalDate, Int>()
        for (post in items) {
            val day = post.times.first().localDate
            postsPerDay[day] = (postsPerDay[day] ?: 0) + 1
        }

        // Inverts the counts so one decorator covers all days with the same number of posts. For
        // example, Monday 2, Tuesday 1 and Wednesday 2 give {2: [Monday, Wednesday], 1:
        // [Tuesday]}, so there are two DotDecorators.
        val daysByPostCount = LinkedHashMap<Int, MutableList<CalendarDay>>()
        for ((day, count) in postsPerDay)
            daysByPostCount.getOrPut(count) { ArrayList() }.add(calendarDayOf(day))

        // removeDecorators also removes the past-day and today decorators, so both are added again
        // after the dot decorators.
        calendarView?.removeDecorators()
        calendarView?.addDecorators(
            daysByPostCount.mapTo(ArrayList<DayViewDecorator>()) { DotDecorator(it.value, it.key, accentColor()) }.apply {
                add(TodayDecorator())
                add(SelectedDayDecorator(activity))
            }
        )
    }

    /**
     * A post already posted is deleted without asking. One time gets a plain confirmation; several
     * times list every time that will be removed, formatted by ScheduledPost.formatTime.
     */
    fun ScheduledPost.askToDelete() {
        if (posted)
            delete()
        else if (times.size == 1) {
            alertCompatCustom(R.string.are_you_sure_q) {
                positiveButton(R.string.action_delete) { delete() }
                noButton { }
            }.withTestKey(myPosts.button.delete.key)
        } else {
            alertCompat(
                resString(R.string.the_following_times_will_be_deleted) + "\n" +
                    times.joinToString("\n") { ScheduledPost.formatTime(it, true) },
                resString(R.string.are_you_sure_q)
            ) {
                positiveButton(R.string.action_delete) { delete() }
                noButton { }
            }.withTestKey(myPosts.button.delete.key)
        }
    }

    fun ScheduledPost.delete() {
        // Sends every id of the post, which covers all its targets and times, in one request.
        val params = newJsonRequest().put("post_ids", JSONArray().apply { ids.values.forEach { put(it) } })
        setMainProgressVisibility(View.VISIBLE)

        FirestarterK(path = "schedulepost/deletepost", params = params.toJsonBody(), method = MethodType.POST) { result ->
            setMainProgressVisibility(View.GONE)

            // On success the equal post is dropped from the cache, and cmdPostDeleted tells
            // onEventMainThread to remove it from the list and redraw the dots.
            if (result.status == 200) {
                Cache.scheduledPosts?.removeAll { it == this@delete }
                toast(R.string.finished)
                BusEvent("cmdPostDeleted", this@delete).send()
            } else
                showGenericError()
        }
    }

    /**
     * Splits the ids in two: those whose network can post now or post through the API, and the
     * rest. The two requests below can both be in flight at once.
     */
    fun ScheduledPost.postNow() {
        // Targets that can be published right away go through the post-now endpoint, the rest get rescheduled to now
        val publishable = ids.filter { it.key.first.network.canPostNow || it.key.first.network.canPostViaApi }
        val remaining = ids.toMutableMap()

        if (publishable.isNotEmpty()) {
            // Building the array also removes each publishable key from remaining, so this block
            // has to run before remaining is checked below.
            val params = newJsonRequest().put("post_ids", JSONArray().apply {
                for ((key, id) in publishable) {
                    remaining.remove(key)
                    put(id)
                }
            })
            setMainProgressVisibility(View.VISIBLE)

            FirestarterK(path = "postscheduled/postnow", params = params.toJsonBody(), method = MethodType.POST) { result ->
                setMainProgressVisibility(View.GONE)

                if (result.status == 200) {
                    // After a successful publish the posts are reloaded, and the finished toast
                    // appears only if the reload worked and the screen is visible.
                    setRefreshing(true)
                    loadPosts { success -> if (success && isVisibleToUser()) toast(R.string.finished) }
                } else
                    showGenericError()
            }
        }

        if (remaining.isNotEmpty()) {
            val now = Calendar.getInstance()
            ScheduledPost.roundDown(now)

            // The remaining ids are marked posted with a schedule time of now after
            // ScheduledPost.roundDown; on success the cache is cleared and refresh reloads it.
            val params = newJsonRequest()
                .put("post_ids", JSONArray().apply { remaining.values.forEach { put(it) } })
                .put(
                    "edit_data",
                    JSONObject().put("posted", "1").put("schedule_time", DateSerialization.dateFormat.format(now.time))
                )

            FirestarterK(path = "schedulepost/editpost", params = params.toJsonBody(), method = MethodType.POST) { result ->
                if (result.status == 200) {
                    Cache.scheduledPosts = null
                    refresh()
                }
            }

            // Rebuilds the list from the cache straight away, without waiting for the edit request
            // to finish.
            lifecycleScope.launch {
                setItems(getItemsOrNull())
            }
        }
    }

    /**
     * Stops quietly if awaitSchedulerAccess denies access. A post that is not a failed click, or
     * any post while offline, opens the editor at once with its first future time (null if all its
     * times are past). A failed post clicked while online is reloaded first.
     */
    fun ScheduledPost.edit(clickedPost: ScheduledPost?, duplicate: Boolean = false) {
        lifecycleScope.launchMain {
            if (!awaitSchedulerAccess())
                return@launchMain

            if (clickedPost == null || !clickedPost.postingFailed || !activity.isNetworkAvailable()) {
                val now = Date()
                val date = this@edit.times.find { it.after(now) }
                val userId = currentUserId()

                // Searches the cached projects whose key contains the current user id for one that
                // has a page with this post's pageId.
                val project = Cache.projectsByKey.filter { it.key.contains(userId) }.values.flatten()
                    .find { project -> project.pages.any { it.pageId == this@edit.pageId } }

                // A missing or partial cached project is fetched by projectId before the editor
                // opens; if the fetch returns null, nothing opens.
                if (project != null && !project.isPartial()) {
                    val intent = activity?.let {
                        newIntent(
                            it,
                            SchedulePostActivity::class.java,
                            "argProject" to project.toJson(),
                            "item" to this@edit.toJsonString(),
                            "DATE" to date,
                            "DUPLICATING" to duplicate
                        )
                    }

                    if (intent != null)
                        startActivity(intent)
                } else {
                    setMainProgressVisibility(View.VISIBLE)

                    fetchProject(activity, this@edit.projectId) { fetchedProject ->
                        setMainProgressVisibility(View.GONE)

                        if (fetchedProject != null) {
                            activity?.let {
                                newIntent(
                                    it,
                                    SchedulePostActivity::class.java,
                                    "argProject" to fetchedProject.toJson(),
                                    "item" to this@edit.toJsonString(),
                                    "DATE" to date,
                                    "DUPLICATING" to duplicate
                                )
                            }?.let { startActivity(it) }
                        }
                    }
                }
            } else {
                // A failed post needs fresh data before it can be edited
                setRefreshing(true)
                setMainProgressVisibility(View.VISIBLE)

                val date = this@edit.times.first()
                // Keeps only the ids scheduled at the entry's first time, to find the same post
                // again after the reload.
                val socialIds = this@edit.ids.filter { it.key.second == date }.values

                loadPosts { success ->
                    setMainProgressVisibility(View.GONE)

                    if (success) {
                        // Prefers a posted match at the same time that shares a social id, and
                        // otherwise takes any match at that time.
                        val match = items.find {
                            it.posted && it.times.first() == date && it.ids.values.intersect(socialIds).isNotEmpty()
                        } ?: items.find {
                            it.times.first() == date && it.ids.values.intersect(socialIds).isNotEmpty()
                        }

                        when {
                            // Each call passes a null clickedPost, so the next call takes the
                            // first branch and cannot reload again. Pending matches are edited as
                            // they are; posted or failed matches are copied with their own target
                            // and time sets.
                            match == null -> this@edit.edit(null, duplicate)
                            !match.posted && !match.postingFailed -> match.edit(null, duplicate)
                            else -> match.copy(
                                targets = match.targets.toMutableSet(),
                                times = match.times.toMutableSet()
                            ).edit(null, duplicate)
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds one post row: times and texts, a status icon, up to three network badges with an
     * overflow count, and a thumbnail.
     */
    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        private val timeView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTime) }
        private val captionView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvCaption) }
        private val textView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvText) }
        val target4OrMoreView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvTarget4OrMore) }
        val target1View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivTarget1) }
        val target2View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivTarget2) }
        val target3View by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivTarget3) }
        val statusView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivStatus) }
        internal val imageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivImage) }

        /**
         * Registers the more button under its test key and routes its clicks to onItemMoreClick
         * with the row's position.
         */
        init {
            val moreButton = v.findViewById<View>(R.id.bMore)
            myPosts.cell.button.options.set(moreButton)
            onItemClick(moreButton) { position -> onItemMoreClick(itemView, position) }
        }

        override fun bind(position: Int, item: ScheduledPost) {
            val postedOrFailed = item.posted || item.postingFailed

            timeView.text = item.caption

            captionView.text = item.link
            captionView.visibility = if (item.link.isNotEmpty()) View.VISIBLE else View.GONE

            textView.text = item.text

            // Posted gives a green available icon, failed gives a red busy icon, and pending gives
            // a gray clock.
            statusView.setImageRes(
                when {
                    item.posted -> R.drawable.ic_event_available_24dp
                    postedOrFailed -> R.drawable.ic_event_busy_24dp
                    else -> R.drawable.ic_access_time_24dp
                }
            )
            statusView.setImageTintColor(
                colorOf(
                    when {
                        item.posted -> R.color.green
                        postedOrFailed -> R.color.error
                        else -> R.color.gray5
                    }
                )
            )

            bindTargetImage(target1View, item, 0)
            bindTargetImage(target2View, item, 1)
            bindTargetImage(target3View, item, 2)

            // Three badges are shown and the rest are counted. For example, 5 targets show "+2";
            // with 3 or fewer the count is 0 or negative and the label is hidden.
            val moreTargets = item.targets.size - 3
            target4OrMoreView.text = "+" + formatNumber(moreTargets)
            target4OrMoreView.visibility = if (moreTargets <= 0) View.GONE else View.VISIBLE

            // A pending image waits 10 seconds and bypasses the cache.
            if (isPendingImage(item.imageUrl))
                loadImage(position, item, 10000L, true)
            else
                loadImage(position, item)
        }

        /**
         * Shows a sized placeholder, then after the delay loads the image only if the holder is
         * still on the same position and the fragment is visible. If the load fails, the holder
         * pings the URL and retries once with the cache bypassed.
         */
        fun loadImage(
            position: Int,
            item: ScheduledPost,
            delay: Long = 0L,
            shouldIgnoreCache: Boolean = false,
            pingOnFailure: Boolean = true
        ) {
            whenBound(position) {
                val dimensions = item.dimensions
                val size = if (dimensions != null)
                    // Fits the post's width and height into 104dp before the image is requested,
                    // so a placeholder of the same shape can be shown.
                    fitSize(Size(dimensions.width, dimensions.height), maxSize = dpToPxInt(104))
                else
                    null

                val placeholder = if (size != null) activity?.let { placeholderDrawable(it, size) } else null

                if (placeholder != null)
                    imageView.setImageDrawable(placeholder)

                runDelayed(delay) {
                    // The delay may outlast the binding, so the position is checked again before
                    // loading.
                    if (dataPosition == position) {
                        val fragment = recycler?.fragment
                        if (fragment != null && fragment.isVisibleToUser()) {
                            loadImage(item.imageUrl, imageView, target = this@ViewHolder, modification = { recycler, creator ->
                                if (shouldIgnoreCache)
                                    creator.skipCache()
                                else
                                    creator.cacheKey(item.imageUrl)

                                if (size != null && size.width > 0f && size.height > 0f)
                                    creator.resizeTo(size.width, size.height).setPlaceholder(placeholder, !pingOnFailure)
                                else
                                    creator.fitCell(recycler, size = dpToPxInt(104))

                                creator.transform(RoundedTransformation(dpToPxInt(6)))
                            }) { success ->
                                if (!success && pingOnFailure) {
                                    val currentFragment = recycler?.fragment
                                    if (currentFragment != null && currentFragment.isVisibleToUser() && dataPosition == position) {
                                        // The drawable shown before the placeholder is held weakly
                                        // and put back once the ping succeeds, so it is not kept
                                        // alive while waiting.
                                        val previousDrawable = WeakReference(imageView.drawable)
                                        imageView.setImageDrawable(placeholder)

                                        // Retry once the image becomes available
                                        pingImage(
                                            item.imageUrl,
                                            this,
                                            onFailure = { holder -> holder.dataPosition == position }
                                        ) { holder ->
                                            if (holder.dataPosition == position) {
                                                previousDrawable.get()?.let { holder.imageView.setImageDrawable(it) }
                                                // pingOnFailure false means a second failure does
                                                // not start another ping.
                                                holder.loadImage(position, item, shouldIgnoreCache = true, pingOnFailure = false)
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

        /**
         * targets is turned into a list on each call, so the order of the badges follows the set's
         * iteration order. An index past the end hides the view.
         */
        private fun bindTargetImage(view: ImageView, item: ScheduledPost, index: Int) {
            val target = item.targets.toList().getOrNull(index)

            if (target != null) {
                view.setImageRes(target.network.iconRes)
                // Facebook badges get a filled circle and no padding; other networks get a stroked
                // circle with 4dp padding. In both cases the circle is tinted with the network
                // colour.
                view.setBackgroundResource(
                    if (target.network == App.FACEBOOK) R.drawable.solid_circle_black
                    else R.drawable.solid_circle_black_stroke
                )
                view.background.tintShape(view.themedColor(target.network.colorRes), 0, view.context, true)
                val padding = if (target.network == App.FACEBOOK) 0 else dpToPx(4).toInt()
                view.setPadding(padding, padding, padding, padding)
            }

            view.visibility = if (target == null) View.GONE else View.VISIBLE
        }
    }

    /** Keeps the calendar selection in sync with the topmost visible post. */
    class ScheduleScrollListener(schedule: Schedule) : RecyclerView.OnScrollListener() {
        /**
         * Held weakly so the listener does not keep the fragment from being garbage collected;
         * once it is gone, scroll events are ignored.
         */
        val scheduleRef: WeakReference<Schedule> = WeakReference(schedule)

        fun schedule(): Schedule? = scheduleRef.get()

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val schedule = schedule() ?: return

            val firstCompletelyVisiblePosition = schedule.firstCompletelyVisiblePosition

            // Uses the first fully visible row, or else the first partly visible one, and converts
            // it to a data index with getItemPosition.
            val topDataPosition = if (firstCompletelyVisiblePosition > -1)
                schedule.getItemPosition(firstCompletelyVisiblePosition)
            else
                schedule.firstVisiblePosition.let { firstVisiblePosition ->
                    if (firstVisiblePosition > -1) schedule.getItemPosition(firstVisiblePosition) else firstVisiblePosition
                }

            // Acts only when the top post changed and its index is inside the current items.
            if (topDataPosition != schedule.selectedIndex && topDataPosition > -1 && topDataPosition < schedule.items.size)
                schedule.calendarView?.let { calendarView ->
                    val selectedDay = calendarView.selectedDates.firstOrNull()
                    val dayAtTop = with(schedule) { calendarDayOf(items[topDataPosition].times.first().localDate) }

                    if (selectedDay != dayAtTop) {
                        calendarView.selectedDate = dayAtTop
                        // Setting currentDate as well moves the calendar to the page that contains
                        // the day.
                        calendarView.currentDate = dayAtTop
                    }

                    schedule.selectedIndex = topDataPosition
                }
        }
    }

    /** Disables the days before today. */
    class TodayDecorator : DayViewDecorator {
        /**
         * Taken when the decorator is created; decorateCalendar creates new ones, which updates
         * this date.
         */
        val today: CalendarDay = CalendarDay.today()

        override fun decorate(view: DayViewFacade) {
            view.setDaysDisabled(true)
        }

        override fun shouldDecorate(day: CalendarDay) = day.isBefore(today)
    }

    /** Draws a circle behind today. */
    class SelectedDayDecorator(context: Context?) : DayViewDecorator {
        val today: CalendarDay = CalendarDay.today()
        /**
         * The circle is tinted with the primary colour at the icon size once, when the decorator
         * is built, and the same drawable is reused for the day.
         */
        val dotDrawable = loadDrawable(context, R.drawable.solid_circle).apply {
            tintIcon(primaryColor(context), iconSize(context), context, true, 26)
        }

        override fun decorate(view: DayViewFacade) {
            view.setBackgroundDrawable(dotDrawable)
        }

        override fun shouldDecorate(day: CalendarDay) = day == today
    }

    /**
     * One instance draws the same number of dots on every day in days, and the lookup scans the
     * list.
     */
    class DotDecorator(val days: List<CalendarDay>, val dots: Int, val color: Int) : DayViewDecorator {
        override fun decorate(view: DayViewFacade) {
            view.addSpan(MultiDotSpan(dots = dots, color = color))
        }

        override fun shouldDecorate(day: CalendarDay) = day in days
    }

    /** Draws a row of dots centered under the day label. */
    class MultiDotSpan(val dots: Int, val radius: Float = dpToPx(2f), val color: Int) : LineBackgroundSpan {
        override fun drawBackground(
            canvas: Canvas,
            paint: Paint,
            left: Int,
            right: Int,
            top: Int,
            baseline: Int,
            bottom: Int,
            charSequence: CharSequence,
            start: Int,
            end: Int,
            lineNum: Int
        ) {
            // Centres are spaced 2.5 radii apart around the middle of the cell. For example, 3
            // dots give offsets 1, 0 and -1, that is -5dp, 0 and +5dp with the 2dp default radius.
            // Each dot sits one radius below bottom.
            for (i in 0 until dots) {
                // The paint's colour is saved and restored around each dot so the text drawn with
                // the same paint keeps its colour.
                val oldColor = paint.color
                paint.color = color
                val centerX = ((left + right) / 2).toFloat()
                val offset = (dots - 1) / 2f - i
                canvas.drawCircle(centerX - offset * radius * 5 / 2, bottom + radius, radius, paint)
                paint.color = oldColor
            }
        }
    }

    companion object {
        /**
         * Bundle key for the calendar mode ordinal, written in onSaveInstanceState and read in
         * onCreateView.
         */
        const val CALENDAR_MODE = "CALENDAR_MODE"
    }
}
