/*
 * Lists the people a workspace, a company or a single shared project is shared with, and lets an
 * admin invite, re-invite, search, revoke and toggle project access for them. Data flows from
 * refreshFromNetwork or fetchItems into loadWorkspaceUsers, which requests either team memberships
 * or one batch of per-workspace memberships, turns the JSON into WorkspaceUser objects and stores
 * unfiltered results in Cache.workspaceUsers. getItemsOrNull then reads the rows back from that
 * cache, while search results skip the cache and are appended with addItems. Whether project is
 * set and isInTeam decide the mode: a paginated company page, company mode on the team API, or
 * project sharing. searchTerm is state shared by dataKey, isHeaderShown, isPro and every cache
 * write, so each request captures it when it starts.
 */
package com.dorderio.app.fragments

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Config
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.DesktopFeaturesActivity
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPermission
import com.dorderio.app.model.WorkspaceUser
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.UserRepository
import com.dorderio.app.network.isConnectionError
import com.dorderio.app.network.loadWorkspaces
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.defaultPrefs
import com.dorderio.app.utilities.hide
import com.dorderio.app.widget.UserAction
import com.dorderio.businesscards.R
import com.dorderio.core.base.*
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.util.*
import com.dorderio.multiplatform.data.core.util.asyncAll
import com.google.android.material.textfield.TextInputLayout
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import kotlin.math.max

/**
 * Hilt injects userRepository when the fragment is attached, so it is usable in every lifecycle
 * callback that runs afterwards.
 */
@AndroidEntryPoint
class Team : HiltPaginatedRecyclerFragment<WorkspaceUser>() {
    /**
     * Used only in refreshFromNetwork, to fetch user details when the signed-in user is not a
     * company member and no workspace ids qualify for loading.
     */
    @Inject
    lateinit var userRepository: UserRepository

    /**
     * Non-null means the screen shares this one project. It is read from the arguments in onCreate
     * and replaced on "cmdUpdateProject". Most mode getters below depend on it, so they give
     * different answers before onCreate runs.
     */
    internal var project: Project? = null

    override val screen: Screen = Screen.TEAM

    /**
     * Trimmed query from the search field, where "" means no search. A non-empty value stops cache
     * writes, adds a suffix to dataKey, shows the header, empties getItemsOrNull and makes isPro
     * true for Pro+ users who are not super users.
     */
    private var searchTerm = ""

    /**
     * This reduces to isInTeam with a project set. Because it is lazy, the first read fixes the
     * value, so it must not be read before onCreate assigns project. For example, isInTeam true
     * with a project gives true, and with no project it gives false.
     */
    internal val isCompanyMode by lazy { isInTeam && !isCompanyPage }

    /**
     * Only the company page pages through its members. The other modes load one batch, capped at
     * inviteLimit + 1 rows.
     */
    override fun isPaginationEnabled(): Boolean = isCompanyPage

    /**
     * The header is only added while a search is active, and only when the base class would show
     * it.
     */
    override val isHeaderShown: Boolean
        get() = searchTerm.isNotEmpty() && super.isHeaderShown

    /**
     * The checks run in order and the first match returns true. Only the first check can apply
     * without Pro+. Pro+ users who are not super users get true when the data the screen needs is
     * missing. Every other case ends at false, and super.isPro is read only inside the Pro+
     * branch.
     */
    override val isPro: Boolean
        get() {
            // Company mode with other known workspaces counts, unless the preferences hold the
            // "prefsKeyDetachedSubscriptions" key.
            if (isCompanyMode && !isSuperUser && sharedWorkspaceIds.isNotEmpty() &&
                !defaultPrefs().contains("prefsKeyDetachedSubscriptions")
            ) return true

            if (isProPlus() && !isSuperUser) {
                // A search in progress is enough, because search results are never cached.
                if (super.isPro || searchTerm.isNotEmpty()) return true

                val currentProject = project
                // A project whose permissions are still null has not been loaded by
                // fetchPermissions.
                if (currentProject != null && currentProject.permissions == null) return true

                if (isCompanyPage) {
                    // On the company page, any of these counts: no cached member list for the
                    // current workspace, no member count while seats are limited, or no known seat
                    // limit.
                    if (!Cache.workspaceUsers.containsKey(currentWorkspaceId) ||
                        Cache.companyMemberCount == null && !hasUnlimitedTeam || Cache.companySeatLimit == null
                    ) return true
                } else {
                    // Outside company mode, a missing user id counts, and so does the id "0" for a
                    // guest user.
                    if (!isCompanyMode && (userId == null || userId == "0" && isGuestUser)) return true
                    // Any workspace in companyIds that has no cached member list yet counts.
                    if (companyIds.any { !Cache.workspaceUsers.containsKey(it) }) return true
                }
            }

            return false
        }

    /**
     * Workspace ids whose memberships are loaded outside team-member mode. For example, take
     * userId "42", a project, company workspace 42, current workspace 9 and cache keys {42, 7, 9}:
     * sharedWorkspaceIds is [7], so the result is [42, 7]. A null id or "0" is dropped, and an id
     * that is not numeric makes toLong throw.
     */
    private val companyIds: List<Long>
        get() = if (isCompanyMode) {
            // In company mode only the company workspace is used, and shared workspaces are
            // ignored.
            listOf(companyWorkspaceId)
        } else {
            val id = userId
            val ownIds = if (id != null && id != "0") listOf(id.toLong()) else null
            // Shared workspaces are added only when a project is being shared.
            ownIds.orEmpty() + if (project != null) sharedWorkspaceIds else emptyList()
        }

    /**
     * The workspace whose members are shown, invited into and revoked from. When the current
     * workspace is the company workspace outside company mode, the user's own numeric id is used
     * instead. If there is no user id, `?: return null` leaves the getter with null.
     */
    private val activeUserId: Long?
        get() {
            return if (isCompanyMode) {
                companyWorkspaceId
            } else {
                val id = currentWorkspaceId
                if (id == companyWorkspaceId) userId?.toLong() ?: return null else id
            }
        }

    /**
     * The company page lists the members of the user's company; opened for a project, the screen
     * shares that project instead.
     */
    private val isCompanyPage: Boolean
        get() = project == null && isInTeam

    /** The workspace of the company the user belongs to. */
    private val companyWorkspaceId: Long
        get() = personalCompanyId()

    /** Workspaces besides the user's own and the active one whose members are known. */
    private val sharedWorkspaceIds: List<Long>
        get() = Cache.workspaceUsers.keys.filter { it != companyWorkspaceId && it != currentWorkspaceId }

    /** The company's plan has no seat limit. */
    private val hasUnlimitedTeam: Boolean
        get() = company.unlimitedSeats == true

