/*
 * Turns a design status message into progress updates. Messages with progress, total and a company
 * id drive a per-company percentage and notification. All other messages fall through to a folder
 * branch keyed by folder id. Shared maps in TemplateAutomation hold the last percent, the cached
 * notification builders and the companies that already have a preview action, so repeated messages
 * update the existing notification instead of rebuilding it. Each branch posts its result on the
 * background dispatcher, and the function returns false only when neither branch applies.
 */
package com.dorderio.app.utilities

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.DesignStatusMessage
import com.dorderio.app.model.getPaginationData
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.addActionWithTitle
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.core.util.getNotificationManager
import com.dorderio.core.util.newIntent
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.setNotificationTitle
import kotlinx.coroutines.withContext

/**
 * Returns true once a message is handled, even when it is skipped early. If progress, total or
 * company id is null, the company branch is passed over and the folder branch decides.
 */
suspend fun handleAutoCreationProgress(message: DesignStatusMessage, context: Context?, fromPush: Boolean, automationId: String): Boolean {
    message.let { m ->
        m.progress?.let { milestone ->
            m.total?.let { total ->
                m.companyId?.let { companyId ->
                    val isInKit = m.campaignId == null && m.type?.contains("linked_workspace_templates_forced_propagation") == false

                    // Outside a kit and a campaign, milestone 2 of total 4 gives 2*75+25*4 = 250
                    // over a max of 400, or 62 percent, so the 25-per-item offset starts the bar
                    // at a quarter. In a kit the same message gives 2 over 16, or 12 percent; for
                    // a campaign it gives 2 over 400.
                    val progress = milestone * (if (isInKit || m.campaignId != null) 1 else 75) + (if (isInKit || m.campaignId != null) 0 else 25 * total)
                    val max = total * (if (isInKit) 4 else 100)

                    val cache = TemplateAutomation.progress[companyId] ?: -1
                    // Taking the max with the cached value, which is -1 when absent, keeps the
                    // reported percent from moving backwards.
                    val percent = maxOf(progress * 100 / max, cache)

                    m.campaignId?.let { campaignId ->
                        Dorderio.formatsRepository.getFormatSections("$companyId${Cache.environmentSuffix}").firstOrNull { it.formatId == campaignId }?.setIndex(percent)
                    }

                    // The first message for a company outside a kit and a campaign passes even
                    // without a gain, so its notification and action still get set up.
                    if (percent <= TemplateAutomation.progress[companyId] ?: -1 && (m.campaignId != null || isInKit || companyId in TemplateAutomation.ids))
                        return true // Progress did not advance

                    withContext(backgroundDispatcher) { postAutoCreationProgress(percent, m, isInKit) }

                    // Without a context the post still happens but no notification is shown.
                    // Campaign messages stop here, after updating the format section and posting.
                    val manager = context?.getNotificationManager() ?: return true
                    if (m.campaignId != null) return true

                    // The builder is cached per company, so icon, colour and title are set once
                    // and later messages change only the progress.
                    val builder = TemplateAutomation.notificationBuilders[companyId] ?:
                            NotificationCompat.Builder(context!!, manager.ensureNotificationChannel("2.info", getStringRes(R.string.system))).apply {
                                setSmallIcon(android.R.drawable.stat_sys_upload)
                                setColor(context.accentColor)
                                setOngoing(true)
                                setNotificationTitle(getStringRes(R.string.creating_new_content))
                                TemplateAutomation.notificationBuilders[companyId] = this
                            }

                    // ids records which companies already carry the preview action, so it is added
                    // once per cached builder.
                    if (!isInKit && companyId !in TemplateAutomation.ids) {
                        builder.addActionWithTitle(
                            R.drawable.ic_launch_24dp,
                            R.string.preview_workspace,
                            PendingIntent.getActivity(
                                context,
                                companyId.toInt(),
                                context!!.newIntent<AppReopenActivity>("argCompanyId" to companyId),
                                pendingIntentFlags()
                            )
                        )
                        TemplateAutomation.ids.add(companyId)
                    }

                    TemplateAutomation.progress[companyId] = percent
                    // The notification id is the company id as an integer, and the bar shows the
                    // raw weighted progress over max rather than percent.
                    manager.notify(companyId.toInt(), builder.setProgress(max, progress, false).build())
                    return true
                }
            }
        }
        // Returns false when the message has no folder id either.
        return m.folderId?.let { folderId ->
            getPaginationData("Folder_${Screen.USER_PROJECTS.key}_${companyId()}_${activeCompanyId}_$folderId").setRefreshTime(0L)
            val folder = TemplateAutomation.updateFolders(folderId)

            // Non-push messages stop here unless a pending request has this automation id; the
            // pagination reset and folder update above have already run.
            if (!fromPush && TemplateAutomation.pendingRequests().none { it.id == automationId })
                return true // No pending request matches this automation

            // When progress or total is missing, percent stays null and the folder refresh is
            // still posted with it.
            val percent = if (m.progress == null || m.total == null)
                null
            else {
                // This notification is not ongoing; its id is the resolved company id, while the
                // builder is cached by folder id.
                context?.getNotificationManager()?.let { manager ->
                    val notificationId = m.getResolvedCompanyId()!!

                    manager.notify(
                        notificationId.toInt(),
                        (TemplateAutomation.progressNotificationBuilders[folderId] ?: NotificationCompat.Builder(context!!, manager.ensureNotificationChannel("2.info", getStringRes(R.string.system))).apply {
                            setSmallIcon(android.R.drawable.stat_sys_upload)
                            setColor(context.accentColor)
                            setOngoing(false)
                            setContentText(folder?.folderName ?: folderId.toString())
                            setNotificationTitle(getStringRes(R.string.creating_new_content))
                            setProgress(m.total!!, m.progress!!, false)
                            addActionWithTitle(
                                R.drawable.ic_launch_24dp,
                                R.string.show_me,
                                PendingIntent.getActivity(
                                    context,
                                    folderId.toInt(),
                                    context.newIntent<AppReopenActivity>("argFolderId" to folderId),
                                    pendingIntentFlags()
                                )
                            )
                            // Cached per folder, so text set here stays from the first message;
                            // progress is updated on every message.
                            TemplateAutomation.progressNotificationBuilders[folderId] = this
                        }).setProgress(m.total!!, m.progress!!, false).build()
                    )
                }

                (1 * m.progress!!) * 100 / (1 * m.total!!)
            }

            withContext(backgroundDispatcher) {
                postAutoCreationFolderRefresh(
                    percent,
                    folder,
                    m,
                    folderId
                )
            }

            return true
        } ?: return false
    }
}
