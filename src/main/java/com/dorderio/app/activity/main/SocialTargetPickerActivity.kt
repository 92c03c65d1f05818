/*
 * Shows a list of social targets that the user can tick and untick, and returns the ticked set to
 * the caller. The chosen targets live in selectedTargets. onCreate fills that set from saved state
 * or from the launching intent before the base class is set up. Clicks toggle rows, and bus events
 * add new targets as both selected and listed. When the activity finishes, the set goes back to
 * the caller as JSON under TARGETS_KEY, and the same key holds it across recreation.
 */
package com.dorderio.app.activity.main

import com.squareup.picasso.Picasso
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.ScheduledPost
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.colorize
import com.dorderio.app.utilities.socialTargets
import com.dorderio.app.utilities.test.socialAccounts
import com.dorderio.businesscards.R
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.getDrawableRes
import com.dorderio.core.base.gson
import com.dorderio.core.base.iconColorInactive
import com.dorderio.core.base.recycler.loadImage
import com.dorderio.core.base.resolveColorOfView
import com.dorderio.core.util.CircleTransformation
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.extraOrNull
import com.dorderio.core.util.launchMain
import com.dorderio.core.util.okButton
import com.dorderio.core.util.setBackgroundRes
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.tintDrawable
import com.dorderio.core.util.withPlaceholder
import com.google.gson.reflect.TypeToken

class SocialTargetPickerActivity : RecyclerActivity<SocialTarget>() {

    companion object {
        /**
         * One key is used for the incoming extra, the saved instance state and the result extra.
         */
        const val TARGETS_KEY = "TARGETS"
    }

    /**
     * Post being edited, read from the "item" extra; its own targets are merged into the list even
     * if no account lists them.
     */
    var scheduledPost: ScheduledPost? = null

    /**
     * A set, so a target selected twice is kept once, going by SocialTarget equality; row binding
     * reads it to show or hide the tick icon.
     */
    val selectedTargets = mutableSetOf<SocialTarget>()