    /** An admin of a company with limited seats can buy more seats in the desktop version. */
    private val canAddSeatsOnDesktop: Boolean
        get() = isWorkspaceAdmin && !hasUnlimitedTeam

    /** The API date format writes the offset with a colon ("+01:00") from Android 7 on. */
    private val isModernDateFormat: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    /** The signed-in user's id as stored, or "" when there is none. */
    private var userIdOrEmpty: String
        get() = userId ?: ""
        set(value) {
            // Only the setter writes; apply() stores the value into the default preferences in the
            // background.
            defaultPrefs().edit().putString("user_id", value).apply()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Parsed before any view exists, so the mode getters and the holders' init blocks see the
        // project.
        project = arguments?.toProject()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // On phones in landscape, the paginated company list is centered rather than stretched to
        // full width.
        if (isPaginationEnabled() && isLandscape() && !isTablet)
            recyclerView.centerContent()
    }

    /**
     * Only Pro+ users who are not super users hit the network; everyone else just ends the
     * refresh. The nested helpers share two locals. lastErrorStatus keeps the last failure status
     * written, and searchResult keeps users loaded for a search. Both are read on the main thread
     * once every task has run.
     */
    override fun refreshFromNetwork() {
        if (isProPlus() && !isSuperUser) {
            // Whichever task fails last decides the message that is shown.
            var lastErrorStatus: Int? = null
            var searchResult: List<WorkspaceUser>? = null

            // Wraps the class method with a limit. The company page uses PAGE_SIZE, and the other
            // modes use inviteLimit + 1. For example, a seat limit of 5 gives inviteLimit 4 and a
            // limit of 5. Results are kept only when a search was active at the start, because
            // unsearched results already sit in the cache.
            suspend fun loadWorkspaceUsers(ids: List<Long>) {
                val currentSearch = searchTerm
                // The `this@Team.` qualifier picks the class method; without it, the call would
                // resolve to this local function and recurse.
                val (status, users) = this@Team.loadWorkspaceUsers(ids, if (isCompanyPage) PAGE_SIZE else inviteLimit + 1)

                if (users == null)
                    lastErrorStatus = status
                else if (currentSearch.isNotEmpty())
                    searchResult = users
            }

            lifecycleScope.launchCatching(NETWORK, {
                // Team members (in a team or on the company page) only need the current workspace.
                // Other users load the workspace list first and then pick what to request.
                suspend fun loadWorkspaces(isTeamMember: Boolean) {
                    if (isTeamMember) {
                        loadWorkspaceUsers(listOf(currentWorkspaceId))
                        return
                    }

                    val response = repository.loadWorkspaces(true)

                    (response as? NetworkResponse.Success)?.let { success ->
                        val allWorkspaces = success.data
                        val ids = companyIds
                        val isMemberOfCompany = isCompanyMember()

                        // Memberships are loaded when there are ids and either the active
                        // workspace is among them or the user is not a company member. For
                        // example, companyIds [42, 7] with activeUserId 42 loads both workspaces.
                        if (ids.isNotEmpty() && (activeUserId?.let { it in ids } == true || !isMemberOfCompany)) {
                            loadWorkspaceUsers(ids)
                        } else if (!isMemberOfCompany) {
                            // Reached only for users who are not company members and have no
                            // qualifying ids.
                            val details = userRepository.fetchUserDetails { isTeamAdmin }

                            if (details !is UserDetailsResponse.Success) {
                                // A failure with no status of its own is stored as 999, so the
                                // generic error still shows.
                                lastErrorStatus = (details as? UserDetailsResponse.Fail)?.errorResult?.status ?: 999
                            } else if (!isTeamAdmin) {
                                withContext(UI) {
                                    recyclerView.adapter?.notifyDataSetChanged()
                                }
                            } else {
                                withContext(UI) {
                                    if (allWorkspaces.isNotEmpty())
                                        recyclerView.adapter?.notifyDataSetChanged()
                                }
                            }
                        } else {
                            // The company is fetched by the stored user id when it parses as a
                            // Long, otherwise by companyId().
                            val (companyResponse, fetchedCompany) =
                                repository.fetchCompany(userIdOrEmpty.toLongOrNull() ?: com.dorderio.app.utilities.companyId())

                            fetchedCompany?.let {
                                // The fetched company is loaded along with companyIds, so its members
                                // show; the stored user id is left as it is.
                                loadWorkspaceUsers((companyIds + it.id).distinct())
                            }

                            // Without a company, nothing was loaded, so the fetch status becomes
                            // the error.
                            if (fetchedCompany == null) lastErrorStatus = companyResponse.status
                        }
                    }

                    (response as? NetworkResponse.Failure)?.let { lastErrorStatus = it.status }
                }

                // Registered only when a project is set; fetchPermissions dereferences project
                // with !!.
                suspend fun loadPermissions() {
                    val (response, success) = fetchPermissions()
                    if (!success) lastErrorStatus = response.status
                }

                suspend fun loadMemberCountAndLimit() {
                    (repository.fetchMemberCountAndLimit() as? NetworkResponse.Failure)?.let { lastErrorStatus = it.status }
                }

                // Being in a team or on the company page means only the current workspace is
                // loaded.
                val isTeamMember = isInTeam || isCompanyPage
                // Only the company page with limited seats ever fetches the member count. Without
                // a search it always fetches. During a search it skips when both the count and the
                // limit are cached. For example, a company page with limited seats and searchTerm
                // "" gives false, so the fetch runs.
                val skipMemberCount = if (isCompanyPage) {
                    if (company?.unlimitedSeats != true && !hasUnlimitedTeam) {
                        searchTerm.isNotEmpty() && Cache.companyMemberCount != null && Cache.companySeatLimit != null
                    } else true
                } else true

                // Entries left null are tasks that this mode does not need.
                asyncAll(
                    suspend { loadWorkspaces(isTeamMember) },
                    if (project != null) suspend { loadPermissions() } else null,
                    if (!skipMemberCount) suspend { loadMemberCountAndLimit() } else null
                )

                // Errors are reported on the main thread. A connection error gets the connectivity
                // toast, and any other status gets the generic error.
                withContext(mainDispatcher()) {
                    val status = lastErrorStatus

                    when {
                        status != null && status.isConnectionError ->
                            toast(R.string.please_check_your_internet_connection_and_try_again)
                        status != null -> showGenericError()
                    }

                    finishRefresh()
                    // getItemsOrNull yields nothing while searching and search results are never
                    // cached, so they are appended after finishRefresh.
                    searchResult?.let { addItems(it) }
                }
            })
        } else {
            finishRefresh()
        }
    }

