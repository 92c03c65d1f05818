/*
 * Account-setup step where the user picks a user type from a toggle group. Next is enabled only
 * while some button is checked. On creation the step preselects a type from Cache.details. On
 * submit it signs in with the chosen value, then logs analytics, uses the setup incentive and
 * opens the next step: projects for PERSONAL, business for every other type.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.AvailableAction
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.ensureBusinessCategories
import com.dorderio.app.utilities.signInThen
import com.dorderio.businesscards.R
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.messageOrClassName
import com.dorderio.core.util.toUserTypeName
import com.dorderio.core.util.toValueString
import com.google.android.material.button.MaterialButtonToggleGroup
import java.util.concurrent.CancellationException

class SetupScreenUserType : AccountSetupScreen() {

    override val screen
        get() = Screen.SETUP_USER_TYPE

    override val layoutRes: Int
        get() = R.layout.fragment_setup_user_type

    private val userTypeGroup = FragmentLazyView<MaterialButtonToggleGroup>(this, R.id.rgUserType)

    /**
     * checkedId and isChecked are ignored; the whole group state decides, so unchecking the last
     * button disables Next.
     */
    private fun MaterialButtonToggleGroup.onUserTypeChecked(
        checkedId: Int,
        isChecked: Boolean
    ) {
        val nextEnabled = checkedButtonIds.isNotEmpty()

        setNextEnabled(nextEnabled)
    }

    private fun trackSetupStartAndNavigate(userType: UserType) {
        Analytics.logEvent("dorderio_general_use", mapOf("value" to userType.toValueString()))

        AvailableAction.useIncentive(Incentive.SETUP_START)
        openScreen(if (userType == UserType.PERSONAL) Screen.SETUP_PROJECTS else Screen.SETUP_BUSINESS)
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        userTypeGroup.value.run {
            addOnButtonCheckedListener { group, checkedId, isChecked -> group.onUserTypeChecked(checkedId, isChecked) }
            // The listener fires only on changes, so the initial state is set here.
            val nextEnabled = checkedButtonIds.isNotEmpty()
            setNextEnabled(nextEnabled)

            // Preselect the user type stored in the cached account details
            Cache.details?.get("dorderio_general_use")?.firstOrNull()?.toUserTypeName()?.let { userType ->
                try {
                    // valueOf throws for a name that is not a UserType constant. That is caught
                    // below and logged, leaving nothing preselected.
                    val button = when (UserType.valueOf(userType)) {
                        UserType.PERSONAL -> R.id.rbPersonal
                        UserType.BUSINESS -> R.id.rbBusiness
                        UserType.EMPLOYER -> R.id.rbEmployer
                        UserType.CLIENTS -> R.id.rbClients
                        UserType.NONPROFIT -> R.id.rbNonprofit
                    }
                    // check triggers the listener above, which enables Next.
                    check(button)
                } catch (hope: CancellationException) {
                    throw hope
                } catch (t: Throwable) {
                    2.logMessage(messageOrClassName(t))
                }
            }
        }
    }

    override fun onSubmit() {
        // Skips submitting once the activity or view is gone.
        if (isActivityActive && hasActiveView) {
            userTypeGroup.value.run {
                setMainProgressVisibility(View.VISIBLE)

                // The checked button's child position indexes UserType.values(), so the third
                // button maps to values()[2]. The button order in the layout must follow the enum
                // declaration order.
                val userType = UserType.values()[indexOfChild(findViewById(checkedButtonId))]

                // The resolve callback hides the progress indicator shown above.
                activity?.signInThen(
                    "dorderio_general_use" to userType.toValueString(),
                    resolve = { _ ->
                        setMainProgressVisibility(View.GONE)
                        true
                    },
                ) {
                    // The business step lists the industries from the cache, so they are loaded before it opens.
                    lifecycleScope.launchSafely {
                        // PERSONAL goes to SETUP_PROJECTS, which needs no categories, so loading
                        // is skipped.
                        if (userType != UserType.PERSONAL)
                            activity?.ensureBusinessCategories()
                        // This runs in the same coroutine after the category load, so navigation
                        // waits for it.
                        trackSetupStartAndNavigate(userType)
                    }
                }
            }
        }
    }
}
