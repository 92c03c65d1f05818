/*
 * Shows a sheet dialog offering to share on Facebook or Twitter, invite friends, or upgrade,
 * driven by a reason string passed as an argument. The reason picks the title and which app's link
 * and text are shared, and it is passed on to the upgrade and referral screens. A Facebook share
 * is recorded from its activity result. Twitter and invites store a pending key instead, and
 * onStart records that key when the fragment starts again. Recording sets a user flag, logs
 * analytics and dismisses with a shared-love bus event; dismissing without a share posts a
 * cancellation event instead.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.core.os.bundleOf
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BusEvent
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.test.shareYourLove
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.idExtra
import com.dorderio.core.util.openUrl
import com.dorderio.core.util.textIntent
import com.dorderio.core.util.viewContext
import kotlinx.coroutines.launch
import java.net.URLEncoder

class ShareYourLove : DialogScreenFragment() {

    override val name = "Share your Love"
    override val type = Type.SHEET

    private lateinit var reason: String
    private var shared = false
    /**
     * The check ignores case, so a reason such as "Download imported file" selects PDF_EDITOR, and
     * any other reason selects THIS.
     */
    internal val app: App by lazy { if (reason.contains("download imported", true)) App.PDF_EDITOR else App.THIS }
    internal var pendingPrefsKey: String? = null
    internal val facebookButton by FragmentLazyView<TextView>(this, R.id.bFacebookShare)
    internal val twitterButton by FragmentLazyView<TextView>(this, R.id.bTwitterShare)
    internal val inviteButton by FragmentLazyView<View>(this, R.id.bInviteMisc)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The reason argument is required; if it is missing, the !! throws during creation.
        reason = ensureArguments().getString("argReason")!!

        // Logs only on a fresh creation, not when the fragment is restored with saved state.
        if (savedInstanceState == null)
            Analytics.logEvent("Share love to $reason")
    }

    override val layoutId: Int get() = R.layout.dialog_share_your_love

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        shareYourLove.button.shareOnFacebook.set(facebookButton)
        shareYourLove.button.postOnTwitter.set(twitterButton)
        shareYourLove.button.inviteFriendViaOtherApp.set(inviteButton)

        twitterButton.text = getStringWithArgs(R.string.share_us_on_s, App.TWITTER.displayName())

        facebookButton.setOnClickListener {
            shareOnFacebook()
        }
        twitterButton.setOnClickListener {
            shareOnTwitter()
        }
        inviteButton.setOnClickListener {
            inviteFriends()
        }

        requireView().findViewById<TextView>(R.id.bUpgrade).run {
            applyUpgradeTitle()
            setOnClickListener { activity?.showUpgradeScreen(reason) }
        }
    }

    override fun setupDialog(db: AlertDialog.Builder) {
        // The empty listener only creates the button; onDialogCreated replaces its click handler
        // so that tapping Upgrade opens the upgrade screen without the dialog's automatic dismiss.
        db.setPositiveButton(R.string.upgrade) { _, _ -> }

        db.setNegativeButton(android.R.string.cancel) { _, _ -> }
    }

    override fun onDialogCreated(d: AlertDialog) {
        shareYourLove.button.upgrade.set(d.getButton(AlertDialog.BUTTON_POSITIVE))
        popup.button.cancel.set(d.getButton(AlertDialog.BUTTON_NEGATIVE))
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { activity.showUpgradeScreen(reason) }
    }

    /**
     * "download" is tested before "share", so a reason containing both, such as "share download",
     * gets the unlimited-downloads title.
     */
    override val titleResId: Int get() = when {
        reason.contains("download", true) -> R.string.unlimited_downloads
        reason.contains("share", true) -> R.string.share_freely
        else -> R.string.want_more_images_q
    }

    fun View.passThrough(prefsKey: String): View = this

    /**
     * Setting shared first stops onDismiss from also posting the cancellation event.
     */
    private fun markSharedAndDismiss() {
        shared = true

        // The id from idExtra lets listeners tell which request this result belongs to.
        BusEvent("cmdNotifySharedLove", idExtra().toInt()).postDelayed()

        dismiss()
    }

    fun onEventMainThread(event: BusEvent) {
        // An unlock from elsewhere closes the sheet as if shared, which also suppresses the
        // cancellation event.
        if (event.command == "cmdNotifyProUnlocked")
            markSharedAndDismiss()
    }

    private fun inviteFriends() {
        (activity as? ToolbarActivity)?.showDialogScreen(DialogScreen.REFERRAL.create().apply {
            arguments = bundleOf("argReason" to reason)
        })

        // This key is recorded by onStart when the fragment next starts.
        pendingPrefsKey = "prefsKeyMiscInvited"
    }

    private fun shareOnFacebook() {
        // Break tags become newlines before the HTML is rendered to plain text.
        val args = arrayOf("argUrlString" to app.shareLink(reason, "Facebook"), "text" to app.shareText(reason, "Facebook").replace("<br ?/?>".toRegex(), "\n").fromHtml()!!.toString())
        val intent = activity?.let { createIntent(it, FacebookShareActivity::class.java, *args) }
        // Request code 9000 is matched in onActivityResult, and only RESULT_OK counts as a share.
        intent?.let { startActivityForResult(it, 9000) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9000 && resultCode == Activity.RESULT_OK)
            recordShare("prefsKeyFacebookShared")
    }

    private fun shareOnTwitter() {
        val pdfEditor = app.packageName == App.PDF_EDITOR.packageName
        val hashtag = getStringRes(R.string.hashtag)
        val commonHashtag = if (pdfEditor) "pdfeditor" else "aipower"
        val text = getStringRes(if (pdfEditor) R.string.stuck_with_pdfs_that_you_cannot_edit_q else R.string.businesses_of_all_sizess_use_dorderio_to_create_stunning_designs)
        val shareLink = app.sharingLinks(reason, "Twitter")

        lifecycleScope.launch {
            // When both apps are installed, Twitter Lite is preferred.
            val twitterLiteIsInstalled = App.TWITTER_LITE.isInstalled(this@ShareYourLove)

            if (twitterLiteIsInstalled || App.TWITTER.isInstalled(this@ShareYourLove)) {
                startActivity(textIntent("$text #$hashtag #$commonHashtag $shareLink").apply {
                    `package` = (if (twitterLiteIsInstalled) App.TWITTER_LITE else App.TWITTER).packageName
                })
            } else {
                // With neither app installed, this falls back to the web post intent; the text and
                // link are URL-encoded, the hashtags are not.
                activity?.openUrl(
                        "https://www.x.com/intent/post?via=$hashtag&" +
                                "hashtags=$hashtag,$commonHashtag&" +
                                "text=${URLEncoder.encode(text, "utf-8")}&" +
                                "url=${URLEncoder.encode(shareLink, "utf-8")}")
            }

            // Set only after the share has launched, so the share is recorded when the user
            // returns and onStart runs.
            pendingPrefsKey = "prefsKeyTwitterShared"
        }
    }

    @CallSuper
    override fun onStart() {
        super.onStart()

        // Records a share that was launched before the fragment stopped.
        pendingPrefsKey?.let { recordShare(it) }
    }

    private fun recordShare(prefsKey: String) {
        setUserFlag("sharing_unlock", true)
        // Clearing the key first stops a later onStart from recording the same share twice.
        pendingPrefsKey = null

        // Maps the key to an analytics label; a key not listed is logged as "unknown".
        val via = when (prefsKey) {
            "prefsKeyFacebookLiked" -> "facebook_like"
            "prefsKeyFacebookShared" -> "facebook_share"
            "prefsKeyInstagramLiked" -> "instagram_like"
            "prefsKeyInstagramShared" -> "instagram_share"
            "prefsKeyMiscInvited" -> "external_invite"
            "prefsKeyTwitterFollowing" -> "twitter_follow"
            "prefsKeyTwitterShared" -> "twitter_share"
            else -> "unknown"
        }
        Analytics.logEvent("Share the love", mapOf("via" to via))
        markSharedAndDismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The shared flag is set by markSharedAndDismiss before it calls dismiss, so only
        // dismissals without a recorded share post the cancellation.
        if (!shared)
            BusEvent("cmdShareLoveCancelled", idExtra().toInt()).postDelayed()
    }
}
