/*
 * Shows a list of user types for onboarding, with an enterprise row, and sends the user on to the
 * next setup step. onCreate preselects a choice from a cached answer or from the company
 * customization, and firstResume makes sure the Welcome event is logged only once per fresh
 * instance. When the view is set up, changes to the selection refresh the list and turn the next
 * button on or off. submit records the answer through the usage dialog. A coroutine then opens the
 * digital card intro or the employees screen, or it finishes the activity.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.postEvent
import com.dorderio.app.model.AvailableAction
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.UserType.OnboardingType
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.awaitGoogleServices
import com.dorderio.app.utilities.canOfferDigitalCard
import com.dorderio.app.utilities.createJsonObject
import com.dorderio.app.utilities.initGoogleServices
import com.dorderio.app.utilities.isOnboardingComplete
import com.dorderio.app.utilities.seenPageNames
import com.dorderio.app.utilities.showSetupNotice
import com.dorderio.app.utilities.showUsageDialog
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.accentColorOfFragment
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.base.dpToPixels
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.bind
import com.dorderio.core.util.parseHtmlWithImages
import com.dorderio.core.util.putFragmentArgs
import com.dorderio.core.util.setTextOrHide
import com.dorderio.core.util.toAnalyticsValue
import com.dorderio.core.util.toUserTypeName
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Both supertypes declare several of the same members, so each override picks one supertype
 * explicitly, and most of them pick AccountSetupScreenBase.
 */
class OnboardingWelcome : OptionSelectionScreen<UserType>(), AccountSetupScreenBase {
    override val screen: Screen = Screen.ONBOARDING_WELCOME

    val allowsBack = true

    override val reason: String by lazy { super<AccountSetupScreenBase>.reason }

    override fun showDialog(screen: DialogScreen, animated: Boolean) = super<AccountSetupScreenBase>.showDialog(screen, animated)

    var active = true

    override val setupActivity: ToolbarActivity?
        get() = toolbarActivity

    /**
     * This is true only when both supertypes report being subscribed, and submit does nothing
     * while it is false.
     */
    override val isSubscribed get() = super<OptionSelectionScreen>.isSubscribed && super<AccountSetupScreenBase>.isSubscribed

    override fun setSubmitVisible(visible: Boolean) = super<AccountSetupScreenBase>.setSubmitVisible(visible)

    override fun openFragment(fragment: ScreenFragment, animated: Boolean) = super<AccountSetupScreenBase>.openFragment(fragment, animated)

    private var firstResume = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A non-null position is kept, so an earlier choice is not overwritten; a previous
        // "dorderio_general_use" answer wins over the company setting.
        if (selectedPosition == null) {
            // Only the first stored answer for this key is used.
            val generalUse = Cache.onboardingAnswers?.get("dorderio_general_use")?.firstOrNull()
            // Preselect from a previous answer, else from the company's customization
            selectedPosition = generalUse?.let { UserType.valueOf(it.toUserTypeName()).onboardingType?.ordinal }
                ?: Dorderio.pushData?.optJSONObject("company_customization")?.takeIf { it.has("preselect_business") }?.let {
                    (if (it.optBoolean("preselect_business", true)) OnboardingType.BUSINESS else OnboardingType.PERSONAL).ordinal
                }
        }

