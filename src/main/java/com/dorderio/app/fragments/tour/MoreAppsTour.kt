/*
 * A tour page that shows either a generic panel for the main app or one promoted app read from the
 * "item" argument. onCreate parses that JSON into ad with Gson and falls back to an empty OurAd,
 * so ad must be set before layoutRes or onViewCreated2 read it. Both of those branch on adId,
 * falling back to packageName, to pick the generic or the ad layout and its bindings. Click
 * handlers log analytics, then post bus commands, open dialogs, links or apps, or launch a store
 * or view intent.
 */
package com.dorderio.app.fragments.tour

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.OurAd
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.cookieAppName
import com.dorderio.app.utilities.isBusinessUser
import com.dorderio.app.utilities.isProPlanUser
import com.dorderio.app.utilities.isProPlusUser
import com.dorderio.app.utilities.openApp
import com.dorderio.app.utilities.openLink
import com.dorderio.app.utilities.openPackage
import com.dorderio.app.utilities.showHtml
import com.dorderio.app.utilities.showSupportError
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.TourFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.error
import com.dorderio.core.util.formatPlanInfo
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.loadWithCallback
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.parseHtml
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.picassoLoad
import com.dorderio.core.util.screenUrl
import com.dorderio.core.util.serializeJson
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.verifyIntent
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException

class MoreAppsTour : TourFragment() {
    override val screen: Screen = Screen.TOUR_MORE_APPS
    override val name: String = "More Apps"

    /**
     * Gson needs this subclass to capture OurAd as a reflective Type for fromJson.
     */
    internal class AdTypeToken : TypeToken<OurAd>()

    /**
     * Assigned once in onCreate; reading it earlier throws because it is lateinit.
     */
    lateinit var ad: OurAd

    val shareFrame: View by FragmentLazyView<View>(this, R.id.flShare)
    private val shareButton: View by FragmentLazyView<View>(this, R.id.bShare)
    /**
     * Typed nullable, like appLogo, and every use goes through a safe call.
     */
    val downloadButton: TextView? by FragmentLazyView<TextView?>(this, R.id.bDownload, true)

    private val title: TextView by FragmentLazyView<TextView>(this, R.id.tvTitle)
    private val description: TextView by FragmentLazyView<TextView>(this, R.id.tvDescription)
    val caption: TextView by FragmentLazyView<TextView>(this, R.id.tvCaption)
    private val appName: TextView by FragmentLazyView<TextView>(this, R.id.tvAppName)
    private val appLogo: ImageView? by FragmentLazyView<ImageView?>(this, R.id.ivAppLogo, true)
    private val image: ImageView by FragmentLazyView<ImageView>(this, R.id.ivImage)
    private val icon: ImageView by FragmentLazyView<ImageView>(this, R.id.ivIcon)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Parse the ad from the arguments, retrying without duplicate keys if needed
        ad = arguments?.let { args ->
            val typeToken = AdTypeToken()
            // With no arguments or no "item" string the let chain yields null, and ad becomes a
            // default OurAd(), which selects the generic layout.
            args.getString("item")?.let { json ->
                val type = typeToken.type
                val result: Result<OurAd?> = try {
                    Result.success(gson.fromJson<OurAd>(json, type))
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Result.failure(t)
                }
                val failure = result.exceptionOrNull()
                when {
                    failure == null -> result.getOrNull()
                    // Only a syntax error whose message mentions "duplicate key" gets a second
                    // attempt; every other failure is reported and gives null.
                    failure is JsonSyntaxException && failure.message?.contains("duplicate key") == true -> {
                        ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", failure)
                        val retry: Result<OurAd?> = try {
                            // The retry parses into an untyped value with ObjectTypeToken,
                            // serializes it back and parses that into OurAd. Keys read into a map
                            // keep one value each, so the typed parse never sees a repeat.
                            Result.success(gson.fromJson(json, ObjectTypeToken())?.let { gson.fromJson<OurAd>(serializeJson(it), type) })
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            Result.failure(t)
                        }
                        val retryFailure = retry.exceptionOrNull()
                        if (retryFailure == null) retry.getOrNull()
                        else {
                            // Both failure paths report through error and return null, so the
                            // Elvis at the end still leaves ad as a default OurAd().
                            error(Exception("Extra $type cannot be deserialized from $json", retryFailure))
                            null
                        }
                    }
                    else -> {
                        error(Exception("Extra $type cannot be deserialized from $json", failure))
                        null
                    }
                }
            }
        } ?: OurAd()
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        // The same adId-or-packageName expression drives layoutRes and the analytics ids, so the
        // bound views always match the inflated layout.
        val adId = ad.adId ?: ad.packageName

