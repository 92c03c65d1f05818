/*
 * Runs the account-setup step where the user picks a company size range. onCreate reads the user
 * type from the cached "dorderio_general_use" descriptor, and onActivityCreated leaves the screen
 * when there is none. onViewCreated2 builds a description from the cached industry aliases on a
 * background dispatcher, labels the range buttons from plurals, and preselects any cached company
 * size. The Next button is enabled only while a button is checked. onSubmit saves the theme and
 * size, completes setup, and for ranges with a minimum above 49 opens a link or, failing that, a
 * lead dialog.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.BusinessEmployees
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.completeSetup
import com.dorderio.app.utilities.continueAfterSetup
import com.dorderio.app.utilities.linkFor
import com.dorderio.app.utilities.prepareCategories
import com.dorderio.app.utilities.reportError
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getString
import com.dorderio.core.base.primaryColor
import com.dorderio.core.base.quantityString
import com.dorderio.core.base.resourceId
import com.dorderio.core.base.toHexColor
import com.dorderio.core.util.reference
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.error
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.htmlCornered
import com.dorderio.core.util.isActive
import com.dorderio.core.util.launchWithRef
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.messageOrClassName
import com.dorderio.core.util.openUrl
import com.dorderio.core.util.toEnumName
import com.dorderio.core.util.withRefOnMain
import com.google.android.material.button.MaterialButtonToggleGroup
import java.util.concurrent.CancellationException

class SetupScreenEmployees : AccountSetupScreen() {
    /**
     * Set only in onCreate from the cached descriptor; null makes onViewCreated2 return early and
     * onActivityCreated navigate away.
     */
    private var userType: UserType? = null

    override val screen = Screen.SETUP_EMPLOYEES

    val groupEmployees by FragmentLazyView<MaterialButtonToggleGroup>(this, R.id.rgEmployees)
    private val descriptionView by FragmentLazyView<TextView?>(this, R.id.tvDescription, true)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // Without a user type the description and selection are not built, since onActivityCreated
        // has already redirected.
        if (userType == null) return

        Cache.detailsDescriptors()?.get("company_industry")?.let { categoryAliases ->
            setMainProgressVisibility(View.VISIBLE)

            // Category names are resolved in the background, then shown in the description on the main thread
            launchWithRef(scope = lifecycleScope, dispatcher = backgroundDispatcher) { ref ->
                ref.reference.get()?.activity?.prepareCategories()

                // The first name is appended bare, and every later one is passed through
                // syntax_enumeration before appending. With two resolved aliases, the second font
                // span is wrapped by that format and the first is not.
                val categoriesString = StringBuilder()
                for (alias in categoryAliases) {
                    // Aliases with no matching group are skipped, so the builder can stay empty
                    // even when aliases exist.
                    val name = Cache.getSortedGroups().firstOrNull { it.alias == alias }?.title ?: continue
                    // The title is HTML-encoded so that markup inside it stays text once
                    // htmlCornered parses the string.
                    var categoryText = "<font color='${primaryColor().toHexColor()}'>${TextUtils.htmlEncode(name)}</font>"

                    if (categoriesString.isNotEmpty())
                        categoryText = formatString(R.string.syntax_enumeration, categoryText)

                    categoriesString.append(categoryText)
                }

                if (categoriesString.isNotEmpty()) {
                    withRefOnMain(ref) { fragment ->
                        fragment.descriptionView?.text = userType?.let { type ->
                            (formatString(R.string.i_want_to_create_content_for_s, type.title) + "\n" +
                                    formatString(
                                        when (type) {
                                            UserType.NONPROFIT -> R.string.our_main_area_of_expertise_is_s_and_our_organization_has
                                            else -> R.string.our_main_business_is_s_and_the_company_has
                                        },
                                        categoriesString
                                    )).htmlCornered()
                        }
                        fragment.setMainProgressVisibility(View.GONE)
                    }
                } else {
                    // No alias resolved to a title, so an error is logged and reported, then the
                    // fragment goes back or opens SETUP_BUSINESS.
                    withRefOnMain(ref) { fragment ->
                        val e = IllegalStateException(getString(userPrefs(), "prefsKeyDetails"))
                        error(e)
                        fragment.activity?.reportError(ex = e)

                        if (fragment.isActive && fragment.parentFragmentManager.backStackEntryCount > 0)
                            fragment.pressBack()
                        else
                            fragment.openScreen(Screen.SETUP_BUSINESS)
                    }
                }
            }
        }

        // Ranges with distinct bounds get their labels from plurals, looked up by generated view id names
        for (employees in BusinessEmployees.values()) {
            // Ranges whose min equals max are skipped and keep the label the layout gives them.
            if (employees.min != employees.max) {
                if (employees.max < Int.MAX_VALUE) {
                    // For example, a range with min 10 and max 49 finds the view named rb10to49.
                    val id = "rb${employees.min}to${employees.max}".resourceId("id")
                    // The plural quantity is chosen by max, and max is passed before min as the
                    // format arguments.
                    requireView().findViewById<TextView>(id).text = quantityString(R.plurals.p_d2_to_d1_employees, employees.max, employees.min)
                } else {
                    // A range whose max is Int.MAX_VALUE is open-ended and uses the "plus" id and
                    // plural, keyed by min.
                    val id = "rb${employees.min}plus".resourceId("id")
                    requireView().findViewById<TextView>(id).text = quantityString(R.plurals.p_plus_employees, employees.min)
                }
            }
        }

        // The listener plus the immediate call keep Next in step with the selection, including a
        // selection restored or preselected later.
        groupEmployees.addOnButtonCheckedListener { group, _, _ -> setNextEnabled(group.checkedButtonIds.isNotEmpty()) }
        setNextEnabled(groupEmployees.checkedButtonIds.isNotEmpty())

        try {
            Cache.detailsDescriptors()?.get("company_size")?.firstOrNull()?.let {
                // The cached value is turned into an enum name prefixed with N; an unknown value
                // throws IllegalArgumentException, which is caught below.
                val employees = BusinessEmployees.valueOf("N${it.toEnumName()}")

                // Builds the same id scheme as the labelling loop: a single value, a closed range,
                // or an open-ended "plus" range.
                groupEmployees.check(if (employees.min == employees.max) {
                    ("rb" + employees.min).resourceId("id")
                } else if (employees.max < Int.MAX_VALUE) {
                    ("rb" + employees.min + "to" + employees.max).resourceId("id")
                } else {
                    ("rb" + employees.min + "plus").resourceId("id")
                })
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so coroutine cancellation is not logged as a preselection
            // failure.
            if (t is CancellationException) throw t
            2.logMessage(t.messageOrClassName())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without a user type this step cannot describe the account, so the user is sent back or
        // to SETUP_USER_TYPE.
        if (userType == null) {
            val e = IllegalStateException(getString(userPrefs(), "prefsKeyDetails"))
            error(e)
            activity?.reportError(ex = e)

            if (isActive && parentFragmentManager.backStackEntryCount > 0)
                pressBack()
            else
                openScreen(Screen.SETUP_USER_TYPE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Cache.detailsDescriptors()?.get("dorderio_general_use")?.firstOrNull()?.let {
            // valueOf throws if the cached value names no UserType, which would fail onCreate.
            userType = UserType.valueOf(it.toEnumName())
        }
    }

    override fun onSubmit() {
        if (!isActivityActive || !hasActiveView) return

        val group = groupEmployees
        setMainProgressVisibility(View.VISIBLE)
        // The checked button's child index is used as the enum ordinal, so the group's child order
        // must match BusinessEmployees declaration order. A checked button is required; Next is
        // only enabled when one exists.
        val employees = BusinessEmployees.values()[group.indexOfChild(group.findViewById<View>(group.checkedButtonId))]
        // On failure the progress is hidden and true is returned; on success the flow continues in
        // then.
        activity?.let { a ->
            a.updateUserDetails("default_ui" to themeName, "company_size" to employees.key, onFailure = { _ ->
                setMainProgressVisibility(View.GONE)
                true
            }, then = {
                Analytics.logEvent("company_size", mapOf("value" to employees.key))
                activity.completeSetup()
                activity.continueAfterSetup()

                activity?.finish()

                if (employees.min > 49)
                    linkFor("smb%20employees")?.let { link -> activity?.openUrl(link) } ?:
                    showDialog(DialogScreen.SETUP_LEAD)
            })
        }
    }

    override val layoutRes: Int get() = R.layout.fragment_setup_employees
}
