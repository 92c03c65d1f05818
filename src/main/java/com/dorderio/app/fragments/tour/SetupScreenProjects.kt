/*
 * Account setup screen where the user picks which kinds of projects they want to make. onCreate
 * reads the user type from cached details, and onActivityCreated leaves the screen if that value
 * is missing. Once the view exists, the toggle group drives the Next button and any earlier
 * choices are restored. On submit, the checked buttons become stored strings that are sent with
 * the theme name through updateUserDetails. When that call is dismissed, the choices are logged
 * and setup is completed.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserProjectsType
import com.dorderio.app.model.UserType
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.completeSetup
import com.dorderio.app.utilities.finishSetup
import com.dorderio.app.utilities.reportError
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.enforceCapitalIrregularities
import com.dorderio.core.util.error
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.isActive
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.messageOrClassName
import com.dorderio.core.util.onDone
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.textString
import com.dorderio.core.util.toEnumName
import com.dorderio.core.util.toStoredName
import com.google.android.material.button.MaterialButtonToggleGroup
import java.util.concurrent.CancellationException

class SetupScreenProjects : AccountSetupScreen() {
    override val screen = Screen.SETUP_PROJECTS

    /**
     * Stays null unless onCreate finds a stored general use value.
     */
    var userType: UserType? = null

    val projectsGroup by FragmentLazyView<MaterialButtonToggleGroup>(this, R.id.llUserProjects)
    private val description by FragmentLazyView<TextView>(this, R.id.tvDescription)
    /**
     * The third argument marks these views as optional, so the Other field and checkbox may be
     * absent and are handled as nullable.
     */
    private val otherEditText by FragmentLazyView<EditText?>(this, R.id.etOther, true)
    private val otherCheckBox by FragmentLazyView<CompoundButton?>(this, R.id.cbOther, true)

    override val layoutRes: Int get() = R.layout.fragment_setup_projects

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // When no user type is set, the layout's own description text is left in place.
        description.text = userType?.let { getStringWithArgs(R.string.i_want_to_create_content_for_s_to_help_me_with, it.title).enforceCapitalIrregularities() }

        projectsGroup.addOnButtonCheckedListener { c, i, b -> onProjectChecked(c, i, b) }
        setNextEnabled(projectsGroup.checkedButtonIds.isNotEmpty())

        otherEditText?.onDone { onOtherTextChanged() }

        // Restoring runs inside the onLaidOut callback, so the buttons are checked on a group that
        // has already been laid out.
        Cache.details?.get("dorderio_specific_use")?.let { projectsType ->
            projectsGroup.onLaidOut {
                restoreCheckedProjects(projectsType, this)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (userType == null) {
            val error = IllegalStateException(getString(userPrefs(), "prefsKeyDetails"))

            error(error)
            activity?.reportError(throwable = error)

            // Goes back if this screen has something to go back to, and otherwise opens the user
            // type screen so the missing choice can be made.
            if (isActive && parentFragmentManager.backStackEntryCount > 0)
                pressBack()
            else
                openScreen(Screen.SETUP_USER_TYPE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the first stored value is used, and valueOf throws if it names no UserType.
        Cache.details?.get("dorderio_general_use")?.firstOrNull()?.let { userType = UserType.valueOf(it.toEnumName()) }
    }

    override fun onSubmit() {
        if (isSubscribed && hasActiveView()) {
            val selectedButtons = projectsGroup.let { toggleButtonGroup ->
                setMainProgressVisibility(View.VISIBLE)
                // Each checked button maps to a type through its child index, so the layout's
                // button order must match UserProjectsType.entries: the third child gives
                // entries[2]. Note that the progress indicator is shown before this mapping runs.
                toggleButtonGroup.checkedButtonIds.map { id -> UserProjectsType.entries[toggleButtonGroup.indexOfChild(toggleButtonGroup.findViewById(id))] }
            }
            val details = mutableListOf<String>()
            selectedButtons.forEach {
                // For example, a checked Other button with the text "knitting" gives the stored
                // name followed by " knitting", while empty text adds nothing.
                details.add(
                    it.toStoredName() +
                        ((if (it == UserProjectsType.OTHER_PROJECTS && otherEditText != null) otherEditText?.textString()
                        else null)?.takeIf { it.isNotEmpty() }?.let { " $it" } ?: "")
                )
            }

            val me = activity
            if (me != null) {
                val infos: MutableList<Pair<String, String>> = mutableListOf()
                // Every selection is sent under the same key, so choosing three projects sends
                // three pairs with that key.
                for (key in details) infos.add("dorderio_specific_use" to key)

                infos += "default_ui" to themeName

                updateUserDetails(
                    me,
                    *infos.toTypedArray(),
                    onFailure = { onFieldSubmitted(it) },
                    onDismiss = {
                        logProjectsAndFinish(details)
                    }
                )
            }
        }
    }

    override val pagingState: ScreenDescriptor? get() = screen

    /**
     * Maps each stored string to its button and checks it. A plain type name resolves directly. An
     * Other entry that carries text names no enum value, so valueOf throws; the error is caught
     * and the entry is then restored through the text field instead.
     */
    private fun restoreCheckedProjects(types: Collection<String>, v: MaterialButtonToggleGroup) {
      types.forEach { type ->
        val failure = try {
          when (UserProjectsType.valueOf(type.toEnumName())) {
            UserProjectsType.SCHOOL_AND_UNIVERSITY -> R.id.cbSchoolAndUniversity
            UserProjectsType.JOB_HUNTING -> R.id.cbJobHunting
            UserProjectsType.PARTY_PLANNING -> R.id.cbPartyPlanning
            UserProjectsType.FAMILY -> R.id.cbFamily
            UserProjectsType.PERSONAL_PLANNING_AND_GOAL_SETTING -> R.id.cbPersonalPlanningAndGoalSetting
            UserProjectsType.ARTISTIC_AND_CREATIVE_PROJECTS -> R.id.cbArtisticAndCreative
            UserProjectsType.RELIGIOUS_PROJECTS -> R.id.cbReligiousProjects
            UserProjectsType.ASPIRING_ENTREPRENEUR -> R.id.cbAspiringEntrepeneur
            UserProjectsType.OTHER_PROJECTS -> R.id.cbOther
          }.let { id -> v.check(id) }
          null
        } catch (t: Throwable) {
          // Cancellation is rethrown, so only real parse failures fall through to the Other
          // handling.
          if (t is CancellationException) throw t
          2.logMessage(t.messageOrClassName())
          t
        }
        if (failure != null) {
          // A free text "other" entry is stored as the type's name followed by the text
          if (type.startsWith(UserProjectsType.OTHER_PROJECTS.toStoredName())) {
            // For example, the stored name followed by " knitting" puts "knitting" in the field.
            otherEditText?.setText(type.removePrefix(UserProjectsType.OTHER_PROJECTS.toStoredName()).trim())
            otherCheckBox?.isChecked = true
          }
        }
      }
  }

    // region Callbacks
    private fun onProjectChecked(group: MaterialButtonToggleGroup, checkedId: Int, isChecked: Boolean) {
        when (checkedId) {
            R.id.cbOther -> {
                // The Other text field is shown only while its button is checked, and unchecking
                // the button also drops its focus.
                otherEditText?.visibility = if (isChecked) View.VISIBLE else View.GONE
                if (!isChecked) otherEditText?.clearFocus()
            }
        }
        setNextEnabled(group.checkedButtonIds.isNotEmpty())
    }

    private fun onOtherTextChanged() {
        // Pressing done in the Other field submits the whole screen.
        onSubmit()
    }

    private fun onFieldSubmitted(result: ApiResponse<*>?): Boolean {
        setMainProgressVisibility(View.GONE)
        // Always returns true, and the response is not read.
        return true
    }

    /**
     * Logs one analytics event per stored detail, then runs completeSetup and finishSetup in that
     * order before finishing the activity, if there is one.
     */
    private fun logProjectsAndFinish(details: List<String>) = with(activity) {
        details.forEach {
            Analytics.logEvent("dorderio_specific_use", mapOf("value" to it))
        }
        completeSetup()
        finishSetup()
        this?.finish()
    }
    // endregion
}