        // After a recreation such as a rotation, the saved state is non-null, so the Welcome event
        // is not logged again.
        firstResume = savedInstanceState == null
    }

    override fun onResume() {
        super.onResume()

        if (this.firstResume) {
            this.firstResume = false

            Analytics.logEvent("Welcome", mapOf("reason" to reason))
        }
    }

    override fun onSubmit() {
        submit(false)
    }

    fun onCancelSubmit() {
        setSubmitVisible(false)
    }

    override fun setNextEnabled(enabled: Boolean) = super<AccountSetupScreenBase>.setNextEnabled(enabled)

    override fun onEventMainThread(event: BusEvent) {
        super<AccountSetupScreenBase>.onEventMainThread(event)
    }

    // View type -1 is the enterprise row
    override fun getLayoutResId(viewType: Int) =
        if (viewType == -1) R.layout.item_user_type_enterprise
        else R.layout.item_user_type_option

    /**
     * Items are sorted by their OnboardingType order, so a list position matches an OnboardingType
     * ordinal as long as each OnboardingType belongs to exactly one UserType. The preselection and
     * submit(true) both rely on this.
     */
    override fun getItemsOrNull() = UserType.values().asSequence().filter { it.onboardingType != null }.sortedBy { it.onboardingType!!.ordinal }.toList()

    override fun getItemCountOffset(): Int = 1

    override fun getItemIconAttr(position: Int, item: UserType): Int? = null

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)
        // The start and end padding is 16dp and the top and bottom padding is 4dp, converted to
        // pixels by two different helpers.
        recyclerView.setPaddingRelative(dpToPixelsInt(16), dpToPixels(4f).toInt(), dpToPixels(16f).toInt(), dpToPixels(4f).toInt())

        // Every selection change redraws the list. The size comparison means setNextEnabled runs
        // only when the count changes: going from 0 to 1 enables the button, while swapping one
        // choice for another (1 to 1) does not call it again. The collection ends with the view
        // lifecycle.
        selectedIdsFlow.onEach {
            notifyDataSetChanged()
        }.distinctUntilChanged { old, new ->
            old.size == new.size
        }.onEach {
            setNextEnabled(it.isNotEmpty())
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun createViewHolder(v: View, viewType: Int) =
        if (viewType == -1) EnterpriseViewHolder(v) else UserTypeViewHolder(v)

    fun submit(enterprise: Boolean) {
        if (!isSubscribed) return
        postEvent("cmdReactedToOnboardingWelcome")

        // The enterprise path forces BUSINESS to be selected before lastSelected is read.
        if (enterprise) select(OnboardingType.BUSINESS.ordinal)

        // With no selection, this returns before the progress indicator is shown.
        val selection = lastSelected?.let { items.getOrNull(it) } ?: return
        setMainProgressVisibility(View.VISIBLE)

        if (selection == UserType.BUSINESS) preloadIndustries()

        val activity = activity ?: return

        // The answer is sent along with the seen page names. On failure the progress indicator is
        // hidden and true is returned, and the success lambda below carries on with the flow.
        activity.showUsageDialog(
            "dorderio_general_use" to selection.toAnalyticsValue(),
            usagePage = createJsonObject().put("seen_pages", JSONArray().put("business_onboarding").apply {
                seenPageNames.forEach(::put)
            }),
            onFailure = {
                setMainProgressVisibility(View.GONE)
                true
            }
        ) {
            lifecycleScope.launch {
                AvailableAction.complete(Incentive.SETUP_START)
                val reason = this@OnboardingWelcome.reason
                val digitalCardSupported = canOfferDigitalCard
                // The lazy value is read only when digitalCardSupported is true, because &&
                // short-circuits, so initGoogleServices runs only in that case.
                val enableGoogleServices by lazy {
                    initGoogleServices()
                    true
                }
                val offerDigitalCard = digitalCardSupported && (enableGoogleServices || activity?.awaitGoogleServices() == true)

                // offer_digital_card is "unsupported" when the device cannot offer the card, and
                // otherwise "true" or "false".
                Analytics.logEvent(
                    "dorderio_general_use",
                    mapOf(
                        "value" to selection.toAnalyticsValue(),
                        "reason" to reason,
                        "offer_digital_card" to if (!digitalCardSupported) "unsupported" else offerDigitalCard.toString()
                    )
                )

                if (offerDigitalCard) {
                    val fragment = Screen.BUSINESS_CARD_INTRO.create()
                    fragment.putFragmentArgs("argSelectedUserType" to selection.ordinal, "argEnterprise" to enterprise)
                    openFragment(fragment)
                } else {
                    // The coroutine may resume after the fragment has lost its activity, and in
                    // that case nothing more happens.
                    val currentActivity = activity ?: return@launch

                    // A personal, non-enterprise choice ends onboarding by finishing the activity,
                    // and the setup notice is shown first only if onboarding is not complete. Any
                    // other choice goes on to the employees screen.
                    if (!enterprise && selection == UserType.PERSONAL) {
                        if (!isOnboardingComplete) currentActivity.showSetupNotice("$reason onboarding")
                        currentActivity.finish()
                    } else {
                        val fragment = Screen.BUSINESS_ONBOARDING_EMPLOYEES.create()
                        fragment.putFragmentArgs("argEnterprise" to enterprise)
                        openFragment(fragment)
                    }
                }
            }
        }
    }

    /**
     * Adds the onboarding type's detail text to the shared option row.
     */
    inner class UserTypeViewHolder(v: View) : OptionViewHolder(v) {
        val tvDetail: TextView by bind(R.id.tvDetail)

        override fun bind(position: Int, item: UserType) {
            super.bind(position, item)
            item.onboardingType?.let { tvDetail.setTextOrHide(it.detail) }
        }
    }

    /**
     * The enterprise row is static: its text and click handler are set once in init, and bind does
     * nothing. The link text is colored with the fragment's accent color, and a click submits with
     * enterprise set to true.
     */
    inner class EnterpriseViewHolder(v: View) : BaseItemHolder(v) {
        init {
            v.findViewById<TextView>(R.id.bEnterprise).apply {
                text = getStringWithArgs(
                    R.string.enterprise_team_q_see_our_solution_etc,
                    colorToHexOpaque(accentColorOfFragment(this@OnboardingWelcome))
                ).parseHtmlWithImages()

                setOnClickListener { submit(true) }
            }
        }

        override fun bind(position: Int, item: UserType) {
            // Do nothing
        }
    }
}