    /**
     * Turns one team-API membership into a row, or returns null when its status is 3 or above,
     * which drops it from the list.
     */
    private fun JSONObject.toWorkspaceUser(workspaceId: Long, globalUserId: String?): WorkspaceUser? {
        val status = optInt("status")
        if (status >= 3) return null

        val owner = optJSONObject("owner")
        // When the membership's user is the signed-in user, the owner's details are shown instead,
        // so the row names the other party.
        val user = (if (optJSONObject("user")?.optStringOrNull("id") == globalUserId) owner else null)
            ?: optJSONObject("user")
        val email = user?.optStringOrNull(BrandKitField.EMAIL.key)
        val token = optStringOrNull("token")
        val id = getLong("id")
        val name = user?.optStringOrNull("name")
        val profilePicture = user?.optStringOrNull("profile_picture")
        val isExpired = optBoolean("is_invitation_expired")
        val inviteLink = optStringOrNull("invite_link")
            ?: if (email != null && token != null) Config.webUrl + "user/invitation/" + token + "/" + email else null
        var sharedProjectIds: List<String>? = null
        val memberGlobalId = user?.optStringOrNull("id")
        // With no owner object, the signed-in user counts as the owner. This value decides who
        // gets the row menu in company mode.
        val ownerId = owner?.optStringOrNull("id") ?: globalUserId

        // Invited project ids are only read for memberships with status 1.
        if (status == 1) {
            optJSONObject("extra_data")?.optJSONArray("project_id")?.let { sharedProjectIds = it.toStringList() }
        }

        return WorkspaceUser(
            id, workspaceId, null, email, name, profilePicture, status, isExpired, inviteLink, this,
            memberGlobalId, ownerId, sharedProjectIds.orEmpty()
        )
    }

    /**
     * In project mode, tapping an eligible row flips its checkbox, which runs onShareToggle. In
     * every other case the options dialog opens when the menu is allowed: in company mode for rows
     * the user owns, otherwise for admins on rows of the active workspace.
     */
    override fun onItemClick(v: View, position: Int) {
        val item = items[position]

        if (project != null && item.isEligible()) {
            val checkBox = v.findViewById<View>(R.id.cbShared) as? CompoundButton
            if (checkBox != null && checkBox.isEnabled)
                checkBox.isChecked = !checkBox.isChecked
        } else {
            val isMenuAllowed = if (isCompanyMode)
                item.ownerUserId == userId
            else
                item.workspaceId == activeUserId && isWorkspaceAdmin

            if (isMenuAllowed) {
                toolbarActivity?.let { activity ->
                    val fragment = DialogScreen.USER_OPTIONS.create()
                    fragment.withArguments("argCompanyId" to item.workspaceId, "argUserId" to item.memberId)
                    activity.showDialog(fragment)
                }
            }
        }
    }

    /** @return the response and whether the project permissions could be updated from it */
    internal suspend fun fetchPermissions(): Pair<ApiResponse<JSONArray>, Boolean> {
        // The path takes the stored user id as its first segment and the project's design id as
        // its second. The project!! means callers must only call this while a project is set.
        val path = "brand/companies/%1\$s/designs/%2\$d/permissions".format(userIdOrEmpty, project!!.designId)
        val response = repository.request<JSONArray>(path)
        // The JSON array goes through its string form to be parsed into permissions. A missing or
        // unparsable result returns false and leaves the old permissions in place.
        val permissions = response.result?.toString()?.toObject<List<ProjectPermission>>()
            ?: return Pair(response, false)

        project?.permissions = permissions.toMutableList()

        // Rows are redrawn so their checkboxes reflect the new permissions.
        if (project != null) withContext(mainDispatcher()) {
            recyclerView.adapter?.notifyDataSetChanged()
        }

        return Pair(response, true)
    }

    /**
     * Builds the cached rows to show. Project or company mode, outside the company page, merges
     * every cached list. Without a project, company mode keeps rows the user owns. Otherwise rows
     * in the active workspace or eligible rows from any workspace stay. All other cases take the
     * active workspace's own list. The lazy ids are computed only by the branch that uses them.
     */
    private fun getUsers(): List<WorkspaceUser>? {
        val activeId by lazy { activeUserId }
        val currentUserId by lazy { userId }

        return if (!isCompanyPage && (project != null || isCompanyMode)) {
            Cache.workspaceUsers.values.iterator().asSequence().flatten().filter { user ->
                if (project == null && isCompanyMode)
                    user.ownerUserId == currentUserId
                else
                    activeId.let { it != null && user.workspaceId == it } || user.isEligible()
            }.toList()
        } else {
            activeId?.let { Cache.workspaceUsers[it] }
        }
    }

    /**
     * A search starts from an empty list, and refreshFromNetwork appends the results.
     */
    override fun getItemsOrNull(): List<WorkspaceUser> =
        (if (searchTerm.isEmpty()) getUsers() else null) ?: emptyList()

    /**
     * Header position 0 uses -2, pagination progress uses -1, and position 1 uses one of the two
     * constants. Everything else, pending rows included, gets the regular row holder.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<WorkspaceUser> =
        when (viewType) {
            -2 -> HeaderViewHolder(v)
            -1 -> super.createViewHolder(v, viewType)
            VIEW_TYPE_ADD_AND_SEARCH -> AddAndSearchUsersViewHolder(v)
            VIEW_TYPE_UPGRADE -> UpgradeViewHolder(v)
            else -> ViewHolder(v)
        }

    /**
     * Seats already used against inviteLimit. A cached member count minus one wins; for example, 6
     * members gives 5. Otherwise the size of the cached list is used, only the user's own
     * invitations in company mode, and 0 when nothing is cached.
     */
    private fun userCount(workspaceId: Long): Int {
        Cache.companyMemberCount?.let { return it - 1 }

        var users: List<WorkspaceUser> = Cache.workspaceUsers[workspaceId] ?: return 0

        if (isCompanyMode) {
            val currentUserId = userId
            users = users.filter { it.ownerUserId == currentUserId }
        }

        return users.size
    }

    override fun getLayoutResId(viewType: Int): Int =
        when (viewType) {
            -2 -> if (isCompanyPage) R.layout.item_team_header_company else R.layout.item_team_header
            -1 -> {
                // The base layout is requested, but this branch always returns the progress
                // layout.
                super.getLayoutResId(viewType)
                R.layout.progress_pagination
            }
            VIEW_TYPE_PENDING -> R.layout.item_user_with_status
            VIEW_TYPE_ADD_AND_SEARCH -> R.layout.item_team_add_and_search
            VIEW_TYPE_UPGRADE -> R.layout.item_team_upgrade
            else -> R.layout.item_user
        }

