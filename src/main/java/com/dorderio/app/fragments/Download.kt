/*
 * Lets a screen fragment start project downloads through DownloadProjectService, gating formats
 * and qualities behind account, upgrade, referral or company checks. download builds the service
 * intent and either starts it at once or keeps it in pendingIntent while the user sees an upgrade,
 * referral or restriction screen. onActivityResult and onEventMainThread start the held intent
 * only when the result carries its hashCode, and drop it when unlocking fails or sharing is
 * cancelled. onSaveInstanceState and restoreState carry the held intent's extras across
 * recreation.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.dorderio.app.DialogScreen
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Project
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.canUpgrade
import com.dorderio.app.utilities.checkAccountStatus
import com.dorderio.app.utilities.downloadsRestrictedByCompany
import com.dorderio.app.utilities.launchSafely
import com.dorderio.app.utilities.preferUpgradeOverReferral
import com.dorderio.app.utilities.referralAvailable
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.showRestrictedFeature
import com.dorderio.app.utilities.showUpgrade
import com.dorderio.app.utilities.unlockViaFluerEnabled
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.info
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.textExtra
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.withArgument
import com.dorderio.core.util.withId
import com.dorderio.core.util.withText

interface Download {
    companion object {
        /**
         * Bundle key under which the pending intent's extras are saved and restored.
         */
        const val SCHEDULED_INTENT_EXTRAS = "SCHEDULED_INTENT_EXTRAS"
    }

    val fragment: ScreenFragment
    /**
     * Its isTemplate, isRestricted and isImported flags decide whether a download starts at once
     * or must be unlocked.
     */
    var project: Project

    /**
     * Download intent held back until the user has unlocked the chosen format or quality.
     */
    var pendingIntent: Intent?

    /**
     * Called right before the download service is started. The default does nothing.
     */
    fun Activity.onDownload(intent: Intent, proceed: Activity.() -> Unit = {
        setResult(Activity.RESULT_OK)
        finish()
    }) { }

    /**
     * Every download start in this interface goes through here, so onDownload runs before the
     * service starts each time; if the fragment has no activity, neither happens.
     */
    private fun launchDownload(intent: Intent) {
        // Cleared first, so a repeated unlock result or event finds nothing pending and cannot
        // start a second download.
        pendingIntent = null

        fragment.launchSafely {
            fragment.activity?.onDownload(intent)

            fragment.activity?.startServiceCompat(intent)
        }
    }

    /**
     * Starts downloading the given pages, asking the user to upgrade first where the format or quality requires it.
     */
    fun download(
        format: Format,
        pages: IntArray,
        quality: String,
        transparent: Boolean = false,
        modifyDownload: (Intent.() -> Unit)? = null
    ) {
        val title = project.title
        // Falls back to "default" when the fragment has no text extra; it is only used in the log
        // line.
        val feature = fragment.textExtra() ?: "default"
        val subquality = format.extension
        info("Download ${title} from $feature as $subquality quality $quality transparent $transparent pages ${pages.joinToString()}")
        // A fragment without an activity returns here and nothing is downloaded.
        val context = fragment.activity ?: return

        val intent = DownloadProjectService.downloadIntent(context, project, format, quality, transparent, pages)

        // Extras added here are part of the held intent, and share_to_package among them switches
        // the unlock title below.
        if (modifyDownload != null)
            intent.modifyDownload()

        fragment.launchSafely {
            // Custom only when the high quality is picked and differs from the default; if both
            // qualities are equal, picking high is not custom.
            val isCustomQuality = quality == format.highQuality && format.highQuality != format.defaultQuality
            // With no company restriction, account and upgrade checks decide; otherwise the
            // company is fetched below.
            if (!downloadsRestrictedByCompany) {
                // Starts at once for templates at non-custom quality, for restricted projects, and
                // when the format needs no upgrade for this import state and quality.
                if ((project.isTemplate && !isCustomQuality) ||
                    project.isRestricted ||
                    !format.requiresUpgrade(project.isImported, quality)
                ) {
                    launchDownload(intent)
                    return@launchSafely
                }
                // For an imported project at custom quality this reads "Download imported quality
                // " followed by the format.
                val reason = "Download${if (project.isImported) " imported" else ""}${if (isCustomQuality) " quality" else ""} $format"
                // Lazy, so the string is only built on the upgrade and referral branches; WEBM is
                // shown as "WebM", other formats by name.
                val featureTitle by lazy {
                    getStringWithArgs(
                        if (intent.hasExtra("share_to_package")) R.string.share_as_s else R.string.download_as_s,
                        if (format == Format.WEBM) "WebM" else format.name
                    )
                }
                // Each branch below acts only when dismissProgressDialog returns true, so a false
                // result drops the outcome.
                fragment.showProgress(R.string.loading)
                fragment.activity.checkAccountStatus { ok ->
                    if (!ok) {
                        if (fragment.dismissProgressDialog())
                            fragment.showError()
                    } else if (!format.requiresUpgrade(project.isImported, quality)) {
                        if (fragment.dismissProgressDialog())
                            launchDownload(intent)
                    } else if (!project.isTemplate && (canUpgrade || preferUpgradeOverReferral && referralAvailable)) {
                        if (fragment.dismissProgressDialog()) {
                            pendingIntent = intent
                            fragment.activity?.showUpgrade(
                                reason,
                                unlockId = intent.hashCode().toString(),
                                featureTitle = featureTitle,
                                fragment = fragment
                            )
                        }
                    } else if (!project.isTemplate && !preferUpgradeOverReferral && referralAvailable) {
                        if (fragment.dismissProgressDialog()) {
                            pendingIntent = intent
                            fragment.toolbarActivity?.let { activity ->
                                val dialog = DialogScreen.REFERRAL.create()
                                dialog.withArgument("argReason" to reason)
                                dialog.withId(intent.hashCode().toLong())
                                dialog.withText(featureTitle)
                                activity.showDialog(dialog)
                            }
                        }
                    } else {
                        if (fragment.dismissProgressDialog())
                            fragment.activity?.showUpgrade(reason)
                    }
                }
                return@launchSafely
            }
            // The company is fetched, and downloadsRestrictedByCompany is read again afterwards; a
            // null second value shows an error.
            fragment.showProgress(R.string.loading)
            Dorderio.repository.fetchCompany().second.let {
                if (it == null) {
                    if (fragment.dismissProgressDialog())
                        fragment.showError()
                } else if (!downloadsRestrictedByCompany) {
                    if (fragment.dismissProgressDialog())
                        launchDownload(intent)
                } else {
                    if (fragment.dismissProgressDialog())
                        fragment.activity?.showRestrictedFeature("Download customization $format")
                }
            }
        }
    }

    /**
     * Restores the pending download intent saved by [onSaveInstanceState].
     */
    fun restoreState(savedInstanceState: Bundle?) {
        // Only extras are restored, on a fresh intent aimed at DownloadProjectService; with no
        // saved bundle or no activity it becomes null.
        pendingIntent =
            savedInstanceState?.getBundle(SCHEDULED_INTENT_EXTRAS)?.let { it ->
                fragment.activity?.intentFor<DownloadProjectService>()?.putExtras(it)
            }
    }

    /**
     * Resumes the pending download once the feature was unlocked for it, otherwise drops it.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only request code 1122 is handled, and only while unlockViaFluerEnabled is on.
            1122 -> {
                if (unlockViaFluerEnabled) {
                    pendingIntent?.let { intent ->
                        if (data?.getStringExtra("UNLOCK_ID_VIA_FLUER") == intent.hashCode().toString())
                            launchDownload(intent)
                        else
                            pendingIntent = null
                    }
                }
            }
        }
    }

    /**
     * Resumes the pending download when the event's count matches its [hashCode], or drops it when sharing was
     * cancelled.
     */
    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdUseCreditOnProject",
            "cmdNotifySharedLove" -> {
                // With nothing pending the comparison is against null and fails, so no download
                // starts.
                if (event.count == pendingIntent?.hashCode())
                    launchDownload(pendingIntent!!)
            }
            "cmdShareLoveCancelled" -> {
                pendingIntent = null
            }
        }
    }

    /**
     * Saves the extras of the pending download intent.
     */
    fun onSaveInstanceState(outState: Bundle) {
        // Stores null when nothing is pending, so restoreState then leaves pendingIntent null.
        outState.putBundle(SCHEDULED_INTENT_EXTRAS, pendingIntent?.extras)
    }
}
