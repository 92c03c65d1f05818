package com.dorderio.app.activity.main

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.SocialNotification
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.postNewNotificationsEvent
import com.dorderio.app.utilities.sendViewedNotifications
import com.dorderio.businesscards.R
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.gson
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showToastRes
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The in-app notifications: who followed the user, approvals asked for, finished conversions.
 * Opening the list marks the notifications as viewed on the server.
 */
class NotificationsActivity : RecyclerActivity<SocialNotification>() {

    override val screenName: String?
        get() = "notifications"

    /** The notifications as last loaded. */
    private var notifications: List<SocialNotification> = emptyList()

    inner class ViewHolder(v: View) : RecyclerItemHolder(v) {
        val notificationText: TextView = v.findViewById(R.id.tvText)
        val thumbnail: ImageView? = v.findViewById(R.id.ivThumb)

        init {
            notificationText.movementMethod = LinkMovementMethod.getInstance()
        }

        override fun bind(position: Int, item: SocialNotification) {
            notificationText.text = item.displayText()
            thumbnail?.let { view ->
                val picture = item.profilePicture
                if (picture.isNullOrEmpty())
                    view.setImageDrawable(null)
                else
                    Picasso.get().load(picture).into(view)
            }

            // A payload that is a link opens the PDF tool; the link text is the converted file's
            // title once known.
            val payload = item.payload
            if (payload != null && payload.startsWith("http"))
                lifecycleScope.launch { bindComboString(payload, position, this@ViewHolder) }
        }

        /** Makes [text] in [spannable] a link that runs [onClick]. */
        fun addLinkSpan(spannable: SpannableString, text: String, onClick: (View) -> Unit) {
            val start = spannable.indexOf(text).coerceAtLeast(0)
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onClick(widget)
            }, start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        override fun onClick(v: View) {
            val item = itemPosition?.let { items.getOrNull(it) } ?: return
            lifecycleScope.launch { launchPdfTool(item) }
        }

        override fun onLongClick(v: View): Boolean = false
    }

    companion object {
        /** Loads an image request into the holder's thumbnail, for lists that bind images later. */
        @JvmStatic
        fun loadImage(holder: Recycler<*>, request: RequestCreator): Unit? =
            (holder.recyclerView.findViewHolderForAdapterPosition(0) as? NotificationsActivity.ViewHolder)
                ?.thumbnail?.let { request.into(it) }
    }

    override fun getLayoutResId(viewType: Int): Int = R.layout.item_notification

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<SocialNotification> = ViewHolder(v)

    override fun getItemsOrNull(): List<SocialNotification>? = notifications.takeIf { it.isNotEmpty() }

    override fun refreshFromNetwork() {
        lifecycleScope.launch {
            loadNotificationThumbnails()
        }
    }

    /** Fetches the notifications of the user; null when they could not be loaded. */
    suspend fun getNotifications(): List<SocialNotification>? {
        val response = Dorderio.repository.request<JSONObject>(
            AppConfig.LEGACY_CHECK_NOTIFICATIONS_PATH, env = AppConfig.baseUrl, method = MethodType.GET
        )
        val result = response.result
        val status = response.status
        val array = result?.optJSONArray("notifications")
        if (array == null) {
            if (status != 204) showError()
            return if (status == 204) emptyList() else null
        }
        return try {
            gson.fromJson<List<SocialNotification>>(array.toString(), ItemListTypeToken().type)
                .also { list -> Dorderio.unreadNotificationCount = list.count { !it.viewedByUser } }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(5, e)
            null
        }
    }

    /** Shows [list] and tells the server the notifications were seen. */
    suspend fun updateThumbnails(list: List<SocialNotification>?) {
        setRefreshing(false)
        if (list == null) return
        notifications = list
        setItems(list)
        if (list.isNotEmpty())
            sendViewedNotifications(list.size, list)
    }

    fun showError() {
        setRefreshing(false)
        showToastRes(R.string.please_check_your_connection)
    }

    private fun SocialNotification.displayText(): String =
        listOf(username, actionPerformed ?: action, scrapbookName.ifEmpty { masterName })
            .filter { !it.isNullOrBlank() }
            .joinToString(" ")
}

/**
 * Counts the user's unread notifications on the server for the bell's badge (as the inbox counts them when it loads
 * them), and has the main screen redraw its bell.
 */
suspend fun checkUnreadNotifications() {
    val notifications = Dorderio.repository.request<JSONObject>(
        AppConfig.LEGACY_CHECK_NOTIFICATIONS_PATH, env = AppConfig.baseUrl, method = MethodType.GET
    ).result?.optJSONArray("notifications") ?: return
    Dorderio.unreadNotificationCount = (0 until notifications.length()).count { notifications.optJSONObject(it)?.optBoolean("viewed_by_user") == false }
    postNewNotificationsEvent()
}