    /** @return Pair of the result code and the result data, the second value will be null iff the load was
     * not successful. */
    private suspend fun loadWorkspaceUsers(
        ids: List<Long>,
        limit: Int,
        first: Int = 0,
    ): Pair<Int, List<WorkspaceUser>?> = withContext(ioDispatcher()) {
        // Parses a workspace membership. The email comes from the user's details grouped by type,
        // or from the membership's own details. The picture comes from the details, or from the
        // user's own field.
        fun JSONObject.toMembership(workspaceId: Long): WorkspaceUser {
            val user = optJSONObject("user")
            val details = user?.optJSONArray("details")?.groupStrings("type", "content")
            val id = getLong("id")
            val memberUserId = user?.getLong("id")
            val emails = details?.get(BrandKitField.EMAIL.key)
                ?: optJSONArray("details")?.groupStrings("type", "content")?.get(BrandKitField.EMAIL.key)
            val email = emails?.firstOrNull()
            val nickname = user?.optStringOrNull("nickname")
            val profilePicture = details?.get("profile_picture")?.firstOrNull()
                ?: user?.optStringOrNull("profile_picture")

            return WorkspaceUser(
                id, workspaceId, memberUserId, email, nickname, profilePicture, optInt("status"),
                optBoolean("is_expired"), optStringOrNull("invite_link"), this
            )
        }

        // Both values are captured before the IO work, so cache writes and pagination state match
        // the query that was actually sent, even if searchTerm changes meanwhile.
        val dataKey = this@Team.dataKey
        val currentSearch = searchTerm

        // Company mode ignores ids, limit and first, and makes one team-API request with an
        // optional query.
        if (isCompanyMode) {
            val path = "team/memberships" +
                if (currentSearch.isNotEmpty()) "?query=" + URLEncoder.encode(currentSearch, "utf-8") else ""
            val response = repository.request<JSONObject>(path, env = Config.teamApiBaseUrl)
            val status = response.status

            // Only 200 and 204 are successful; any other status comes back with a null list.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_NO_CONTENT) return@withContext Pair(status, null)

            val users = ArrayList<WorkspaceUser>()
            val workspaceId = currentWorkspaceId
            val globalUserId = userId

            response.result?.optJSONArray("data")?.fillFromJson(users) { it.toWorkspaceUser(workspaceId, globalUserId) }

            // Only unsearched results replace the cache, so a search never overwrites the full
            // list.
            if (currentSearch.isEmpty())
                Cache.workspaceUsers[workspaceId] = users

            updateDataAge(dataKey)
            // The result reports 200 even when the server answered 204.
            return@withContext Pair(200, users)
        }

        // One GET per workspace. For example, id 42, limit 20, first 0 and the query "ann" give
        // "brand/companies/42/memberships/team?limit=20&first=0&q=ann" on the company page.
        val requests = ids.map { id ->
            val query = if (currentSearch.isNotEmpty()) "&q=" + URLEncoder.encode(currentSearch, "utf-8") else ""
            val url = "brand/companies/%s/memberships".format(id) + (if (isCompanyPage) "/team" else "") +
                "?limit=" + limit + "&first=" + first + query
            Triple(url, MethodType.GET, null)
        }

        // The batch returns each request's response plus one overall response.
        val (responses, response) = repository.batch<JSONArray>(requests)
        val currentUserId = userIdInCompany
        val globalUserId = userId

        // Success needs an overall 207 and a 200 or 204 from every part. One failing workspace
        // fails the whole load.
        if (response.status == 207 && responses.all { it.status == HttpURLConnection.HTTP_OK || it.status == HttpURLConnection.HTTP_NO_CONTENT }) {
            val users = ArrayList<WorkspaceUser>()

            for (workspaceResponse in responses) {
                // Each response is matched to its id by its position in the request list.
                val workspaceId = ids[responses.indexOf(workspaceResponse)]
                var workspaceUsers = workspaceResponse.result?.let { array ->
                    ArrayList<WorkspaceUser>().also { list -> array.fillFromJson(list) { it.toMembership(workspaceId) } }
                }

                // The signed-in user's own membership is always dropped. During a search, rows
                // that are not eligible are also dropped unless their workspace id, as text,
                // equals the global user id.
                workspaceUsers?.removeAll {
                    it.userIdInCompany == currentUserId || currentSearch.isNotEmpty() && globalUserId != null &&
                        it.workspaceId.toString() != globalUserId && !it.isEligible()
                }

                workspaceUsers?.let { users.addAll(it) }

                // Pagination bookkeeping only for the company page. The first page replaces the
                // cache and resets itemCount; later pages append to both.
                if (isCompanyPage) {
                    // The count is the raw number of JSON entries before filtering, so page
                    // offsets stay aligned with the server.
                    val count = workspaceResponse.result?.length() ?: 0
                    val state = getPaginationData(dataKey)

                    if (first == 0) {
                        if (currentSearch.isEmpty())
                            // When the body was empty, a new list goes into both the cache and
                            // workspaceUsers, so they stay the same object.
                            Cache.workspaceUsers[workspaceId] = workspaceUsers ?: ArrayList<WorkspaceUser>().also { workspaceUsers = it }

                        updateDataAge(dataKey)
                        state.itemCount = count
                    } else {
                        if (currentSearch.isEmpty() && workspaceUsers != null)
                            Cache.workspaceUsers[workspaceId]?.addAll(workspaceUsers!!)

                        state.itemCount = state.itemCount + count
                    }

                    // A full page implies more may follow. With limit 20, a count of 20 gives true
                    // and a count of 13 gives false.
                    state.morePages = count >= limit
                } else if (currentSearch.isEmpty()) {
                    // Outside the company page, the cache entry is replaced outright, with an
                    // empty list when there is no body.
                    Cache.workspaceUsers[workspaceId] = workspaceUsers ?: ArrayList()
                }
            }

            return@withContext Pair(200, users)
        }

        // The first failing part's status is reported, or the overall status when every part
        // succeeded but the batch was not 207.
        val failed = responses.firstOrNull { it.status != HttpURLConnection.HTTP_OK && it.status != HttpURLConnection.HTTP_NO_CONTENT }
        Pair(failed?.status ?: response.status, null)
    }

    /**
     * A refresh reloads everything. Otherwise the next page of the current workspace is loaded,
     * starting at the count already received.
     */
    override fun fetchItems(refresh: Boolean) {
        if (refresh) {
            refreshFromNetwork()
        } else {
            lifecycleScope.launchMain {
                val (status, users) = loadWorkspaceUsers(listOf(currentWorkspaceId), PAGE_SIZE, getPaginationData().itemCount)

                if (status.isConnectionError)
                    toast(R.string.please_check_your_internet_connection_and_try_again)
                else if (users == null)
                    showGenericError()
                else
                    addItems(users)

                finishRefresh()
            }
        }
    }

    /**
     * Members who are not eligible use the layout that has a status line.
     */
    override fun getItemViewType(position: Int): Int = if (!items[position].isEligible()) VIEW_TYPE_PENDING else 0

