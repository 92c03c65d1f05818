/*
 * Turns incoming push messages into system notifications and creates notification channels as they
 * are needed. onMessageReceived resolves the title and body, then lets a "custom" data key or
 * Dorderio.onNotificationReceived take the message over. Otherwise it builds the notification with
 * NotificationCompat when there is no small-icon URL or the API is below 23, and with the platform
 * builder when a bitmap small icon can be set. It posts the notification at once and reposts it
 * under the same id as each remote image loads, with a Mutex making those updates to the shared
 * builder take turns. getNotificationChannel derives a channel id from the message's priority,
 * visibility, color and vibration settings, and onNewToken hands each new token to a delayed bus
 * event.
 */
package com.dorderio.app.network

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.NotificationRedirectActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.applyNotificationPayload
import com.dorderio.app.utilities.largeIconUrl
import com.dorderio.app.utilities.smallIconUrl
import com.dorderio.app.utilities.isSilent
import com.dorderio.app.utilities.useLogoColor
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.hexToColor
import com.dorderio.core.base.resIdentifier
import com.dorderio.core.base.resolveColor
import com.dorderio.core.util.channelIds
import com.dorderio.core.util.createdChannelIds
import com.dorderio.core.util.ensureNotificationChannelAsync
import com.dorderio.core.util.getIoDispatcher
import com.dorderio.core.util.getJsonString
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.core.util.loadInto
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.newIntent
import com.dorderio.core.util.picassoRequest
import com.dorderio.core.util.picassoRequestOf
import com.dorderio.core.util.verbose
import com.dorderio.core.util.notificationManager
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
	companion object {
		/**
		 * Used when neither the message nor the manifest meta-data names a channel; a channel with
		 * exactly this id is also named "marketing".
		 */
		const val defaultChannelId = "default_notification_channel_id"
	}

	/**
	 * Runs on the IO dispatcher. Below API 26 it returns the base id as is; otherwise it returns
	 * an id that encodes the message's channel settings and creates that channel if neither
	 * channelIds nor the system has it.
	 */
	private suspend fun NotificationManager.getNotificationChannel(
		notification: RemoteMessage.Notification?,
		data: JSONObject?
	): String = withContext(getIoDispatcher()) {
		// Order of precedence: the message's own channel id, then the manifest's default-channel
		// meta-data, then defaultChannelId.
		val channelId = notification?.channelId ?: packageManager.getApplicationInfo(
			packageName, PackageManager.GET_META_DATA
		).metaData?.getString("com.google.firebase.messaging.default_notification_channel_id")
			?: defaultChannelId

		if (Build.VERSION.SDK_INT < 26)
			channelId
		else {
			// Maps the FCM priority range -2..2 onto importance levels; any other value, or a null
			// notification, gives null, and both the id prefix and the new channel then use
			// IMPORTANCE_HIGH.
			val channelPriority =
				when (notification?.notificationPriority) {
					-2 -> NotificationManager.IMPORTANCE_MIN
					-1 -> NotificationManager.IMPORTANCE_LOW
					0 -> NotificationManager.IMPORTANCE_DEFAULT
					1 -> NotificationManager.IMPORTANCE_HIGH
					2 -> NotificationManager.IMPORTANCE_MAX
					else -> null
				}

			val channelVisibility = notification?.visibility

			val channelColor = notification?.color?.hexToColor()

			val channelVibrations = notification?.vibrateTimings

			// Every combination of channel settings gets its own channel id
			val fullChannelId =
				if (channelPriority == null && channelVisibility == null && channelColor == null && channelVibrations == null)
					channelId
				else buildString {
					// Example: priority 1 (IMPORTANCE_HIGH, 4), base id "orders" and visibility 1
					// give "4.orders.!#!v=1". Vibration timings appear only as the hash of their
					// "_"-joined values.
					append("${channelPriority ?: NotificationManager.IMPORTANCE_HIGH}.$channelId")

					if (channelVisibility != null)
						append(".!#!v=$channelVisibility")
					if (channelColor != null)
						append(".!#!c=$channelColor")
					if (channelVibrations != null)
						append(".!#!vt=${channelVibrations.joinToString("_").hashCode()}")
				}

			// A hit in channelIds returns at once without asking the system; on a miss, a channel
			// the system already has is recorded in createdChannelIds and reused instead of being
			// created again.
			if (fullChannelId in channelIds)
				fullChannelId
			else {
				try {
					if (getNotificationChannel(fullChannelId) != null) {
						createdChannelIds += fullChannelId
						return@withContext fullChannelId
					}
				} catch (e: Throwable) {
					// Cancellation is rethrown so the coroutine still stops; any other lookup
					// failure is logged and the channel is created below.
					if (e is CancellationException) throw e
					logThrowable(6, e)
				}

				// A "channel_name" in the data wins. Otherwise the name starts with a category
				// chosen from substrings of the base id, followed by one enumeration fragment for
				// each setting that is present.
				val fullChannelName = data?.getJsonString("channel_name") ?:
					if (fullChannelId == defaultChannelId) R.string.marketing.getStringRes()
					else buildString {
						append(
							when {
								"error" in channelId -> R.string.error
								"system" in channelId -> R.string.system
								// The checks run in order, so an id containing both "error" and
								// "system" is named as an error channel.
								channelId != defaultChannelId -> R.string.other
								else -> R.string.marketing
							}.getStringRes()
						)

						if (channelPriority != null) {
							append(R.string.syntax_enumeration.getStringWithArgs(channelPriority.toString()))
						}

						if (channelVisibility != null) {
							append(R.string.syntax_enumeration.getStringWithArgs(channelVisibility.toString()))
						}

						if (channelColor != null) {
							append(R.string.syntax_enumeration.getStringWithArgs(channelColor.toString()))
						}

						if (channelVibrations != null) {
							append(R.string.syntax_enumeration.getStringWithArgs(
								channelVibrations.joinToString("_").hashCode()
							))
						}
					}

				// Lights and vibration are always enabled, and the optional settings override only
				// what the message gave. Since a channel's importance can't be changed by the app
				// after creation, each combination of settings gets its own id.
				createNotificationChannel(
					NotificationChannel(fullChannelId, fullChannelName, channelPriority ?: NotificationManager.IMPORTANCE_HIGH).apply {
						enableLights(true)
						enableVibration(true)

						if (channelVisibility != null)
							lockscreenVisibility = channelVisibility
						if (channelColor != null)
							lightColor = channelColor
						if (channelVibrations != null)
							vibrationPattern = channelVibrations
					}
				)

				createdChannelIds += fullChannelId

				fullChannelId
			}
		}
	}

	/**
	 * Runs [block] with the notification manager as receiver. The block looks channels up and takes
	 * the builder lock, both suspending, so it runs to its end on the calling thread.
	 */
	private fun withNotificationManager(block: suspend NotificationManager.() -> Unit) =
		runBlocking { notificationManager.block() }

	/**
	 * The icon name is resolved as a drawable resource. Callers check that icon is non-null first
	 * and fall back to the default drawable if the lookup throws.
	 */
	@SuppressLint("ResourceType")
	fun Notification.Builder.applySmallIcon(notification: RemoteMessage.Notification): Notification.Builder =
		setSmallIcon(notification.icon!!.resIdentifier("drawable"))

	/**
	 * With a null notification and null data, getNotificationChannel keeps the base id unchanged,
	 * so the default channel exists before any message arrives. The call blocks until all three
	 * channels are handled.
	 */
	override fun onCreate() {
		super.onCreate()

		withNotificationManager {
			getNotificationChannel(null as RemoteMessage.Notification?, null)
			ensureNotificationChannelAsync("fcm_fallback_notification_channel", R.string.system.getStringRes())
			// This id has the same form getNotificationChannel builds for base id "error" at high
			// priority with no other settings.
			ensureNotificationChannelAsync("${NotificationManager.IMPORTANCE_HIGH}.error", R.string.error.getStringRes())
		}
	}

	override fun onMessageReceived(m: RemoteMessage) {
		verbose("notification received: ${m.messageId}")

		val message = m.applyNotificationPayload(this)
		val notification = message.notification
		// A literal title wins. Otherwise the localization key is resolved as a string resource
		// and formatted with its args when they are present; a failed lookup is logged and leaves
		// the title null. The body below follows the same steps.
		val title = notification?.title ?: try {
			notification?.titleLocalizationKey?.let {
				notification.titleLocalizationArgs?.let { args -> it.resIdentifier("string").getStringWithArgs(*args) }
					?: it.resIdentifier("string").getStringRes()
			}
		} catch (e: Throwable) {
			if (e is CancellationException) throw e
			logThrowable(6, e)
			null
		}
		val body = notification?.body ?: try {
			notification?.bodyLocalizationKey?.let {
				notification.bodyLocalizationArgs?.let { args -> it.resIdentifier("string").getStringWithArgs(*args) }
					?: it.resIdentifier("string").getStringRes()
			}
		} catch (e: Throwable) {
			if (e is CancellationException) throw e
			logThrowable(6, e)
			null
		}
		val data = JSONObject(message.data)
		// The id also serves as the PendingIntent request code. A message that reuses a message id
		// replaces its notification instead of adding another one.
		val notificationId = message.messageId?.hashCode() ?: message.hashCode()

		withNotificationManager {
			// The app handler runs before the null-notification and silent checks, so it still
			// sees data-only and silent messages.
			if (data.has("custom") || Dorderio.onNotificationReceived(this@FirebaseMessagingService, title, body, data, notificationId))
				return@withNotificationManager

			if (notification == null) return@withNotificationManager

			if (message.isSilent)
				return@withNotificationManager

			val i = newIntent<NotificationRedirectActivity>("DATA" to data.toString())
			i.putExtras(message.toIntent())
			val pendingIntent = PendingIntent.getActivity(this@FirebaseMessagingService, notificationId, i, getPendingIntentFlags())
			val smallIconUrl = message.smallIconUrl
			// Images load in parallel and update the same builder, so updates take turns
			val builderMutex = Mutex()
			// Despite the name, this is true for every API below 23 (M), which has no Icon-based
			// small icons.
			val lollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.M

			// This branch ignores smallIconUrl and uses the compat builder; the other branch needs
			// the platform builder so it can set a bitmap small icon.
			if (smallIconUrl == null || lollipop) {
				val channelId = getNotificationChannel(notification, data)
				val notificationBuilder = NotificationCompat.Builder(this@FirebaseMessagingService, channelId)
					.setContentTitle(title)
					.setContentText(body)
					.setTicker(notification.ticker)
					.setAutoCancel(!notification.sticky)
					.setContentIntent(pendingIntent)

				notification.visibility?.let { notificationBuilder.setVisibility(it) }
				// Priority is set here on every API level; the platform branch sets it only below
				// O, where channels do not exist.
				notification.notificationPriority?.let { notificationBuilder.setPriority(it) }
				if (notification.icon != null) {
					val throwable = try {
						notificationBuilder.setSmallIcon(notification.icon!!.resIdentifier("drawable"))
						null
					} catch (e: Throwable) {
						if (e is CancellationException) throw e
						logThrowable(6, e)
						e
					}

					if (throwable != null)
						notificationBuilder.setSmallIcon(R.drawable.default_notification_icon)

				} else
					notificationBuilder.setSmallIcon(R.drawable.default_notification_icon)

				val color = notification.color?.hexToColor()

				if (color != null)
					notificationBuilder.setColor(color)
				else
					notificationBuilder.setColor(if (useLogoColor()) resolveColor(this@FirebaseMessagingService, R.color.app_logo_background) else accentColor())

				// lightSettings is read as color, on-time in ms and off-time in ms.
				notification.lightSettings?.let { notificationBuilder.setLights(it[0], it[1], it[2]) }
				notification.vibrateTimings?.let { notificationBuilder.setVibrate(it) }

				// Posted with text only so it appears right away; each image callback below
				// rebuilds and reposts it under the same id.
				notify(notificationId, notificationBuilder.build())

				val largeIconUrl = message.largeIconUrl

				if (largeIconUrl != null) {
					// The callback blocks its thread in withNotificationManager while it waits for
					// the mutex; a null bitmap leaves the notification as already posted.
					picassoRequest(largeIconUrl).loadInto(this@FirebaseMessagingService) { largeIcon ->
						if (largeIcon != null) withNotificationManager {
							builderMutex.withLock {
								notificationBuilder.setLargeIcon(largeIcon)
								notify(notificationId, notificationBuilder.build())
							}
						}
					}
				}

				if (notification.imageUrl != null) {
					picassoRequestOf(notification.imageUrl).loadInto(this@FirebaseMessagingService) { image ->
						if (image != null) withNotificationManager {
							builderMutex.withLock {
								// The big picture doubles as the large icon only when there is no
								// separate large-icon URL.
								if (largeIconUrl == null)
									notificationBuilder.setLargeIcon(image)

								notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(image).also { style ->
									// The style's own apply(builder) member would take this lambda, so the style is named.
									title?.let { style.setBigContentTitle(title) }
									body?.let { style.setSummaryText(body) }
								})
								notify(notificationId, notificationBuilder.build())
							}
						}
					}
				}
			} else {
				val notificationBuilder =
					(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						// Below O the builder takes no channel, so getNotificationChannel is not
						// called on APIs 23 to 25.
						@Suppress("DEPRECATION")
						Notification.Builder(this@FirebaseMessagingService)
					} else {
						val channelId = getNotificationChannel(notification, data)

						Notification.Builder(this@FirebaseMessagingService, channelId)
					})
						.setContentTitle(title)
						.setContentText(body)
						.setTicker(notification.ticker)
						.setAutoCancel(!notification.sticky)
						.setContentIntent(pendingIntent)

				notification.visibility?.let { notificationBuilder.setVisibility(it) }

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					@Suppress("DEPRECATION")
					notification.notificationPriority?.let { notificationBuilder.setPriority(it) }
				}

				if (notification.icon != null) {
					val throwable = try {
						notificationBuilder.applySmallIcon(notification)
						null
					} catch (e: Throwable) {
						if (e is CancellationException) throw e
						logThrowable(6, e)
						e
					}

					if (throwable != null)
						notificationBuilder.setSmallIcon(R.drawable.default_notification_icon)

				} else
					notificationBuilder.setSmallIcon(R.drawable.default_notification_icon)

				val color = notification.color?.hexToColor()

				if (color != null)
					notificationBuilder.setColor(color)
				else
					notificationBuilder.setColor(if (useLogoColor()) resolveColor(this@FirebaseMessagingService, R.color.app_logo_background) else accentColor())

				// From O on, lights and vibration come only from the channel, which
				// getNotificationChannel set up from these same fields.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					notification.lightSettings?.let { notificationBuilder.setLights(it[0], it[1], it[2]) }
					notification.vibrateTimings?.let { notificationBuilder.setVibrate(it) }
				}

				notify(notificationId, notificationBuilder.build())

				val largeIconUrl = message.largeIconUrl

				// smallIconUrl is non-null in this branch, so this load always starts; until it
				// finishes, the resource or default icon is shown.
				picassoRequest(smallIconUrl).loadInto(this@FirebaseMessagingService) { smallIcon ->
					if (smallIcon != null) withNotificationManager {
						builderMutex.withLock {
							notificationBuilder.setSmallIcon(Icon.createWithBitmap(smallIcon))
							notify(notificationId, notificationBuilder.build())
						}
					}
				}

				if (largeIconUrl != null) {
					picassoRequest(largeIconUrl).loadInto(this@FirebaseMessagingService) { largeIcon ->
						if (largeIcon != null) withNotificationManager {
							builderMutex.withLock {
								notificationBuilder.setLargeIcon(largeIcon)
								notify(notificationId, notificationBuilder.build())
							}
						}
					}
				}

				if (notification.imageUrl != null) {
					picassoRequestOf(notification.imageUrl).loadInto(this@FirebaseMessagingService) { image ->
						if (image != null) withNotificationManager {
							builderMutex.withLock {
								if (largeIconUrl == null)
									notificationBuilder.setLargeIcon(image)

								notificationBuilder.setStyle(Notification.BigPictureStyle().bigPicture(image).apply {
									title?.let { setBigContentTitle(title) }
									body?.let { setSummaryText(body) }
								})
								notify(notificationId, notificationBuilder.build())
							}
						}
					}
				}
			}
		}
	}

	override fun onNewToken(token: String) {
		// Each new token goes out as a delayed "cmdRegisterPushSubscription" bus event.
		BusEvent("cmdRegisterPushSubscription", token).postDelayed()
	}
}