        if (adId == null) {
            shareButton.setOnClickListener { onAdDorderioClick(it) }
            downloadButton?.setOnClickListener { onInsideAppMenuClick(it) }
        } else {
            val app = ad.app

            title.text = ad.localizedTitle
            description.text = ad.localizedDescription

            // Appends one line to the description. Pro Plus wins over Pro plan, and users with
            // neither keep the text unchanged. Formatting "" into the template leaves a doubled
            // space, which replace collapses.
            fun suffixIncludedInProBasedOnPlan() {
                if (isProPlusUser)
                    description.run { text = "$text\n" + getStringWithArgs(R.string.included_with_your_s_pro_plus_subscription, "").replace("  ", " ") }
                else if (isProPlanUser)
                    description.run { text = "$text\n" + formatPlanInfo(getStringRes(R.string.included_in_plan)) }
            }

            // AI apps get the suffix only when the push pricing data sets ai_in_pro_plus and the
            // user is Pro Plus, so Pro plan users see nothing here.
            if (app == App.COMMUNICATOR_AI || app == App.IMAGE_AI) {
                if (Dorderio.pushData?.optJSONObject("pricing")?.optBoolean("ai_in_pro_plus") == true && isProPlusUser)
                    suffixIncludedInProBasedOnPlan()
            } else if (app != null && app.isAvailable() && app != App.WE_BRAND || ad.adId == "ai_write" || ad.adId == "ai_image" || ad.adId == "ai_logo")
                suffixIncludedInProBasedOnPlan()

            appName.text = ad.localizedName
            caption.text = ad.localizedSubtitle

            val cta = ad.localizedCta
            // Without a CTA the button keeps its layout text unless the coroutine finds the app
            // installed and switches it to the "open" string.
            if (cta != null)
                downloadButton?.text = cta
            else lifecycleScope.launchInScope {
                if (app != null && app.isInstalledFor(this@MoreAppsTour))
                    downloadButton?.setText(R.string.open)
            }

            picassoLoad(ad.header)
                .fit()
                .centerCrop()
                .into(image)
            // The same logo is loaded a second time into appLogo only after it has loaded into
            // icon, and only if the layout has that view.
            picassoLoad(ad.logo)
                .fit()
                .centerInside()
                .loadWithCallback(icon, this) {
                    if (it) loadAdImage()
                }

            if (app == null && ad.packageName == null) {
                // INVISIBLE keeps the frame's space in the layout, while View.GONE would let the
                // other views shift.
                shareFrame.visibility = View.INVISIBLE
            } else {
                shareButton.setOnClickListener { onAppClick(app, it) }
            }

            downloadButton?.setOnClickListener { onAdClick(app, it) }
        }
    }

    override val fallbackLayoutRes: Int
        get() = R.layout.fragment_fallback

    /**
     * This must agree with the branch in onViewCreated2, which looks up views that exist only in
     * the chosen layout.
     */
    override val layoutRes: Int
        get() = if ((ad.adId ?: ad.packageName) == null) R.layout.fragment_tour_more_apps else R.layout.fragment_tour_more_apps_ad

    override fun onUserVisibilityChanged(visibleToUser: Boolean) {
        // Logged on each change to visible, so the same ad is counted again every time it returns
        // to view.
        if (visibleToUser)
            (ad.adId ?: ad.packageName)?.let { Analytics.logEvent("App ad view", mapOf("id" to it)) }
    }

    fun loadAdImage() {
        appLogo?.let {
            picassoLoad(ad.logo)
                .into(it)
        }
    }

    private fun onAppClick(app: App?, v: View) {
        // Only wired from the ad branch, where adId or packageName is non-null.
        Analytics.logShare(ad.adId ?: ad.packageName!!, "more_apps")

        var failure: Throwable? = null
        try {
            // Non-Dorderio packages and AI apps, except FLUER, are shown as an HTML summary with
            // store links. Other Dorderio apps are opened directly. The description needs
            // localizedTitle and localizedDescription to be non-null.
            if (app != App.FLUER && (app == null || !app.packageName.contains(".dorderio") || app.packageName.endsWith("ai"))) {
                activity?.run {
                    showHtml(
                        ad.localizedTitle!!,
                        (ad.localizedDescription!! + "<br/><br/>" +
                                (ad.flavorUrl?.substringBefore('?') ?: ("Android: https://play.google.com/store/apps/details?id=${ad.packageName}" +
                                        (ad.appleId?.let { "<br/>iOS: https://itunes.apple.com/au/app/id$it" } ?: ""))))
                            .parseHtml()!!
                    )
                }
            } else
                activity?.openApp("ad_${ad.adId ?: ad.packageName}", app)
        } catch (t: Throwable) {
            // The failure is recorded before the cancellation check. A rethrown cancellation
            // leaves the method, so it never reaches the support error.
            failure = t
            if (t is CancellationException) throw t
            logThrowable(6, t)
        }

        // Shown once, after the catch, for any non-cancellation error from either branch.
        if (failure != null) activity?.showSupportError(throwable = failure)
    }

    private fun onAdClick(app: App?, v: View) {
        // link is read before any branch, even though only the final branch opens it; elsewhere it
        // only feeds the logged url.
        val url = ad.link!!
        Analytics.logEvent("App ad click", mapOf("id" to (ad.adId ?: ad.packageName!!), "url" to when {
            // The logged url mirrors the branch taken below: business onboarding or the lead-setup
            // screen for WE_BRAND, otherwise the ad link.
            app == App.WE_BRAND && isBusinessUser ->
                "business_onboarding"
            app == App.WE_BRAND ->
                screenUrl(DialogScreen.SETUP_LEAD)
            else ->
                url
        }))

        // Branch order matters: the three AI ad ids post bus commands whatever the app is,
        // WE_BRAND is checked next, and only then does the installed-app check run in a coroutine.
        when {
            ad.adId == "ai_write" ->
                BusEvent("cmdTryAiWrite", "more apps").post()

            ad.adId == "ai_image" ->
                BusEvent("cmdTryAiImage", "more apps").post()

            ad.adId == "ai_logo" ->
                BusEvent("cmdTryAiLogo", "more apps").post()

            app == App.WE_BRAND && isBusinessUser ->
                activity?.openLink(App.DORDERIO, screenUrl(RedirectTarget.UPGRADE) + "?reason=${ad.adId}_large_ad_$cookieAppName&flow=business", referrer = "${ad.adId} large ad")
            app == App.WE_BRAND ->
                toolbarActivity?.showDialogScreen(DialogScreen.SETUP_LEAD)
            else -> lifecycleScope.launchInScope {
                if (app != null && app.isInstalledFor(this@MoreAppsTour))
                    activity?.openLink(app)
                else startActivity(Intent(Intent.ACTION_VIEW, url.parseUri()).apply { verifyIntent() })
            }
        }
    }

    private fun onInsideAppMenuClick(vButton: View) {
        // Used only by the generic layout, whose download button opens the main app's package.
        activity?.openPackage(App.DORDERIO.packageName, "inside app menu")
    }

    private fun onAdDorderioClick(v: View) {
        activity?.openApp("ad", App.DORDERIO)
    }

    /**
     * An untyped token used only by the duplicate-key retry in onCreate.
     */
    internal class ObjectTypeToken : TypeToken<Any>()
}