    /**
     * Deletes through the team API in company mode, otherwise under the active workspace. On
     * success the row leaves the cache before the reload, so the reload no longer shows it.
     */
    fun revokeInvitation(item: WorkspaceUser) {
        if (canShowDialog()) lifecycleScope.launch {
            val response = if (isCompanyMode)
                repository.request<JSONObject>(
                    "team/memberships/%s".format(item.memberId), env = Config.teamApiBaseUrl, method = MethodType.DELETE
                )
            else
                repository.request<JSONObject>(
                    "brand/companies/%1\$s/memberships/%2\$s".format(activeUserId, item.memberId), method = MethodType.DELETE
                )

            if (response.success) {
                Cache.workspaceUsers[item.workspaceId]?.remove(item)
                reload()
            } else if (response.status.isConnectionError) {
                toast(R.string.please_check_your_connection)
            } else {
                showGenericError()
            }
        }
    }

    /**
     * Two columns only on tablets in landscape.
     */
    override val spanCount get() = if (isTablet && isLandscape()) 2 else 1

    /**
     * Position 0 is the intro header and position 1 the add-and-search or upgrade row, both set in
     * getHeaderViewType.
     */
    override val headerCount: Int get() = 2

    /**
     * Keeps pagination and data age separate per workspace and per query. For example, a base key
     * K, active id 42 and search "ann" on the company page give "K_42_ann".
     */
    override val dataKey: String
        get() = (if (isCompanyPage) super.dataKey + "_" + activeUserId else super.dataKey) +
            if (searchTerm.isNotEmpty()) "_$searchTerm" else ""

    override fun getHeaderViewType(position: Int): Int {
        // Only Pro+ users get the invite-and-search row; everyone else gets the upgrade row.
        if (position == 1 && isProPlus()) return VIEW_TYPE_ADD_AND_SEARCH
        if (position == 1) return VIEW_TYPE_UPGRADE

        val id = userId
        // Position 0 gets -3 for team admins who are not guests, outside the company page, when in
        // company mode or without a usable user id; otherwise it gets -2.
        return if (!isCompanyPage && (isCompanyMode || id == null || id == "0") && isTeamAdmin && !isGuestUser) -3
        else -2
    }

