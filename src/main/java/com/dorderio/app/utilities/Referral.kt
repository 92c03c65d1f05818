/*
 * Shows a bottom sheet that offers the user a reward for sharing a referral message. The reward is
 * either AI credits or, when the launch reason starts with "Download", a one-off export. onCreate
 * reads the reason and restores the message and share flags, and onCreateView fills the texts and
 * wires the Regenerate and Share buttons. Regenerate asks the AI endpoint to rewrite the message.
 * Share copies the text to the clipboard and opens a chooser through startActivityForResult. The
 * waitingForActivityResult and openedExternalApp flags link onShareClicked, onStop,
 * onActivityResult and onResume, so a resume after leaving for another app either unlocks the
 * feature and dismisses or confirms the referral with the server.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LabeledIntent
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.CreditRewardActivity
import com.dorderio.app.model.Event
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.directlyParsedTypes
import com.dorderio.app.network.isNetworkFailure
import com.dorderio.app.network.lastRefreshTime
import com.dorderio.app.network.refreshAccess
import com.dorderio.app.network.sendAiRequest
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.app.utilities.test.feedback
import com.dorderio.businesscards.R
import com.dorderio.core.base.dp
import com.dorderio.core.base.formatNumber
import com.dorderio.core.base.formattedString
import com.dorderio.core.base.highlightColor
import com.dorderio.core.base.pluralString
import com.dorderio.core.base.stringOf
import com.dorderio.core.base.toColorHex
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.args
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.bottomSheetBehavior
import com.dorderio.core.util.cancelButton
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.exportLabel
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.okButton
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.parseHtml
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.targetId
import com.dorderio.core.util.toast
import com.dorderio.multiplatform.data.core.util.logThrowable
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

class Referral : DialogScreenFragment() {
    override val name = "Referral"
    override val type = DialogScreenFragment.Type.SHEET
    override val layoutId: Int get() = R.layout.dialog_referral

    /**
     * Required argument "argReason", read with !! so a missing argument throws in onCreate; it is
     * attached to every analytics event logged here.
     */
    private lateinit var reason: String
    /**
     * "export" in unlock mode, otherwise empty; every text choice, the resume path and onDismiss
     * branch on this value.
     */
    private lateinit var unlockFeature: String
    /**
     * Appended after the message both in the preview and in the shared text.
     */
    private lateinit var hashtags: String
    /**
     * Stays null until an AI rewrite succeeds, and null falls back to the default sharing string
     * everywhere; it is kept across recreation under GENERATED_MESSAGE.
     */
    private var generatedMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        reason = args.getString("argReason")!!
        // The match ignores case, so a reason of "download_card" gives "export" and any other
        // reason gives credit mode.
        unlockFeature = if (reason.startsWith("Download", true))
            "export"
        else
            ""

        hashtags = "#${stringOf(R.string.hashtag)} #AIpower ${stringOf(R.string.www_app_com).removePrefix("www.")}"

        generatedMessage = savedInstanceState?.getString(GENERATED_MESSAGE)
        // Both flags default to false without saved state and are restored so that a share still
        // pending when the fragment was recreated is counted on resume.
        waitingForActivityResult = savedInstanceState?.getBoolean(WAITING_FOR_ACTIVITY_RESULT) ?: false
        openedExternalApp = savedInstanceState?.getBoolean(OPENED_EXTERNAL_APP) ?: false

        // Logged only on first creation, so recreation after rotation does not count the offer
        // twice.
        if (savedInstanceState == null) {
            Analytics.logEvent("Referral offered", mapOf("reason" to reason))
        }
    }

    private val messageView: TextView by FragmentLazyView(this, R.id.tvMessage)
    private val regenerateButton: View by FragmentLazyView(this, R.id.bRegenerate)
    private val progressBubble: View by FragmentLazyView(this, R.id.progressBubble)

    @SuppressLint("SetTextI18n")
    override fun onCreateView(savedInstanceState: Bundle?) {
        val behavior = bottomSheetBehavior()
        behavior?.skipCollapsed = true

        // The badge multiplies these values, so 10 credits per referral with 5 referrals a month
        // shows 50.
        val creditsPerUnit = creditsPerReferral
        val unitsPerMonth = getReferralsPerMonth()

        requireView().findViewById<TextView>(R.id.tvUnlockDescription).text = pluralString(
            R.plurals.p_you_will_get_credit_etc_share_up_to_d_referral_links_per_month,
            unitsPerMonth
        )

        requireView().findViewById<TextView>(R.id.tvBadge).text = if (unlockFeature == "export") {
            exportLabel() ?: stringOf(R.string.export)
        } else {
            "${formatNumber(creditsPerUnit * unitsPerMonth)} ${AppInfo.appName()} ${stringOf(R.string.ai_credits)}"
        }

        requireView().findViewById<TextView>(R.id.tvSubtitle).text = if (unlockFeature == "export") {
            stringOf(R.string.download_for_free)
        } else {
            formattedString(R.string.get_d_ai_credits_each, creditsPerUnit)
        }

        // In unlock mode the credit line is hidden and the unlock title is re-anchored below the
        // subtitle.
        if (unlockFeature.isNotEmpty()) {
            val tvMoreCredit = requireView().findViewById<View>(R.id.tvMoreCredit)
            val tvUnlockTitle = requireView().findViewById<View>(R.id.tvUnlockTitle)

            // Take the place of the hidden credit line below the subtitle
            tvUnlockTitle.updateLayoutParams<ConstraintLayout.LayoutParams> {
                // Reuses the hidden line's top margin, falling back to 40 dp when its params carry
                // no margins.
                topMargin = (tvMoreCredit.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: dp(40).toInt()
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                topToBottom = R.id.tvSubtitle
                // -1 is ConstraintLayout's unset value, which clears the old constraints so they
                // do not fight the new top anchor.
                topToTop = -1
                bottomToBottom = -1
                endToStart = -1
            }

            tvMoreCredit.isVisible = false
        } else {
            requireView().findViewById<TextView>(R.id.tvMoreCredit).text = formattedString(R.string.plus_d_credits, creditsPerUnit)
        }

        requireView().findViewById<TextView>(R.id.tvUnlockDescription).text = if (unlockFeature == "export") {
            stringOf(R.string.download_for_free_just_this_once_q_etc)
        } else {
            pluralString(R.plurals.p_you_will_get_credit_etc_share_up_to_d_referral_links_per_month, unitsPerMonth)
        }

        requireView().findViewById<TextView>(R.id.tvOfferTitle).text = if (unlockFeature == "export") {
            stringOf(R.string.download_for_free)
        } else {
            formattedString(R.string.enjoy_all_the_ai_features_and_make_the_most_of_your_s_experience, AppInfo.appName())
        }

        updateMessageView()

        regenerateButton.setOnClickListener(::onRegenerateClicked)

        requireView().findViewById<View>(R.id.bShare).setOnClickListener(::onShareClicked)

        // A balance below 1, or data that is not an Int (counted as 0), hides Regenerate; a failed
        // fetch leaves the button shown.
        lifecycleScope.launch {
            when (val credit = Dorderio.repository.fetchCredit()) {
                is com.dorderio.app.network.model.ApiResult.Success<*, *> -> {
                    if (((credit.data as? Int) ?: 0) < 1)
                        regenerateButton.isVisible = false
                }
                else -> {}
            }
        }
    }

    private fun onRegenerateClicked(ignored: View) {
        // The progress bubble doubles as the busy flag, so a tap while a rewrite is running is
        // ignored.
        if (progressBubble.isVisible)
            return

        progressBubble.isVisible = true

        lifecycleScope.launch {
            regenerateMessage()
        }
    }

    private suspend fun regenerateMessage() {
        val appName = AppInfo.appName()
        // The previous rewrite is fed back only if it still contains the app name; otherwise the
        // default sharing text is rewritten again.
        val message = generatedMessage?.takeIf { it.contains(AppInfo.appName()) } ?: stringOf(R.string.fluer_sharing_text)
        val aiPrompt = "Rewrite the following promotional referral message for the $appName AI powered app without translating it to English and without wrapping it in new text. Be creative about it, add more relevant marketing text, improve existing text to make it optimal for converting people to install the app. Shorten the result to 250 characters, deleting any sections that are least important. \n$message"

        val aiResponse = Dorderio.repository.sendAiRequest(aiPrompt)

        if (aiResponse.isSucceeded()) {
            generatedMessage = aiResponse.getResponseText()
            updateMessageView()
        } else if (aiResponse.getStatusCode().isNetworkFailure()) {
            toast(R.string.please_check_your_connection)
        } else when (aiResponse.getStatusCode()) {
            // 402 and 403 are both treated as lacking credits, so Regenerate is hidden for the
            // rest of this sheet.
            402, 403 -> {
                regenerateButton.isVisible = false
                toast(R.string.you_dont_have_enough_credits)
            }
            else -> {
                showGenericError()
            }
        }

        // Reached after each handled outcome, which clears the busy state so the next tap is
        // accepted.
        progressBubble.isVisible = false
    }

    /**
     * True from a Share tap until the chooser returns or the share is aborted; while it is set,
     * further Share taps are ignored.
     */
    private var waitingForActivityResult = false
    /**
     * Set in onStop while a share is pending, then consumed in onResume to count the share.
     */
    private var openedExternalApp = false

    private fun onShareClicked(ignored: View) {
        if (waitingForActivityResult)
            return

        waitingForActivityResult = true

        val message = generatedMessage ?: stringOf(R.string.fluer_sharing_text)

        lifecycleScope.launch {
            shareMessage("$message $hashtags")
        }
    }

    private suspend fun shareMessage(textToShare: String) {
        // Any result other than true, including null, aborts the share and clears the waiting flag
        // so Share can be tapped again.
        val userId = Dorderio.configRepository().withConfig()

        if (userId != true) {
            waitingForActivityResult = false
            return
        }

        // The text goes to the clipboard before the chooser opens, whichever target is picked
        // later.
        activity?.copyToClipboard(textToShare, R.string.text_copied_to_clipboard, R.string.error)

        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, stringOf(R.string.your_invitation_to_join_dorderio).replace("Brandmaker", AppInfo.appName()))
            .putExtra(Intent.EXTRA_TEXT, textToShare)

        // Missing config or a missing array gives an empty list, so nothing is excluded.
        val blacklistedPackageNames = Dorderio.config?.optJSONArray("blacklist_app_sharing_package_names")?.toStringList().orEmpty()

        // The query runs off the main thread; a detached fragment (null activity) yields a null
        // chooser.
        val chooser = withContext(backgroundDispatcher) {
            activity?.packageManager?.queryIntentActivities(intent, 0)?.asSequence()?.let { resolveInfo ->
                if (Build.VERSION.SDK_INT < 24) {
                    val labeledIntents = resolveInfo.filter {
                        // Matching is by substring, so a blacklist entry "mail" drops every
                        // package whose name contains "mail".
                        blacklistedPackageNames.none { name -> it.activityInfo.packageName.contains(name) }
                    }.map {
                        buildLabeledIntentFor(intent, it)
                    }.toList().toTypedArray()

                    // With 3 allowed targets, [0] becomes the chooser's main intent and [1..2] its
                    // initial intents. With one target it is launched directly, and with none the
                    // plain send intent is used.
                    if (labeledIntents.size > 1) {
                        Intent.createChooser(labeledIntents[0], stringOf(R.string.complete_action_using)).apply {
                            putExtra(Intent.EXTRA_INITIAL_INTENTS, labeledIntents.copyOfRange(1, labeledIntents.size))
                        }
                    } else {
                        labeledIntents.firstOrNull() ?: intent
                    }
                } else {
                    // From API 24 the system chooser is used with the blacklisted components
                    // passed as exclusions.
                    val excludedIntentComponents = resolveInfo.filter {
                        blacklistedPackageNames.any { name -> it.activityInfo.packageName.contains(name) }
                    }.map { it.componentName }.toList().toTypedArray()

                    Intent.createChooser(intent, stringOf(R.string.complete_action_using)).apply {
                        putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedIntentComponents)
                    }
                }
            }
        }

        if (chooser == null) {
            waitingForActivityResult = false
            return
        }

        // Request code 9000 is the one onActivityResult checks to clear the waiting flag.
        startActivityForResult(chooser, 9000)
    }

    @SuppressLint("SetTextI18n")
    private fun updateMessageView() {
        // Wraps the hashtags in an HTML font tag with the highlight colour and renders the whole
        // string as HTML.
        messageView.text = "${(generatedMessage ?: stringOf(R.string.fluer_sharing_text))} <font color='${highlightColor(this).toColorHex()}'>$hashtags</font>".parseHtml()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the waiting flag is cleared here; openedExternalApp may already have been set by
        // onStop and is handled in onResume.
        if (requestCode == 9000)
            waitingForActivityResult = false
    }

    override fun onResume() {
        super.onResume()

        if (openedExternalApp) {
            lifecycleScope.launch {
                // Waits half a second and then rechecks both the flag and isResumed. The flag is
                // cleared before anything else, so each share is counted at most once.
                delay(500)

                if (openedExternalApp && isResumed) {
                    openedExternalApp = false
                    Analytics.logEvent("Referral sent", mapOf("reason" to reason))

                    // Unlock mode records the flag, notifies the target and closes the sheet,
                    // while credit mode asks the server to confirm the referral.
                    if (unlockFeature.isNotEmpty()) {
                        setUserFlag("sharing_unlock", true)
                        // Set before dismiss() so onDismiss does not also send the cancelled
                        // event.
                        shareCompleted = true
                        unlockFeature.takeIf { it.isNotEmpty() }?.let {
                            Event("cmdNotifySharedLove", targetId.toInt()).send()
                        }
                        dismiss()
                    } else {
                        confirmReferral()
                    }
                }
            }
        }
    }

    /**
     * Read by onDismiss to tell a completed unlock share from a plain close.
     */
    private var shareCompleted = false

    /**
     * POSTs the share confirmation. On success it opens the credit reward screen; on failure it
     * decides between a limit alert, one access refresh with a retry, or a retry or support
     * dialog.
     */
    private suspend fun confirmReferral() {
        val baseUrl = ServerUrls.baseUrl()
        // True for the configured secondary and tertiary hosts, a fixed static host, or internal
        // users; the flag is passed straight into sendRequest.
        val isStaticHost = baseUrl == "https://static.brandmaker.example/assets/" || baseUrl == ServerUrls.secondaryUrl() ||
            baseUrl == ServerUrls.tertiaryUrl() || isInternalUser()
        val response = Dorderio.repository.api.sendRequest(
            JSONObject::class,
            if (directlyParsedTypes().contains(JSONObject::class)) null else object : TypeToken<JSONObject>() {},
            "business/user-referral/share",
            null,
            baseUrl,
            isStaticHost,
            MethodType.POST,
            true,
            true,
            false,
            false,
            null,
            null,
            null
        )

        if (response.success) {
            Analytics.logEvent("Referral confirmed", mapOf("reason" to reason))

            val creditsPerUnit = creditsPerReferral

            activity?.intentFor<CreditRewardActivity>("item" to creditsPerUnit)?.let(::startActivity)
        } else {
            // 429 counts as the monthly limit, and so does a 403 whose "message" contains " limit"
            // in any case.
            var rateLimited = response.status == 429

            if (!rateLimited && response.status == 403) {
                // A result that cannot be read is logged and treated as not a limit, while
                // CancellationException is rethrown so coroutine cancellation still propagates.
                val limitReached = try {
                    (response.result as JSONObject?)?.optStringOrNull("message")?.contains(" limit", true)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    6.logThrowable(t)
                    null
                }

                if (limitReached == true)
                    rateLimited = true
            }

            // Refresh access and try once more unless the last refresh was less than 45 seconds ago
            if (!rateLimited && response.status == 403 && (System.currentTimeMillis() - lastRefreshTime()) / 1000 >= 45) {
                val refreshed = activity?.let {
                    // Counts as refreshed only when the pair's second value is true; a null
                    // activity or null result gives false.
                    refreshAccess(it, "business/user-referral/share")?.second == true
                } ?: false

                if (refreshed) {
                    confirmReferral()
                    return
                }
            }

            if (rateLimited) {
                alertCompat(R.string.thanks_for_sharing_youve_hit_your_monthly_limit_etc) {
                    okButton {}
                }.showAlert()
            } else {
                // Any dismissal reruns confirmReferral, including the Retry button whose handler
                // is empty and a back press, unless the Cancel or Contact handler cleared this
                // first.
                var retryOnDismiss = true

                // A retryable failure asks the user to check the connection and offers Cancel;
                // otherwise it points to support and offers Contact.
                val message = if (response.retryable)
                    stringOf(R.string.please_check_your_internet_connection_and_try_again)
                else
                    formattedString(R.string.please_try_again_later_or_contact_support_at_s, stringOf(R.string.support_at_app_com))

                val dialog = alertCompat(message) {
                    positiveButton(R.string.retry) {}
                    if (response.retryable) {
                        cancelButton { retryOnDismiss = false }
                    } else {
                        negativeButton(formattedString(R.string.contact_s, SupportContact.supportEmail)) {
                            retryOnDismiss = false
                            // The support request is tagged with the status, e.g. "referral_500".
                            activity?.contactSupport { json ->
                                json.put("reason", "referral_${response.status}")
                            }
                        }
                    }
                }.showAlert(feedback.button.contact.key)

                // If showAlert returns null, no dismiss listener is attached and no retry follows.
                dialog?.setOnDismissListener {
                    if (retryOnDismiss) {
                        lifecycleScope.launch {
                            confirmReferral()
                        }
                    }
                }
            }
        }
    }

    /**
     * In unlock mode, closing the sheet without a completed share sends the cancelled event;
     * credit mode sends nothing.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (shareCompleted.not()) {
            unlockFeature.takeIf { it.isNotEmpty() }?.let {
                Event("cmdShareLoveCancelled", targetId.toInt()).send()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(WAITING_FOR_ACTIVITY_RESULT, waitingForActivityResult)
        outState.putBoolean(OPENED_EXTERNAL_APP, openedExternalApp)
        generatedMessage?.let { outState.putString(GENERATED_MESSAGE, it) }
    }

    /**
     * A share still pending when the fragment stops is taken to mean the user left for the target
     * app; the flag is set before super.onStop runs.
     */
    override fun onStop() {
        if (waitingForActivityResult)
            openedExternalApp = true

        super.onStop()
    }

    companion object {
        const val WAITING_FOR_ACTIVITY_RESULT = "WAITING_FOR_ACTIVITY_RESULT"
        const val OPENED_EXTERNAL_APP = "OPENED_EXTERNAL_APP"
        const val GENERATED_MESSAGE = "GENERATED_MESSAGE"

        /**
         * Builds the component from the resolved activity, for use in the exclusion list.
         */
        private val ResolveInfo.componentName get() = ComponentName(activityInfo.packageName, activityInfo.name)

        /**
         * Copies the send intent and pins it to one package and activity. The label comes from
         * labelRes when it is non-zero, otherwise from nonLocalizedLabel.
         */
        private fun buildLabeledIntentFor(intent: Intent, it: ResolveInfo): LabeledIntent {
            val packageName = it.activityInfo.packageName
            val targetIntent = Intent(intent)
            targetIntent.setPackage(packageName)
            targetIntent.component = ComponentName(packageName, it.activityInfo.name)

            return if (it.labelRes != 0) {
                LabeledIntent(targetIntent, packageName, it.labelRes, it.iconResource)
            } else {
                LabeledIntent(targetIntent, packageName, it.nonLocalizedLabel, it.icon)
            }
        }
    }
}

/** Records [flag] among the user's flags (the seen pages the unlock offers read), or removes it. */
fun setUserFlag(flag: String, set: Boolean) {
    // Builds a new collection with the flag added or removed and reassigns it, instead of changing
    // seenPages in place.
    seenPages = if (set) seenPages + flag else seenPages - flag
}
