/*
 * Shows a scrollable list of networks taken from the App enum and, on a tap, builds a dialog that
 * lets the user authorize that network for scheduling or reminders. Taps from users without pro
 * access stop at an upgrade or company alert before any dialog is built. The login button hands
 * off to startAuth from SocialNetworkAuthenticator. Results return through onActivityResult,
 * either directly or re-sent as a bus event, and are fed to callbackManager. New or updated
 * targets then arrive in notifyTargetsChanged, which broadcasts them, shows toasts and closes the
 * dialog, which the dialog field keeps reachable between these calls.
 */
package com.dorderio.app.widget

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SocialNetworkAuthenticator
import com.dorderio.app.utilities.createCallbackManager
import com.dorderio.app.utilities.handleActivityResult
import com.dorderio.app.utilities.isCompanyLinked
import com.dorderio.app.utilities.isProAccessible
import com.dorderio.app.utilities.showCompanyFeatureAlert
import com.dorderio.app.utilities.showUpgradeAlert
import com.dorderio.app.utilities.socialTargets
import com.dorderio.app.utilities.startAuth
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.app.utilities.test.socialAccounts
import com.dorderio.app.utilities.unregisterLoginCallback
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.resolveColorOfFragment
import com.dorderio.core.base.resolveColorOfView
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.alertCompatCustom
import com.dorderio.core.util.dismissDialog
import com.dorderio.core.util.inflateLayout
import com.dorderio.core.util.setBackgroundRes
import com.dorderio.core.util.setBackgroundTint
import com.dorderio.core.util.setCancelButton
import com.dorderio.core.util.setImageRes
import com.dorderio.core.util.setTextResource
import com.dorderio.core.util.setTopPadding
import com.dorderio.core.util.setVisibilityOf
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showToastFromFragment
import com.facebook.CallbackManager
import com.google.android.material.button.MaterialButton

/**
 * Lists the social networks the user can connect for scheduled posts or reminders, and shows a dialog
 * to authorize the picked one.
 */
class NetworkPicker : RecyclerScreenFragment<App>(), SocialNetworkAuthenticator {

    /** Dialog shown for the network that was picked, if any. */
    var dialog: Dialog? = null