    /**
     * Handles bus commands. The row actions find their item by memberId among the loaded items and
     * do nothing when it is absent.
     */
    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdNotifyProUnlocked" -> if (isProPlus()) reload()
            "cmdEditorCloseAndGo" -> activity?.finish()
            "cmdExecuteAction" -> when (event.payload as? UserAction) {
                UserAction.DELETE -> {
                    val item = items.firstOrNull { it.memberId == event.itemId }

                    if (item != null) {
                        // Pending invitations are revoked at once. Members are confirmed first,
                        // because removing them ends their access.
                        if (!item.isEligible()) {
                            revokeInvitation(item)
                        } else if (canShowDialog()) {
                            val title = stringResource(R.string.are_you_sure_q)
                            // The warning text names the member, falling back to the member id. On
                            // the company page the dialog shows no message.
                            val message = if (!isCompanyPage) formattedString(
                                R.string.s_will_lose_access_to_all_pro_plus_benefits_and_all_your_shared_designs,
                                item.name ?: item.memberId.toString()
                            ).toHtml() else null

                            alertCompat(message ?: "", title) {
                                positiveButton(R.string.remove_user) { revokeInvitation(item) }
                                cancelButton { }
                            }.showCompat()
                        }
                    }
                }
                UserAction.COPY_LINK -> {
                    val item = items.firstOrNull { it.memberId == event.itemId }

                    // Rows without an invitation link copy nothing.
                    item?.invitationLink?.let { link ->
                        activity?.copyToClipboard(link, R.string.link_copied_to_clipboard, R.string.error)
                    }
                }
                UserAction.CONTACT -> {
                    val item = items.firstOrNull { it.memberId == event.itemId }

                    if (item != null) {
                        // Opens a share chooser with the invitation link as the text. The
                        // recipient is filled in only when the row has an email.
                        val sendEmail = Intent(Intent.ACTION_SEND)
                        sendEmail.type = "text/plain"
                        val subject = stringResource(R.string.your_invitation_to_join_dorderio)
                        val currentCompany = company
                        // The company's name is used when known; otherwise a name is picked from
                        // the app variant flags.
                        val workspaceName = currentCompany?.name
                            ?: if (isPdfEditorApp) stringResource(R.string.app_pdf_editor)
                            else if (isVideoApp) stringResource(R.string.app_video_editor)
                            else if (isBrandVariant) "Petalia"
                            else "Brandly"

                        // Case-insensitively swaps the fixed product name in the subject for
                        // workspaceName.
                        sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject.replace("Brandly", workspaceName, true))
                        sendEmail.putExtra(Intent.EXTRA_TEXT, item.invitationLink)

                        if (item.email != null)
                            sendEmail.putExtra(Intent.EXTRA_EMAIL, arrayOf(item.email))

                        startActivity(sendEmail)
                    }
                }
                UserAction.REINVITE -> {
                    val item = items.firstOrNull { it.memberId == event.itemId }

                    // Launched on the main scope because reinvite suspends for its request.
                    if (item != null) lifecycleScope.launchMain { reinvite(item) }
                }
                null -> {}
            }
            "cmdUpdateProject" -> if (event.project == project) {
                project = event.project
                arguments?.putString("argProject", project?.toJsonString() ?: return)
            }
        }
    }

    /**
     * The workspace path writes invite_date into the row's own membership JSON and PUTs it; rows
     * without that JSON send nothing and fall through to the support offer with "missing". Company
     * mode PUTs only invited_at. Success clears an expired flag and confirms; failures are
     * reported by status.
     */
    private suspend fun reinvite(item: WorkspaceUser) {
        val response: ApiResponse<JSONObject>? = if (!isCompanyMode) {
            val json = item.joMembership?.let { json ->
                var date = Company.DATE_FORMAT.format(Date())

                // The offset is taken after '+', or after the last '-' when there is no '+'. Only
                // a 4-character offset on older Android versions is changed.
                if (!isModernDateFormat && date.substringAfter('+', date.substringAfterLast('-')).length == 4) {
                    // Insert a colon into the timezone offset, e.g. +0100 becomes +01:00
                    val reversed = date.reversed()
                    // For "...+0100", reversing gives "0010+...", inserting after two characters
                    // gives "00:10+...", and reversing again gives "...+01:00".
                    date = (reversed.substring(0, 2) + ":" + reversed.substring(2)).reversed()
                }

                json.put("invite_date", date)
            }

            if (json != null)
                repository.request<JSONObject>(
                    "brand/companies/%1\$s/memberships/%2\$s".format(activeUserId, item.memberId),
                    json.toJsonBody(),
                    method = MethodType.PUT
                )
            else
                null
        } else {
            // The team API takes the current time in UTC, formatted with the companion dateFormat.
            val body = emptyJsonObject()
            body.put(
                "invited_at",
                dateFormat.format(Calendar.getInstance().apply { timeZone = TimeZone.getTimeZone("UTC") }.time)
            )
            repository.request<JSONObject>(
                "team/memberships/%s".format(item.memberId),
                body.toJsonBody(),
                env = Config.teamApiBaseUrl,
                method = MethodType.PUT
            )
        }

        if (response != null && response.success) {
            // The flag is cleared both on the item and in its JSON, under whichever key the JSON
            // already uses, so later PUTs send the new state.
            if (item.expired) {
                item.expired = false
                item.joMembership?.let { it.put(if (!it.has("is_invitation_expired")) "is_expired" else "is_invitation_expired", false) }
                updateItem(item)
            }

            // The paginated company page confirms with a toast, and the other modes with a success
            // dialog.
            if (isPaginationEnabled())
                toast(R.string.finished)
            else
                toolbarActivity?.showDialogScreen(DialogScreen.SUCCESS)
        } else if (response != null && response.status.isConnectionError) {
            toast(R.string.please_check_your_connection)
        } else if (response != null && response.status == 412 || response != null && response.status == 429) {
            toast(R.string.please_try_again_soon)
        } else {
            // Other failures offer support, tagged with the status, or "missing" when nothing was
            // sent.
            activity?.offerSupport {
                activity?.contactSupport { json ->
                    json.put("reason", "team_sharing_invitation_" + (response?.status ?: "missing"))
                        .put("http_result", response?.result)
                }
            }
        }
    }

    /**
     * The row holder. The view lookups are lazy with no locking, because they only run on the main
     * thread.
     */
    open inner class ViewHolder(v: View) : BaseItemHolder(v) {
        val shareCheckBox by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<CompoundButton>(R.id.cbShared) }
        private val moreButton by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<View>(R.id.bMore) }
        val avatarView by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<ImageView>(R.id.ivAvatar) }
        private val emailView by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextView>(R.id.tvEmail) }
        private val nameView by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextView?>(R.id.tvName) }
        private val statusView by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextView?>(R.id.tvStatus) }

        init {
            // The project is captured at construction. Without one, the checkbox is hidden and has
            // no listener.
            val sharedProject = project

            if (sharedProject == null)
                shareCheckBox.visibility = View.GONE
            else
                shareCheckBox.setOnCheckedChangeListener { button, b -> onShareToggle(this, sharedProject, button, b) }

            configureMoreButton(moreButton) { position -> onMore(position) }
        }

        /** Makes [button] call [onClick] with the position of this holder's item. */
        private fun configureMoreButton(button: View, onClick: (Int) -> Unit) =
            button.setOnClickListener { itemPosition?.let(onClick) }

        /**
         * Opens the same options dialog as onItemClick. bind hides the button when the menu is not
         * allowed.
         */
        private fun onMore(position: Int) {
            val item = items[position]

            toolbarActivity?.let { activity ->
                val fragment = DialogScreen.USER_OPTIONS.create()
                fragment.withArguments("argCompanyId" to item.workspaceId, "argUserId" to item.memberId)
                activity.showDialog(fragment)
            }
        }

        /**
         * The previous state comes from the project's permissions for members, or from the invited
         * project ids for pending invites. bind sets isChecked from that same state, so bind sends
         * no request; only a real change does.
         */
        private fun onShareToggle(holder: ViewHolder, project: Project, cb: CompoundButton, isChecked: Boolean) {
            val user = holder.itemPosition?.let { items[it] }
            val permission = user?.run { project.findMatchingPermission() }
            val sharedProjectIds = user?.inviteProjectIds
            val wasChecked = if (user?.isEligible() == true)
                permission != null
            else
                sharedProjectIds != null && sharedProjectIds.contains(project.encodedId)

            if (user != null && isChecked != wasChecked) {
                val recycler = holder.recycler

                if (recycler != null && recycler.canShowDialog()) {
                    holder.recycler?.scope?.launch {
                        // The new list is the invited project ids with this project added or
                        // removed.
                        val ids = sharedProjectIds.orEmpty().toMutableList()
                        if (isChecked) ids.add(project.encodedId) else ids.remove(project.encodedId)

                        // The row's membership JSON, when present, is changed in place, so the row
                        // keeps the new extra_data.
                        val json = (user.joMembership ?: emptyJsonObject())
                            .put("extra_data", emptyJsonObject().put("project_id", JSONArray(ids)))
                        val response = repository.request<JSONObject>(
                            "brand/companies/%1\$s/memberships/%2\$s".format(user.workspaceId, user.memberId),
                            json.toJsonBody(),
                            method = MethodType.PUT
                        )

                        // Members' access lives in project permissions, so those are reloaded
                        // before the row redraws.
                        if (response.success && user.isEligible()) fetchPermissions()

                        withContext(mainDispatcher()) {
                            if (response.success) {
                                updateItem(user)
                            } else {
                                // Reverting calls the listener again, but it then matches the
                                // saved state, so no second request is sent.
                                holder.shareCheckBox.isChecked = !isChecked
                                showGenericError()
                            }
                        }
                    }
                }
            }
        }

        override fun bind(position: Int, item: WorkspaceUser) {
            val isMember = item.isEligible()

            // Pending invites can only be toggled in company mode.
            shareCheckBox.isEnabled = isMember || isCompanyMode
            shareCheckBox.isChecked =
                if (isMember)
                    // `run` makes the item the receiver for the project's permission check.
                    item.run { project.hasMatchingPermission() }
                else
                    project?.let { item.inviteProjectIds?.contains(it.encodedId) } == true

            loadImage(item.avatarUrl, avatarView, modification = { creator ->
                creator.placeholder(R.drawable.user_placeholder)
                creator.fit().centerCrop().transform(RoundedTransformation(dpToPx(16)))
            })
            emailView.text = item.email
            nameView?.text = item.name

            // Only the pending layout has a status view. Expired invites show in the error color.
            statusView?.let { status ->
                status.setText(
                    when {
                        item.expired -> R.string.expired
                        isCompanyMode -> R.string.invited
                        else -> R.string.pending
                    }
                )
                status.setTextColor(if (item.expired) status.context.resolveColor(R.color.error) else status.context.defaultTextColor())
            }

            // The same rule as onItemClick: owners in company mode, or admins of the active
            // workspace.
            val isMenuAllowed =
                if (isCompanyMode)
                    item.ownerUserId == userId
                else
                    item.workspaceId == activeUserId && isWorkspaceAdmin

            moreButton.visibility = if (!isMenuAllowed) View.GONE else View.VISIBLE
        }
    }

    /**
     * The intro header. Its text depends on the mode and the seat limit, so it is set on each
     * position change.
     */
    inner class HeaderViewHolder(v: View) : StaticHolder(v) {
        private val tvInvite by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextView?>(R.id.tvInvite) }
        val ivImage by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<View?>(R.id.ivImage) }

        init {
            val shutterstockCount = v.findViewById<View>(R.id.tvShutterstock) as? TextView

            // Shows how many million library images are shared, at least 1. Otherwise the whole
            // parent row is hidden.
            if (company.hasShutterstock == true) {
                shutterstockCount?.text = formattedString(
                    R.string.share_access_to_d_million_shutterstock_images_and_vectors,
                    max(1, shutterstockMillions())
                )
            } else {
                (shutterstockCount?.parent as? View)?.hide()
            }
        }

        override fun onPositionChanged(position: Int) {
            if (isPaginationEnabled()) {
                // The illustration only appears on phones in landscape on the paginated page.
                ivImage?.visibility = if (isLandscape() && !isTablet) View.VISIBLE else View.GONE
            }

            tvInvite?.text = pluralString(
                if (isCompanyMode) R.plurals.p_share_your_pro_plus_benefits_with_d_friends
                else R.plurals.p_invite_up_to_d_users,
                inviteLimit
            ).toHtml()
        }
    }

    /**
     * Offered to users without Pro+. The second button is hidden when no workspace can be created.
     */
    inner class UpgradeViewHolder(v: View) : StaticHolder(v) {
        init {
            val bUpgrade = v.findViewById<View>(R.id.bUpgrade)
            bUpgrade.setOnClickListener { onUpgradeClicked(it) }

            val bCreateBusiness = v.findViewById<View>(R.id.bCreateBusiness)
            if (canCreateWorkspace())
                bCreateBusiness.setOnClickListener { onCreateBusinessClicked(it) }
            else
                bCreateBusiness.visibility = View.GONE
        }

        private fun onUpgradeClicked(it: View) {
            // The label tells project sharing apart from general Pro+ sharing.
            activity.openUpgrade(if (project != null) "Share design" else "Share Pro+")
        }

        private fun onCreateBusinessClicked(it: View) {
            activity?.let { activity ->
                createIntent(
                    activity,
                    AccountSetupActivity::class.java,
                    "argSkipWelcome" to true,
                    "argReason" to "Create workspace from team"
                )
            }?.let { intent -> startActivity(intent) }
        }
    }

    /** Common actions for invite input and search. */
    inner class AddAndSearchUsersViewHolder(v: View) : StaticHolder(v) {
        /**
         * The last search launch, cancelled when the text changes again.
         */
        private var searchJob: Job? = null
        val tilEmails by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextInputLayout>(R.id.tilEmails) }
        val tilSearch by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextInputLayout>(R.id.tilSearch) }
        val etEmails by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextView>(R.id.etEmails) }
        private val etSearch by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextView>(R.id.etSearch) }
        val bInvite by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<View>(R.id.bInvite) }
        private val tvCount by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextView>(R.id.tvCount) }
        val tvCollaborate by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextView>(R.id.tvCollaborate) }
        private val tvDescription by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<TextView>(R.id.tvDescription) }
        private val progressMain by lazy(LazyThreadSafetyMode.NONE) { v.findViewById<View>(R.id.progressMain) }

        /**
         * Captured once, so invites made from this holder keep the mode it was built in.
         */
        private val isCompanyHolder = isCompanyMode

        init {
            if (isCompanyPage)
                v.findViewById<View>(R.id.tvTitle).visibility = View.VISIBLE

            project?.let {
                tvCollaborate.text = formattedString(R.string.choose_who_you_want_to_collaborate_with_on_s, it.title)
            }

            if (isCompanyPage) {
                tilEmails.isExpandedHintEnabled = false
                tilEmails.setHint(R.string.type_your_teammates_emails_here)
            }

            // Typing clears any email error, and the keyboard's done action runs the invite
            // button.
            etEmails.onTextChanged { _, _, _, _ -> onEmailsChanged() }
            etEmails.onEditorDone { onEmailsDone() }

            etSearch.onTextChanged { s, _, _, _ -> onSearchChanged(s) }
            etSearch.onEditorDone { onSearchDone() }

            bInvite.setOnClickListener { onInviteClicked(it) }
        }

        private fun onEmailsChanged() = etEmails.clearError()

        private fun onEmailsDone() {
            bInvite.callOnClick()
        }

        private fun onInviteClicked(it: View) {
            val workspaceId = activeUserId
            val permissions = if (isCompanyHolder) emptyJsonObject() else Cache.memberPermissions
            val emails = etEmails.textValue().split(",", " ", "\n").mapTo(ArrayList()) { it.trim() }
            emails.removeAll { it.isEmpty() }

            // Don't invite someone who already has access (which only happens once the invite is accepted)
            val existingEmails = items.mapNotNullTo(LinkedHashSet()) { it.email }
            val newEmails = (emails - existingEmails) - defaultPrefs().getStringValue("user_email")

            // This ignores taps while an invite is running or when no dialog can be shown.
            if (progressMain.visibility == View.VISIBLE || !canShowDialog()) return

            if (!isProPlus()) {
                activity.openUpgrade(if (project != null) "Share design" else "Share Pro+")
            } else if (!isEmailVerified) {
                toolbarActivity?.showDialogScreen(DialogScreen.SETUP_EMAIL_VALIDATION)
            } else if (workspaceId != null && workspaceId != 0L && Cache.workspaceUsers.containsKey(workspaceId)) {
                if (emails.isEmpty()) {
                    etEmails.showError(R.string.please_enter_valid_emails_separated_by_comma)
                } else if (emails.size != emails.filter { it.isValidEmail() }.size) {
                    etEmails.showError(R.string.please_enter_valid_emails_separated_by_comma)
                } else if (emails.remove(defaultPrefs().getStringValue("user_email")) && emails.isEmpty()) {
                    etEmails.showError(R.string.forever_alone)
                } else if (newEmails.size > inviteLimit - userCount(workspaceId)) {
                    val remaining = inviteLimit - userCount(workspaceId)
                    val canAddSeats = canAddSeatsOnDesktop

                    if (remaining > 0)
                        etEmails.showErrorText(pluralString(R.plurals.p_invite_up_to_d_more_users, remaining))
                    else if (canAddSeats)
                        etEmails.showError(R.string.check_out_our_desktop_version)

                    if (canAddSeats) {
                        activity?.let { activity ->
                            createIntent(activity, DesktopFeaturesActivity::class.java, "argReason" to "Add seats")
                        }?.let { intent -> startActivity(intent) }
                    }
                } else if (newEmails.isEmpty()) {
                    // Everyone entered already has access, so the field is just cleared.
                    etEmails.text = null
                } else {
                    progressMain.changeVisibility(View.VISIBLE)

                    // With no cached permissions, the cache is read again inside a coroutine,
                    // falling back to an empty object.
                    if (permissions != null) {
                        invite(workspaceId, permissions, newEmails)
                    } else {
                        activity?.lifecycleScope?.launch {
                            invite(workspaceId, Cache.memberPermissions ?: emptyJsonObject(), newEmails)
                        }
                    }
                }
            }
        }

        /**
         * The permission JSON is copied through its string form, so the cached object is never
         * changed. The project, when set, goes in extra_data.
         */
        fun invite(sharedWorkspaceId: Long, memberPermissions: JSONObject, emails: Collection<String>) {
            lifecycleScope.launch(ioDispatcher()) {
                // Invited members start with every granted permission switched off: only keys whose
                // value is true are rewritten, so non-boolean or false entries stay as they are.
                val permissions = JSONObject(memberPermissions.toString()).apply {
                    for (key in keys()) {
                        if (optBoolean(key))
                            put(key, false)
                    }
                }
                val body = emptyJsonObject().put("emails", JSONArray(emails)).put("permissions", permissions)
                project?.let { body.put("extra_data", emptyJsonObject().put("project_id", JSONArray(listOf(it.encodedId)))) }

                val response = if (isCompanyHolder)
                    repository.request<JSONObject>(
                        "team/memberships", body.toJsonBody(), env = Config.teamApiBaseUrl, method = MethodType.POST
                    )
                else
                    repository.request<JSONObject>(
                        "brand/companies/%s/memberships".format(sharedWorkspaceId),
                        body.toJsonBody(),
                        method = MethodType.POST
                    )

                withContext(mainDispatcher()) {
                    progressMain.changeVisibility(View.GONE)

                    if (response.success) {
                        etEmails.text = null
                        // A successful invite clears the field and reloads the list to show the
                        // new pending rows.
                        refreshFromNetwork()
                    } else if (response.status == HttpURLConnection.HTTP_PAYMENT_REQUIRED /*402*/ ||
                        response.status == HttpURLConnection.HTTP_PRECON_FAILED /*412*/ ||
                        response.status == 429 /* Too many requests */) {
                        // A payment, precondition or rate limit is reported as a limit, and the
                        // list is reloaded to show who was invited.
                        toast(R.string.please_try_again_soon)
                        refreshFromNetwork()
                    } else if (response.status.isConnectionError) {
                        toast(R.string.please_check_your_connection)
                    } else {
                        // Unexpected failures are also reported with the status and the response
                        // body.
                        showGenericError()
                        activity?.reportErrorDetails { obj ->
                            obj.put("reason", "team_sharing_invitation_${response.status}")
                                .put("http_result", response.result)
                        }
                    }
                }
            }
        }

        private fun onSearchChanged(it: CharSequence) {
            // The query is trimmed, and a refresh runs only when it differs from searchTerm, so
            // extra spaces do not reload.
            searchJob?.cancel() // Cancel processing the previous search
            val query = it.toString().trim()
            searchJob = lifecycleScope.launchMain {
                if (query != searchTerm) {
                    searchTerm = query
                    refreshFromNetwork()
                }
            }
        }

        private fun onSearchDone() {
            etSearch.hideKeyboard()
            etSearch.clearFocus()
        }

        /**
         * Rebuilds the invite row on each bind. Non-admins never see the invite field. Admins
         * without Pro+ or a verified email do, because tapping it leads to the upgrade or
         * verification flow. Otherwise it is hidden until the workspace's members and, on the
         * company page, the seat limit are cached, and also when seats are full with no desktop
         * option.
         */
        override fun onPositionChanged(position: Int) {
            val workspaceId = activeUserId
            val seatLimit = inviteLimit
            val unlimitedSeats = company?.unlimitedSeats
            val isAdmin = isWorkspaceAdmin
            val hideInvite = if (isAdmin) {
                if (isProPlus() && isEmailVerified) {
                    workspaceId == null || workspaceId == 0L || !Cache.workspaceUsers.containsKey(workspaceId) ||
                        isCompanyPage && Cache.companySeatLimit == null ||
                        userCount(workspaceId) >= seatLimit && !canAddSeatsOnDesktop
                } else false
            } else true
            // Users are collected only for a project, to decide whether the collaborate line
            // shows.
            val users = if (project != null) getUsers() else null

            etEmails.clearError()

            // The seat hint is set only when the company explicitly has limited seats.
            if (unlimitedSeats == false)
                etEmails.hint = pluralString(R.plurals.p_invite_up_to_d_users, seatLimit)

            tvDescription.visibility = if (!hideInvite && isCompanyPage) View.VISIBLE else View.GONE
            tilEmails.visibility = if (!hideInvite) View.VISIBLE else View.GONE
            bInvite.visibility = if (!hideInvite) View.VISIBLE else View.GONE

            // The seat count needs an admin, limited or unknown seats, and either a member count
            // or a cached list. For example, 5 of 9 seats are shown as "5 of 9".
            val showCount = isAdmin && workspaceId != null && unlimitedSeats != true &&
                (Cache.companyMemberCount != null || Cache.workspaceUsers.containsKey(workspaceId))

            if (showCount) {
                tvCount.text = formattedString(
                    R.string.s_seats,
                    formattedString(R.string.d1_of_d2, userCount(workspaceId!!), seatLimit)
                )
            }

            tvCount.visibility = if (showCount) View.VISIBLE else View.GONE
            tvCollaborate.visibility = if (!users.isNullOrEmpty()) View.VISIBLE else View.GONE

            val size = users?.size ?: Cache.workspaceUsers[workspaceId ?: 0L]?.size ?: 0
            // The search field appears only when there are more rows than
            // SupportContact.teamMemberCount.
            tilSearch.visibility = if (size > SupportContact.teamMemberCount) View.VISIBLE else View.GONE
        }
    }

    companion object {
        /** Whether [team] shares with company members through team memberships. */
        fun isCompanyOf(team: Team): Boolean = team.isCompanyMode

        /**
         * Row view types; they never collide with the -1, -2 and -3 values used above.
         */
        const val VIEW_TYPE_PENDING = 1
        const val VIEW_TYPE_ADD_AND_SEARCH = 10
        const val VIEW_TYPE_UPGRADE = 11
        const val PAGE_SIZE = 20

        /**
         * Formats in UTC with US digits, as the team API's invited_at field uses.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

        /**
         * One below the cached seat limit, for example 10 gives 9; SupportContact.teamMemberCount
         * when the limit is unknown.
         */
        val inviteLimit: Int
            get() = Cache.companySeatLimit?.let { it - 1 } ?: SupportContact.teamMemberCount
    }
}