    inner class ViewHolder(v: View) : RecyclerActivity<SocialTarget>.RecyclerItemHolder(v) {
        val selectedIconView: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.ivSelected) }
        private val imageView: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.ivImage) }
        private val networkIconView: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.ivNetwork) }
        val networkNameView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvNetwork) }
        private val nameView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvName) }

        override fun bind(position: Int, item: SocialTarget) {
            // GONE rather than INVISIBLE, so unselected rows do not reserve space for the tick.
            selectedIconView.visibility = if (selectedTargets.contains(item)) View.VISIBLE else View.GONE

            // Targets whose network can neither publish nor schedule are drawn as a generic
            // reminders row with a tinted bell icon instead of an avatar and name.
            if (item.network.supportsPublishing || item.network.supportsScheduling) {
                loadImage(item.imageUrl, imageView, modification = {
                    it.fit().centerCrop().transform(CircleTransformation("network"))
                        .placeholder(R.drawable.avatar_placeholder_circle)
                })
                nameView.text = item.name
            } else {
                // Cancels any avatar load still pending for this recycled view, so it cannot
                // replace the bell icon later.
                Picasso.get().cancelRequest(imageView)
                imageView.setImageDrawable(
                    this@SocialTargetPickerActivity.getDrawableRes(R.drawable.ic_notifications_24dp)
                        .tintDrawable(this@SocialTargetPickerActivity.iconColorInactive)
                )
                nameView.setTextRes(R.string.reminders)
            }

            networkIconView.setImageResource(item.network.iconRes)
            // Facebook gets a solid circle and every other network a stroked one; both are then
            // tinted with the network colour below.
            networkIconView.setBackgroundRes(
                when (item.network) {
                    App.FACEBOOK -> R.drawable.solid_circle_black
                    else -> R.drawable.solid_circle_black_stroke
                }
            )
            networkIconView.background.colorize(
                itemView.resolveColorOfView(item.network.colorRes),
                0,
                itemView.context,
                true
            )

            // Facebook pages get a fixed label; everything else shows its own network name.
            if (item.network == App.FACEBOOK && item.isPage)
                networkNameView.setTextRes(R.string.facebook_page)
            else
                networkNameView.text = item.networkName
        }
    }

    override fun getLayoutResId(viewType: Int) = R.layout.item_social_page_full

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override val layoutId get() = R.layout.activity_social_target_picker

    override fun initViews(savedInstanceState: Bundle?) {

        super.initViews(savedInstanceState)

        socialAccounts.socialAccountList.set(recyclerView)
    }

    // Targets of the edited post together with all known accounts, limited to networks that can be targeted
    override fun getItemsOrNull(): List<SocialTarget> =
        ((scheduledPost?.targets ?: mutableSetOf()) + socialTargets())
            .distinct()
            .filter { it.network.canSchedule }

    override val isPro get() = false

    /**
     * The list is built only from local data: it is not reloaded on resume, cannot be refreshed,
     * and the network refresh does nothing.
     */
    override val refreshOnResume get() = false

    override fun canRefresh() = false

    override fun refreshFromNetwork() {}

    /**
     * position must be a valid index into items.
     */
    fun isItemSelected(position: Int) = selectedTargets.contains(items[position])

    override fun setItems(items: Collection<SocialTarget>?) {
        super.setItems(items)

        // The visibility change runs in a main-thread coroutine; an empty list hides the header,
        // the options view and the list itself.
        lifecycleScope.launchMain {
            if (isEmpty()) {
                selectedAccountsView.visibility = View.GONE
                moreOptionsView.visibility = View.GONE
                recyclerView.visibility = View.GONE
            } else {
                selectedAccountsView.visibility = View.VISIBLE
                moreOptionsView.visibility = View.VISIBLE
                recyclerView.visibility = View.VISIBLE
            }

            // Forces a new layout pass after the visibility changes.
            recyclerView.requestLayout()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results are not handled here but passed on as a bus event, posted with postDelayed,
        // carrying the request code, result code and data.
        BusEvent("cmdSchedulerOnActivityResult", null, requestCode, null, resultCode, data).postDelayed()
    }

    override fun finish() {
        // Set in finish, so every way out, including back, returns RESULT_OK with the current
        // selection; two ticked targets become a JSON array of two objects.
        setResult(
            Activity.RESULT_OK,
            Intent().putExtra(
                TARGETS_KEY,
                gson.toJson(selectedTargets, object : TypeToken<MutableSet<SocialTarget>>() {}.type)
            )
        )

        super.finish()
    }

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]

        // remove returns true when the item was selected, which unticks it. Otherwise the item is
        // added, except a LinkedIn page, which shows an alert, logs an analytics event and stays
        // unselected. The row is rebound in every case.
        if (!selectedTargets.remove(item)) {
            if (item.network == App.LINKEDIN && item.isPage)
                alertCompat(R.string.since_march_2019_linkedin_does_not_allow_third_parties_etc, R.string.sorry) {
                    okButton {}
                    Analytics.logSimpleEvent("LinkedIn company page blocked")
                }.showCompat()
            else
                selectedTargets.add(item)
        }

        notifyItemChanged(position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both the post and the selection are filled before super.onCreate, so they are already
        // set when the base class setup runs.
        scheduledPost = extraOrNull("item")

        // Saved state is tried before the intent, so ticks changed before a recreation are kept.
        val accounts = savedInstanceState?.extraOrNull<Set<SocialTarget>>(TARGETS_KEY)
            ?: intent.extraOrNull<Collection<SocialTarget>>(TARGETS_KEY)

        selectedTargets.addAll(accounts ?: emptySet())

        super.onCreate(savedInstanceState)

        setTitle(R.string.social_accounts)

        // Only on first creation, so a recreated activity does not replace the screen a second
        // time.
        if (savedInstanceState == null)
            replaceScreen(Screen.NETWORK_PICKER, R.id.container)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stored as a JSON string under the same key that onCreate reads back.
        outState.putString(
            TARGETS_KEY,
            gson.toJson(selectedTargets, object : TypeToken<Set<SocialTarget>>() {}.type)
        )
    }

    @Suppress("unused", "UNCHECKED_CAST")
    override fun onEventMainThread(event: BusEvent) {
        if (event.command == "cmdSocialTargetsAddedOrUpdated") {
            // data is taken as the full list and extra as the newly added targets; a payload of
            // another type makes these unchecked casts fail.
            val all = event.data as List<SocialTarget>
            val added = event.extra as List<SocialTarget>

            // Every target in both lists becomes selected.
            selectedTargets.addAll(all)
            selectedTargets.addAll(added)

            for (target in added)
                // Rebinds existing rows equal to each added target, so they show the tick.
                updateItem(target) { it == target }

            // The list is checked for emptiness before addItems, so the hidden views reappear when
            // the first targets arrive.
            if (isEmpty() && all.isNotEmpty()) {
                selectedAccountsView.visibility = View.VISIBLE
                moreOptionsView.visibility = View.VISIBLE
                recyclerView.visibility = View.VISIBLE
            }

            addItems(all)
            recyclerView.requestLayout()
        }
    }

    /**
     * Lazy lookups without locking, since they are only touched from the main thread.
     */
    private val selectedAccountsView: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.tvSelectedAccounts) }
    private val moreOptionsView: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.tvMoreOptions) }
}