    /**
     * Created with the fragment; it is fed every activity result in onActivityResult and has its
     * login callback unregistered in onDestroy.
     */
    override val callbackManager: CallbackManager = createCallbackManager()

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Adds 8dp of top padding above the first row of the list.
        recyclerView.setTopPadding(dpToPixelsInt(8))
    }

    /**
     * The scheduler's networks (App also holds the maker's apps and others); networks that can't be
     * scheduled to are hidden once a target on them has been added.
     */
    override fun getAvailableApps(): List<App> =
            App.values()
                    .asSequence()
                    .filter { it.canSchedule && it.isAvailable && ((it.isSchedulable || it.hasProfilePosts) || socialTargets.none { socialTarget -> socialTarget.network == it }) }
                    .toList()

    /**
     * Re-runs the filter on each call, so the list reflects socialTargets as they stand at that
     * moment.
     */
    override fun getItemsOrNull(): List<App> = getAvailableApps()

    override fun onItemClick(v: View, position: Int) {
        val app = items[position]

        // Users without pro access stop here with no dialog built; company-linked accounts get the
        // company feature alert, others the upgrade alert.
        if (!isProAccessible()) {
            if (isCompanyLinked)
                activity?.showCompanyFeatureAlert("Schedule post")
            else
                activity?.showUpgradeAlert("Schedule post")

            return
        }

        val view = inflateLayout(R.layout.dialog_add_network)

        val bLogin = view.findViewById<MaterialButton>(R.id.bLogin)
        val cbFollow = view.findViewById<CompoundButton>(R.id.cbFollow)
        val progressMain = view.findViewById<View>(R.id.progressMain)

        // The new dialog's login button and follow checkbox are passed to the socialAccounts
        // holders each time a dialog is built.
        socialAccounts.button.signIn.set(bLogin)
        socialAccounts.checkBox.follow.set(cbFollow)

        bLogin.setBackgroundTint(v.resolveColorOfView(app.colorRes))

        // Networks that neither schedule nor have profile posts get the reminders label. Others
        // reuse the sign-in string with "Google" swapped for the network name; if the string has
        // no "Google", it is left as is.
        if (!app.isSchedulable && !app.hasProfilePosts)
            bLogin.setText(R.string.add_reminders)
        else
            bLogin.text = getStringRes(R.string.common_signin_button_text_long).replace("Google", app.displayName)

        cbFollow.text = getStringWithArgs(R.string.follow_s1_on_s2, "Graphix", app.displayName)

        // The hidden checkbox is still read by the login click handler, so its state from the
        // layout is what gets passed to startAuth.
        if (!app.canFollow)
            cbFollow.visibility = View.GONE

        view.findViewById<TextView>(R.id.tvMessage)!!.text =
                if (app.isSchedulable || app.hasProfilePosts)
                    getStringWithArgs(R.string.to_schedule_a_post_on_s1_you_must_first_authorize_s2_to_access_your_account, app.displayName, "Graphix")
                else
                    getStringWithArgs(R.string.schedule_notifications_reminding_you_to_send_your_prepared_post_to_s1_etc, app.displayName)

        // && binds tighter than ||, so this means (not schedulable and has profile posts) or
        // LinkedIn. Inside, the profile-posts text wins when both hold; for a schedulable LinkedIn
        // only the LinkedIn text is set.
        if (!app.isSchedulable && app.hasProfilePosts || app == App.LINKEDIN) {
            val tvWarning: TextView = view.findViewById(R.id.tvProfilePostsNotAllowed)

            tvWarning.apply {
                if (!app.isSchedulable && app.hasProfilePosts)
                    text = getStringWithArgs(R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile, app.displayName)
                else if (app == App.LINKEDIN)
                    setText(R.string.since_march_2019_linkedin_does_not_allow_third_parties_etc)

                visibility = View.VISIBLE
            }
        }

        // Clearing the tint lets the Facebook inverse drawable keep its own colors; other networks
        // keep the button's icon tint.
        if (app == App.FACEBOOK) {
            bLogin.setIconTint(null)
            bLogin.setIconResource(R.drawable.source_facebook_inverse)
        } else {
            bLogin.setIconResource(app.iconRes)
        }

        // Kept in the field so setProgressVisibility and notifyTargetsChanged can reach this
        // dialog later; the cancel button has an empty action.
        dialog = alertCompatCustom(app.nameRes, view) {
            setCancelButton { }
        }.showAlert()

        bLogin.setOnClickListener {
            // Ignore taps while an authorization is already in progress
            if (progressMain.visibility != View.VISIBLE) {
                // Passes whether a target on this network already exists and whether following was
                // checked.
                startAuth(
                    app,
                    socialTargets.any { it.network == app },
                    cbFollow.isChecked
                )
            }
        }
    }

    override val layoutRes: Int get() = R.layout.fragment_wrap_content_static_list
    override fun getLayoutResId(viewType: Int): Int = R.layout.item_network
    override fun createViewHolder(view: View, viewType: Int) = ViewHolder(view)

    override val screen: ScreenDescriptor? get() = Screen.NETWORK_PICKER
    override fun canRefresh() = false

    /**
     * Results go to the superclass first, then to the callback manager that finishes the login.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super<RecyclerScreenFragment>.onActivityResult(requestCode, resultCode, data)
        callbackManager.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * The login callback is unregistered before the superclass tears the fragment down.
     */
    override fun onDestroy() {
        callbackManager.unregisterLoginCallback()
        super<RecyclerScreenFragment>.onDestroy()
    }

    /**
     * A pro unlock rebinds all rows so the lock icons update. Scheduler results re-enter
     * onActivityResult with event.count as the request code and event.data cast to Int as the
     * result code; the Intent is optional. Any other command goes to the
     * SocialNetworkAuthenticator default.
     */
    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdNotifyProUnlocked" -> notifyDataSetChanged()
            "cmdSchedulerOnActivityResult" -> {
                // The as Int cast throws if data holds anything other than an Int.
                onActivityResult(event.count, event.data as Int, event.extra as? Intent)
            }
            else -> super<SocialNetworkAuthenticator>.onEventMainThread(event)
        }
    }

    /**
     * Both lists are broadcast unfiltered. Toasts appear only for networks that schedule or have
     * profile posts, and only added targets are logged to analytics. The dialog is dismissed even
     * if both lists are empty.
     */
    override fun notifyTargetsChanged(addedTargets: List<SocialTarget>, updatedTargets: List<SocialTarget>) {
        BusEvent("cmdSocialTargetsAddedOrUpdated", data = addedTargets, extra = updatedTargets).send()

        addedTargets.forEach {
            if (it.network.isSchedulable || it.network.hasProfilePosts) {
                Analytics.logEvent("Added scheduler target", mapOf("network" to it.networkName))
                showToastFromFragment(getStringWithArgs(R.string.added_s1_from_s2, it.name, it.networkName))
            }
        }

        updatedTargets.forEach {
            if (it.network.isSchedulable || it.network.hasProfilePosts)
                showToastFromFragment(getStringWithArgs(R.string.s1_from_s2_already_added, it.name, it.networkName))
        }

        dialog?.dismissDialog()
    }

    /**
     * Nothing is shown in this list that depends on a cleared authentication.
     */
    override fun onAuthenticationCleared() = Unit

    /**
     * With no dialog shown this does nothing. The login click handler reads the same progressMain
     * visibility to ignore taps while it is visible.
     */
    override fun setProgressVisibility(visibility: Int) {
        dialog?.let { it.findViewById<View>(R.id.progressMain).setVisibilityOf(visibility) }
    }

    /**
     * Views are looked up lazily on first access and then reused for each bind of this holder.
     */
    inner class ViewHolder(v: View) : BaseItemHolder(v) {
        val lockIcon: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivLock) }
        private val networkIcon: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<ImageView>(R.id.ivNetwork) }
        private val networkName: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvNetwork) }
        private val actionText: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvActionText) }

        override fun bind(position: Int, item: App) {

            // Five networks map to a socialAccounts button holder that takes this row's view; any
            // other network gives null, so resetTestKey runs on the row instead.
            when (item) {
                App.INSTAGRAM -> socialAccounts.button.instagram
                App.FACEBOOK -> socialAccounts.button.facebook
                App.TWITTER -> socialAccounts.button.twitter
                App.PINTEREST -> socialAccounts.button.pinterest
                App.LINKEDIN -> socialAccounts.button.linkedIn
                else -> null
            }?.set(itemView) ?: resetTestKey(itemView)

            // The lock shows on every row until pro access is available, and it is refreshed by
            // cmdNotifyProUnlocked.
            lockIcon.setVisibility(if (isProAccessible()) View.GONE else View.VISIBLE)
            networkIcon.setImageRes(item.iconRes)
            // Facebook gets a solid circle with no padding; others get the stroked circle with 2dp
            // of padding on each side. Both are tinted with the network color.
            networkIcon.setBackgroundRes(if (item == App.FACEBOOK) R.drawable.solid_circle_black else R.drawable.solid_circle_black_stroke)
            networkIcon.setBackgroundTint(resolveColorOfFragment(item.colorRes))
            val padding = if (item == App.FACEBOOK) 0 else dpToPixels(2).toInt()
            networkIcon.setPadding(padding, padding, padding, padding)
            networkName.text = item.displayName
            // The row shows the display name, with the name resource underneath as the action
            // text.
            actionText.setTextResource(item.nameRes)
        }
    }
}
