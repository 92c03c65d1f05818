/*
 * Turns a JSON array of scheduled posts from an API result into a set of ScheduledPost values for
 * a callback, or hands the callback null when the result has no array. Each element is parsed by
 * parseScheduledPostFromJson, which matches or builds its social target. The list is then sorted
 * and optionally cut down to unposted posts with a future time. Equal posts are merged so they
 * pool their ids, targets, times and boards, and posts whose targets are all unsupported are
 * removed. The parser returns null for malformed entries and rethrows cancellation.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.model.Size
import com.dorderio.app.network.ApiResult
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.asEnumName
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.optStringOrNull
import java.util.Date
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class ScheduledPostsFetchHandler(
    private val callback: (Set<ScheduledPost>?) -> Unit,
    private val context: Context,
    private val futurePostsOnly: Boolean
) : suspend (ApiResult<JSONArray>) -> Unit {
    override suspend fun invoke(r: ApiResult<JSONArray>) {
        val postsJson = r.result
        if (postsJson == null) {
            callback(null)
        } else {
            val targets = socialTargets()

            val posts = ArrayList<ScheduledPost>()
            postsJson.mapObjectsTo(posts) { parseScheduledPostFromJson(context, targets, it) }
            // Sorting is skipped for zero or one post, where the order cannot change.
            if (posts.size > 1)
                posts.sortWith(ScheduledPostsTimeComparator())
            val now = Date()
            // With futurePostsOnly false this is the same list object as posts, so the merge and
            // the removal below also change posts. Otherwise a post is kept only when it is not
            // yet posted and at least one of its times is after now; for example, a post with
            // times yesterday and tomorrow stays.
            val upcomingOrUnpublishedPosts = if (!futurePostsOnly) posts else posts.filterTo(ArrayList()) { p ->
                !p.posted && p.times.any { it.after(now) }
            }
            // Merge ids, targets, times and boards of equal posts into the first matching one
            posts.forEach { post ->
                val existing = upcomingOrUnpublishedPosts.firstOrNull { it == post }
                // Every post, including ones filtered out, is folded into the first kept post
                // equal to it, so a kept post gathers the ids, targets, times and boards of all
                // its equals.
                // The parser below builds these collections mutable, so they can be merged into.
                if (existing != null) {
                    (existing.ids as MutableMap).putAll(post.ids)
                    (existing.targets as MutableSet).addAll(post.targets)
                    (existing.times as MutableSet).addAll(post.times)
                    (existing.boards as MutableSet).addAll(post.boards)
                }
            }
            // Runs after merging, so a kept post survives if any target merged into it has a
            // supported network.
            upcomingOrUnpublishedPosts.removeAll { hasNoSupportedTarget(it) }
            callback(upcomingOrUnpublishedPosts.toSet())
        }
    }

    companion object {
        /**
         * True when no target's network passes isSupported, which includes an empty target set.
         */
        fun hasNoSupportedTarget(post: ScheduledPost) = post.targets.none { it.network.isSupported() }

        fun parseScheduledPostFromJson(context: Context, targets: List<SocialTarget>, json: JSONObject): ScheduledPost? {
            return try {
                val postId = json.getString("id")
                val designId = json.getLong("design_id")
                val networkType = json.getString("social_network_type")

                // Detect target
                val type = networkType.asEnumName()
                // A missing social_network_id becomes an empty id, which still forms part of the
                // lookup key.
                val id = json.optStringOrNull("social_network_id") ?: ""
                // Key compared with each known target's string form; for example, a type name T
                // and id 42 give "T 42". With no match, a new target is built from the same type
                // and id, with an empty image URL and token.
                val targetKey = "$type $id"
                val target = targets.firstOrNull { "$it" == targetKey }
                    ?: SocialTarget(App.valueOf(type), id, id, imageUrl = "", token = "")

                // A missing schedule_time throws here and ends in the catch below.
                val time = DateSerialization.dateFormat.parse(json.getString("schedule_time"))!!
                val additionalData = json.getJSONObject("additional_data")

                // Parse design dimension
                val designDimensionJson = additionalData.optJSONObject("design_dimensions")
                    ?.optJSONObject(designId.toString())
                // Dimensions are looked up with the design id as the key. optInt yields 0 for
                // absent fields, and takeIf drops any size with a non-positive side, so 1080 by 0
                // gives null.
                val designDimensionSize = designDimensionJson?.let {
                    Size(it.optInt("width"), it.optInt("height"))
                }?.takeIf { it.widthValue > 0 && it.heightValue > 0 }

                // A board exists only when board_id is present; its name falls back to the board
                // id when board_name is absent.
                val pinData = additionalData.optStringOrNull("board_id")?.let { boardId ->
                    ScheduledPost.Board(
                        id = boardId,
                        name = additionalData.optString("board_name", boardId),
                        targetId = id
                    )
                }

                // The ids map keys the post id by its target and time pair, so merged posts keep
                // one id per pair. A posted value of 1 marks the post published and 2 marks a
                // failed posting. Any other value, including a missing field read as 0, sets
                // neither flag.
                ScheduledPost(
                    ids = mutableMapOf(Pair(target, time) to postId),
                    targets = mutableSetOf(target),
                    times = mutableSetOf(time),
                    boards = if (pinData != null) mutableSetOf(pinData) else mutableSetOf(),
                    link = additionalData.optString("link"),
                    caption = additionalData.optString("caption"),
                    text = additionalData.optString("text"),
                    modified = json.optLong("modified_at"),
                    imageUrl = json.getString("post_image"),
                    projectId = json.getString("project_id"),
                    pageId = designId,
                    dimensions = designDimensionSize,
                    posted = json.optInt("posted") == 1,
                    postingFailed = json.optInt("posted") == 2
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine stops, instead of the
                // cancellation being logged and turned into a null post.
                throw e
            } catch (e: Throwable) {
                // Any other failure, such as a missing required key, is logged and the entry
                // yields null.
                logThrowable(6, e)
                null
            }
        }
    }
}
