/*
 * Shows, from a WorkManager background job, a marketing notification offering the free version
 * when the session count is below 1, and otherwise only records an analytics event. enqueue()
 * schedules a single run five seconds later under the unique work name TAG. cancel() drops that
 * pending work and removes any notification posted under the shared notificationId. Tapping the
 * notification opens AppReopenActivity with REDIRECT_TO_FREE_VERSION set to true.
 */
package com.dorderio.app.utilities

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.getSessionCount
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.resolveColor
import com.dorderio.core.util.applyLaunchFlags
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.withNotificationManager
import java.util.concurrent.TimeUnit

class FreeVersionNotificationWorker(context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {
    companion object {
        const val TAG = "FreeVersionNotificationWorker"

        /**
         * Hash of TAG, stable across processes, reused as both the notification id and the PendingIntent
         * request code, so cancel() removes the same notification that doWork() posted.
         */
        val notificationId = TAG.hashCode()

        /**
         * Safe to call whether or not the work has already run: it cancels the unique work named
         * TAG and then clears the notification that doWork() may have posted.
         */
        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(TAG)

            context.withNotificationManager(true) { nm ->
                nm.cancel(notificationId)
            }
        }

        /**
         * ExistingWorkPolicy.KEEP means a call made while a request under TAG is still pending or
         * running is ignored, so repeated calls never stack several notifications.
         */
        fun enqueue(context: Context) {
            WorkManager.getInstance(context)
                .beginUniqueWork(
                    TAG,
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequest.Builder(FreeVersionNotificationWorker::class.java)
                        .setInitialDelay(5L, TimeUnit.SECONDS)
                        .build()
                ).enqueue()
        }
    }

    override fun doWork(): Result {
        val context = applicationContext

        val sessionCount = getSessionCount()

        // A count of 0 posts the notification; a count of 1 or more skips straight to the
        // "Redirected to free version" event.
        if (sessionCount < 1)
            context.withNotificationManager { nm ->
                val channelId = ensureNotificationChannel(nm, "5.priority", getStringRes(R.string.marketing))

                val notificationId = notificationId

                val builder = NotificationCompat.Builder(context, channelId).apply {
                    setSmallIcon(R.drawable.ic_notification)
                    setColor(context.run { if (useLogoColor()) resolveColor(R.color.app_logo_background) else accentColor })
                    setContentTitle(getStringRes(R.string.no_need_to_pay))
                    setContentText(getStringRes(R.string.tap_to_use_free_version_without_subscribing))
                    val intent = context.intentFor<AppReopenActivity>(
                        "REDIRECT_TO_FREE_VERSION" to true
                    )
                    intent.applyLaunchFlags()
                    // Using notificationId as the request code ties this PendingIntent to this
                    // notification's id rather than to request codes used elsewhere.
                    setContentIntent(PendingIntent.getActivity(context, notificationId, intent, pendingIntentFlags()))
                    // The notification is dismissed once tapped, so cancel() is only needed if it
                    // was never tapped.
                    setAutoCancel(true)
                }

                nm.notify(notificationId, builder.build())

                Analytics.track("Showed free version offer")
            }
        else
            Analytics.track("Redirected to free version")

        // Both branches report success, so WorkManager never retries this job.
        return Result.success()
    }
}
