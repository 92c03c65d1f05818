/*
 * Runs one step of the setup tour that collects a business profile. It shows one of two forms,
 * picked by the user type that onCreate reads from Cache.details. CLIENTS users choose agency or
 * freelancer and tick services, with an optional "other" text. Everyone else picks a business age,
 * an industry category, an employee count and a role. Each form is prefilled from saved instance
 * state first and from cached answers otherwise. The current picks live in category, businessAge
 * and businessSetup. submit() checks them, sends them with openWithExtras, logs analytics once
 * that succeeds, and moves on to SETUP_LEAD or SETUP_FORMATS depending on the employee count.
 */
package com.dorderio.app.fragments.tour

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.BusinessAge
import com.dorderio.app.model.BusinessCategory
import com.dorderio.app.model.BusinessEmployees
import com.dorderio.app.model.BusinessRole
import com.dorderio.app.model.BusinessService
import com.dorderio.app.model.BusinessSetup
import com.dorderio.app.model.Cache
import com.dorderio.app.model.UserType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.hideKeyboard
import com.dorderio.app.utilities.openWithExtras
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.reportError
import com.dorderio.businesscards.R
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.reference
import com.dorderio.core.util.bindOptionalView
import com.dorderio.core.util.bindView
import com.dorderio.core.util.error
import com.dorderio.core.util.getJson
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchWithDispatcher
import com.dorderio.core.util.logMessage
import com.dorderio.core.util.messageOrClassName
import com.dorderio.core.util.onUiThread
import com.dorderio.core.util.putJson
import com.dorderio.core.util.setBackgroundColorRes
import com.dorderio.core.util.setOnEditorDone
import com.dorderio.core.util.setTextColorRes
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.showToast
import com.dorderio.core.util.toApiValue
import com.dorderio.core.util.toEnumName
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.trimmedText
import java.util.concurrent.CancellationException

class SetupBusiness : TourDialog(), AccountSetupDialog, AccountSetupBase {

    /**
     * Bundle keys under which onSaveInstanceState stores the current picks and onCreateView reads
     * them back; age and setup are stored as enum ordinals, category as JSON.
     */
    companion object {
        const val AGE_KEY = "age"
        const val SETUP_KEY = "setup"
        const val CATEGORY_KEY = "category"
    }

    override val screen = DialogScreen.SETUP_BUSINESS
    val viewType = 1
    override val layoutId = R.layout.dialog_setup_business

    private val tvTitle by bindView<TextView>(R.id.tvTitle)
    private val tvMessage by bindView<TextView>(R.id.tvMessage)

    private val flNotLaunched by bindView<View>(R.id.flNotLaunched)
    private val bNotLaunched by bindView<TextView>(R.id.bNotLaunched)
    private val flNew by bindView<View>(R.id.flNew)
    private val bNew by bindView<TextView>(R.id.bNew)
    private val flEstablished by bindView<View>(R.id.flEstablished)
    private val bEstablished by bindView<TextView>(R.id.bEstablished)

    /**
     * Bound as optional because the layout may not contain an industry spinner, so every use goes
     * through a safe call.
     */
    private val sIndustry by bindOptionalView<Spinner>(R.id.sIndustry)
    private val sEmployees by bindView<Spinner>(R.id.sEmployees)
    private val sRole by bindView<Spinner>(R.id.sRole)

    private val cvBusinessAge by bindView<View>(R.id.cvBusinessAge)
    private val cvBusinessSetup by bindView<View>(R.id.cvBusinessSetup)

    private val flAgency by bindView<View>(R.id.flAgency)
    private val bAgency by bindView<TextView>(R.id.bAgency)
    private val flFreelancer by bindView<View>(R.id.flFreelancer)
    private val bFreelancer by bindView<TextView>(R.id.bFreelancer)

    private val llServices by bindView<ViewGroup>(R.id.llServices)
    private val cbOther by bindView<CompoundButton>(R.id.cbOther)
    private val etOther by bindView<EditText>(R.id.etOther)

    /**
     * Set only in onCreate. While it is null, onCreateView stops after the indicators and
     * onActivityCreated reports the problem and returns to the user type step.
     */
    private var userType: UserType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the first cached "dorderio_general_use" answer counts; after toEnumName it must
        // name a UserType constant.
        Cache.details?.get("dorderio_general_use")?.firstOrNull()?.let { bt ->
            userType = UserType.valueOf(bt.toEnumName())
        }
    }

    override fun onBuildDialog(db: AlertDialog.Builder) {

        // The empty listener only makes the button appear. onDialogCreated replaces its click
        // handler with submit(), so the dialog stays open when validation fails.
        db.setPositiveButton(R.string.next) { _, _ -> }

        // Going back reopens the user type step.
        db.setNegativeButton(R.string.back) { _, _ ->
            showDialog(DialogScreen.SETUP_USER_TYPE)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(savedInstanceState: Bundle?) {
        setupIndicators()

        // With no user type neither form is wired up, and the views keep their layout defaults.
        userType ?: return

        tvTitle.setTextRes(
            when (userType) {
                UserType.EMPLOYER -> R.string.great_now_lets_learn_about_the_business_you_work_for
                UserType.NONPROFIT -> R.string.great_now_lets_learn_about_the_your_not_for_profit
                else -> R.string.great_now_lets_learn_about_your_business
            }
        )

        tvMessage.setTextRes(
            when (userType) {
                UserType.NONPROFIT -> R.string.how_new_is_the_organization_q
                UserType.CLIENTS -> R.string.i_am_set_up_as
                else -> R.string.how_new_is_the_business_q
            }
        )

        // CLIENTS form: setup buttons, service checklist and the "other" text field; age, industry
        // and role stay hidden.
        if (userType == UserType.CLIENTS) {
            bAgency.setOnClickListener(::onAgencyClick)
            bFreelancer.setOnClickListener(::onFreelancerClick)

            // Ticking "other" reveals its text field; unticking hides it and drops focus so the
            // hidden field does not keep the keyboard.
            cbOther.setOnCheckedChangeListener { _, checked ->
                etOther.visibility = if (checked) View.VISIBLE else View.GONE

                if (!checked)
                    etOther.clearFocus()
            }

            // Pressing done in the "other" field submits the form as the positive button would.
            etOther.setOnEditorDone { submit() }

            // The employee spinner starts hidden here; setBusinessSetup shows it again only for
            // AGENCY.
            cvBusinessAge.visibility = View.GONE
            cvBusinessSetup.visibility = View.VISIBLE
            sIndustry?.visibility = View.GONE
            sEmployees.visibility = View.GONE
            sRole.visibility = View.GONE
            llServices.visibility = View.VISIBLE

            // A saved ordinal wins over the cached company_status. A cached value that does not
            // name a BusinessSetup is logged and leaves both buttons unselected. Cache.details
            // must be non-null by this point.
            if (savedInstanceState != null && savedInstanceState.containsKey(SETUP_KEY))
                setBusinessSetup(BusinessSetup.values()[savedInstanceState.getInt(SETUP_KEY)])
            else Cache.details!!["company_status"]?.firstOrNull()?.let {
                try {
                    setBusinessSetup(BusinessSetup.valueOf(it.toEnumName()))
                } catch (e: Throwable) {
                    // The catch takes every Throwable, so cancellation is rethrown to keep
                    // coroutine cancellation working.
                    if (e is CancellationException)
                        throw e

                    2.logMessage(e.messageOrClassName())
                }
            }

            // Each cached answer is matched to a checkbox by enum ordinal, so llServices must hold
            // one CheckBox per BusinessService in declaration order. For example, the constant
            // with ordinal 2 ticks the third child. submit() reads the boxes back the same way.
            Cache.details!!["dorderio_specific_use"]?.let { answers ->
                answers.forEach { useCase ->
                    val matched = try {
                        val tag = BusinessService.valueOf(useCase.toEnumName())
                        (llServices.getChildAt(tag.ordinal) as CheckBox).isChecked = true
                        true
                    } catch (e: Throwable) {
                        if (e is CancellationException)
                            throw e

                        2.logMessage(e.messageOrClassName())
                        false
                    }

                    // Answers that aren't a known service may carry the free text of the "other" option
                    if (!matched && useCase.startsWith(BusinessService.OTHER_SERVICE.toApiValue())) {
                        // Reverses the format submit() builds, which is the other-service API
                        // value plus a space and the text. The prefix is removed and the rest is
                        // trimmed into the field.
                        etOther.setText(useCase.removePrefix(BusinessService.OTHER_SERVICE.toApiValue()).trim())
                        cbOther.isChecked = true
                    }
                }
            }
        } else {
            // Form for all other user types: age buttons, industry picker, employee and role
            // spinners.
            bNotLaunched.setOnClickListener(::onNotLaunchedClick)
            bNew.setOnClickListener(::onNewClick)
            bEstablished.setOnClickListener(::onEstablishedClick)

            // The industry spinner never opens its own dropdown; onCategoryFieldTouch opens the
            // category picker, and the choice comes back through onEventMainThread.
            sIndustry?.setOnTouchListener(::onCategoryFieldTouch)

            if (savedInstanceState != null && savedInstanceState.containsKey(AGE_KEY))
                setBusinessAge(BusinessAge.values()[savedInstanceState.getInt(AGE_KEY)])
            else Cache.details!!["company_status"]?.firstOrNull()?.let {
                try {
                    setBusinessAge(BusinessAge.valueOf(it.toEnumName()))
                } catch (e: Throwable) {
                    if (e is CancellationException)
                        throw e

                    2.logMessage(e.messageOrClassName())
                }
            }

            // A saved category is restored directly. Otherwise the cached industry alias is looked
            // up in Cache.sortedGroups on the IO dispatcher, with the progress view shown
            // meanwhile.
            if (savedInstanceState != null && savedInstanceState.containsKey(CATEGORY_KEY)) {
                setCategory(
                    savedInstanceState.getJson<BusinessCategory>(CATEGORY_KEY)!!
                )
            } else Cache.details!!["company_industry"]?.firstOrNull()?.let { industry ->
                // Look up the cached category to fill the spinner
                setProgressVisibility(View.VISIBLE)

                launchWithDispatcher(scope = lifecycleScope, dispatcher = ioDispatcher) {
                    reference.get()?.activity?.hideKeyboard()

                    val category = Cache.sortedGroups.firstOrNull { it.alias == industry }

                    // Progress is hidden on the UI thread. If no group has the alias, the spinner
                    // stays empty and category stays null.
                    onUiThread {
                        setProgressVisibility(View.GONE)

                        if (category != null)
                            setCategory(category)
                    }
                }
            }

            // BUSINESS users are taken to be founders: the role spinner is hidden and preset, so
            // submit()'s role check passes. The +1 skips the placeholder at position 0, so ordinal
            // 0 maps to position 1.
            if (userType == UserType.BUSINESS) {
                sRole.visibility = View.GONE
                sRole.setSelection(BusinessRole.FOUNDER_CEO.ordinal + 1)
            } else
                Cache.details!!["role"]?.firstOrNull()?.let {
                    // A stored role with no matching BusinessRole is logged and the spinner stays
                    // on the placeholder, like the company status lookups.
                    try {
                        sRole.setSelection(BusinessRole.valueOf(it.toEnumName()).ordinal + 1)
                    } catch (e: IllegalArgumentException) {
                        2.logMessage(e.messageOrClassName())
                    }
                }
        }

        // Applies to both forms. The cached size is prefixed with "N" to form the enum name, which
        // mirrors submit() dropping the first character of the API value. Unlike the other
        // lookups, this valueOf is not wrapped in a try.
        Cache.details!!["company_size"]?.firstOrNull()?.let {
            sEmployees.setSelection(BusinessEmployees.valueOf("N${it.toEnumName()}").ordinal + 1)
        }
    }

    /**
     * Returning true consumes every touch so the spinner's own dropdown never opens. The picker is
     * shown only on ACTION_UP, so one tap opens it once.
     */
    private fun onCategoryFieldTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            (toolbarActivity)?.showDialogScreen(DialogScreen.BUSINESS_CATEGORY_PICKER)
        }

        return true
    }

    private fun onAgencyClick(button: View) {
        setBusinessSetup(BusinessSetup.AGENCY)
    }

    private fun onFreelancerClick(button: View) {
        setBusinessSetup(BusinessSetup.FREELANCER)
    }

    /**
     * The missing user type is raised with the stored "prefsKeyDetails" pref as its message,
     * reported, and the user is sent back to pick a type.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (userType == null) {
            val e = IllegalStateException(prefs.getString("prefsKeyDetails"))
            error(e)
            activity?.reportError(throwable = e)
            showDialog(DialogScreen.SETUP_USER_TYPE)
        }
    }

    /**
     * Receives the category chosen in the picker dialog.
     */
    fun onEventMainThread(event: BusEvent) {
        if (event.command == "cmdCategorySelected")
            setCategory(event.data as BusinessCategory)
    }

    /**
     * Only the picks made through the setters are saved; spinner positions and checkbox states are
     * not written here.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        businessAge?.let { outState.putInt(AGE_KEY, it.ordinal) }
        businessSetup?.let { outState.putInt(SETUP_KEY, it.ordinal) }
        category?.let { outState.putJson(CATEGORY_KEY, it) }
    }

    private var category: BusinessCategory? = null
    /**
     * The category is stored before the activity check. When activity is null, the return leaves
     * setCategory with the category kept but the spinner unchanged.
     */
    fun setCategory(category: BusinessCategory) {
        category.clearCategories()

        this.category = category
        sIndustry?.let { spinner ->
            spinner.adapter = ArrayAdapter(activity ?: return, R.layout.item_spinner, arrayOf(category.title ?: getStringRes(R.string.error))).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }
        }
    }

    private var businessAge: BusinessAge? = null
    /**
     * The picked age button gets a gray2 background and gray7 text; the other two get background
     * resource 0 and gray5 text.
     */
    fun setBusinessAge(age: BusinessAge) {
        businessAge = age

        flNotLaunched.setBackgroundColorRes(if (age == BusinessAge.NOT_LAUNCHED) R.color.gray2 else 0)
        bNotLaunched.setTextColorRes(if (age == BusinessAge.NOT_LAUNCHED) R.color.gray7 else R.color.gray5)

        flNew.setBackgroundColorRes(if (age == BusinessAge.NEW) R.color.gray2 else 0)
        bNew.setTextColorRes(if (age == BusinessAge.NEW) R.color.gray7 else R.color.gray5)

        flEstablished.setBackgroundColorRes(if (age == BusinessAge.ESTABLISHED) R.color.gray2 else 0)
        bEstablished.setTextColorRes(if (age == BusinessAge.ESTABLISHED) R.color.gray7 else R.color.gray5)
    }

    private var businessSetup: BusinessSetup? = null
    /**
     * Same highlighting as setBusinessAge. The employee spinner is visible only for AGENCY, and
     * submit() reads an employee count only in that case.
     */
    fun setBusinessSetup(setup: BusinessSetup) {
        businessSetup = setup

        sEmployees.visibility = if (setup == BusinessSetup.AGENCY) View.VISIBLE else View.GONE

        flAgency.setBackgroundColorRes(if (setup == BusinessSetup.AGENCY) R.color.gray2 else 0)
        bAgency.setTextColorRes(if (setup == BusinessSetup.AGENCY) R.color.gray7 else R.color.gray5)

        flFreelancer.setBackgroundColorRes(if (setup == BusinessSetup.FREELANCER) R.color.gray2 else 0)
        bFreelancer.setTextColorRes(if (setup == BusinessSetup.FREELANCER) R.color.gray7 else R.color.gray5)
    }

    private fun submit() {
        // Services come from the checkbox positions: each checked child at index i becomes
        // BusinessService.values()[i]. Other user types get an empty list.
        val services = if (userType != UserType.CLIENTS) emptyList<BusinessService>() else (0 until llServices.childCount).mapNotNull { position ->
            if ((llServices.getChildAt(position) as CheckBox).isChecked)
                BusinessService.values()[position]
            else null
        }

        // CLIENTS checks run in order: the setup must be chosen, then at least one service must be
        // ticked. The first failure shows a toast at its field.
        if (userType == UserType.CLIENTS && businessSetup == null)
            cvBusinessSetup.showToast(R.string.select_an_option)
        else if (userType == UserType.CLIENTS && services.isEmpty())
            llServices.showToast(R.string.please_select_at_least_one_option)
        else if (userType == UserType.CLIENTS) {
            // While the progress view is visible a request is already pending, so repeated taps
            // send nothing.
            if (mainProgress?.visibility != View.VISIBLE) {
                setProgressVisibility(View.VISIBLE)

                // Spinner position 0 is the placeholder. For example, position 3 maps to
                // values()[2], and no position counts as null.
                val employees = if (businessSetup == BusinessSetup.AGENCY && sEmployees.selectedItemPosition > 0) BusinessEmployees.values()[sEmployees.selectedItemPosition - 1] else null
                // For example, OTHER_SERVICE with the text "Catering" becomes its API value plus "
                // Catering"; with empty text, only the API value is sent.
                val apiValues = services.map { it.toApiValue() + if (it == BusinessService.OTHER_SERVICE && etOther.trimmedText.isNotEmpty()) " ${etOther.trimmedText}" else "" }

                // Each service becomes its own "dorderio_specific_use" pair, and company_size is
                // an empty string when there is no employee count. onFailure hides the progress
                // view so the user can submit again; andDo runs the analytics and navigation.
                activity?.openWithExtras(
                    "company_status" to businessSetup!!.toApiValue(),
                    "company_size" to employees?.toApiValue()?.substring(1).orEmpty(),
                    *apiValues.map {
                        "dorderio_specific_use" to it
                    }.toTypedArray(),
                    onFailure = { _ ->
                        setProgressVisibility(View.GONE)
                        true
                    },
                    andDo = {
                        businessSetup!!.toApiValue().let {
                            Analytics.logEvent("company_status", mapOf("value" to it))
                        }

                        employees?.toApiValue()?.substring(1)?.let {
                            Analytics.logEvent("company_size", mapOf("value" to it))
                        }

                        apiValues.forEach {
                            Analytics.logEvent("dorderio_specific_use", mapOf("value" to it))
                        }

                        showDialog(if ((employees?.count ?: 0) > 9) DialogScreen.SETUP_LEAD else DialogScreen.SETUP_FORMATS)
                    }
                )
            }
        } else if (businessAge == null)
            cvBusinessAge.showToast(R.string.select_an_option)
        else if (sEmployees.selectedItemPosition == 0)
            sEmployees.showToast(R.string.select_an_option)
        else if (sRole.selectedItemPosition == 0)
            sRole.showToast(R.string.select_an_option)
        else if (mainProgress?.visibility != View.VISIBLE) {
            setProgressVisibility(View.VISIBLE)

            // The industry is optional. Without a category, an empty alias is sent and the
            // company_industry analytics event is skipped.
            val catName = category?.alias.orEmpty()
            // Both spinners are past the placeholder here, so subtracting 1 gives a valid enum
            // index.
            val employees = BusinessEmployees.values()[sEmployees.selectedItemPosition - 1]
            val role = BusinessRole.values()[sRole.selectedItemPosition - 1]

            activity?.openWithExtras(
                "company_status" to businessAge!!.toApiValue(),
                "company_industry" to catName,
                "company_size" to employees.toApiValue().substring(1),
                "role" to role.toApiValue(),
                onFailure = { _ ->
                    setProgressVisibility(View.GONE)
                    true
                },
                andDo = {

                    Analytics.logEvent("company_status", mapOf("value" to businessAge!!.toApiValue()))

                    if (catName.isNotEmpty()) {
                        Analytics.logEvent("company_industry", mapOf("value" to catName))
                    }

                    val employeesStrVal = employees.toApiValue().substring(1)

                    Analytics.logEvent("company_size", mapOf("value" to employeesStrVal))

                    Analytics.logEvent("role", mapOf("value" to role.toApiValue()))

                    showDialog(if (employees.count > 9) DialogScreen.SETUP_LEAD else DialogScreen.SETUP_FORMATS)

                }
            )

        }
    }

    /**
     * Each age button just calls setBusinessAge, which stores the pick and updates the
     * highlighting of all three buttons.
     */
    private fun onNotLaunchedClick(button: View) {
        setBusinessAge(BusinessAge.NOT_LAUNCHED)
    }

    private fun onNewClick(button: View) {
        setBusinessAge(BusinessAge.NEW)
    }

    private fun onEstablishedClick(button: View) {
        setBusinessAge(BusinessAge.ESTABLISHED)
    }

    override fun onDialogCreated(dialog: AlertDialog) {
        clearStartupPref()

        // getButton returns non-null only after the dialog is shown, which is why the positive
        // handler is attached here and not in onBuildDialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submit() }
    }
}
