/*
 * Lets the user rename the current company's workspace and choose its domain, then sends both to
 * the repository. The name field drives the domain field: each name edit rewrites the domain as a
 * lowercase slug while the domain watcher is detached. Direct domain edits run a debounced
 * existence check that enables or disables submit and sets the taken error. Submitting validates
 * both fields, calls updateWorkspace, refreshes company data in parallel and shows a dialog on
 * success, or offers support on failure when nothing is purchased. Field text survives recreation
 * through the saved instance state bundle.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.text.TextWatcher
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Company
import com.dorderio.app.network.Repository
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.isPurchased
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.showSupport
import com.dorderio.app.utilities.showSupportDialog
import com.dorderio.app.utilities.usageCompany
import com.dorderio.app.utilities.usageCompanyId
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.FieldErrorClearer
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.addOnTextChanged
import com.dorderio.core.util.clearError
import com.dorderio.core.util.getTextInputLayout
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchUiNow
import com.dorderio.core.util.setErrorFromResource
import com.dorderio.core.util.setErrorText
import com.dorderio.core.util.textOrNull
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.trimmedOrNull
import com.dorderio.core.util.uiDispatcher
import dagger.hilt.android.AndroidEntryPoint
import app.dispatch.CoroutineDispatchers
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

@AndroidEntryPoint
class UpdateWorkspace : HiltScreenFragment() {

    /**
     * Bundle keys for the two field texts, written in onSaveInstanceState and read back in
     * onViewCreated2.
     */
    companion object {
        const val COMPANY_NAME_KEY = "COMPANY_NAME"
        const val COMPANY_DOMAIN_KEY = "COMPANY_DOMAIN"
    }

    @Inject
    lateinit var repository: Repository

    @Inject
    @Named("Dispatchers")
    lateinit var dispatchers: CoroutineDispatchers

    override val screen = Screen.UPDATE_WORKSPACE

    override val layoutRes: Int = R.layout.fragment_update_workspace

    /**
     * Resolved once on first access; its domain prefills the domain field, or an empty string when
     * it is null.
     */
    private val company: Company? by lazy { usageCompany() }

    private val submitButton: View? by FragmentLazyView(this, R.id.bSubmit, true)
    private val nameField: EditText? by FragmentLazyView(this, R.id.etWorkspaceName, true)
    private val domainField: EditText? by FragmentLazyView(this, R.id.etWorkspaceUrl, true)

    /** Checks the domain as it is typed; detached while the domain is derived from the name. */
    private var domainWatcher: TextWatcher? = null

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        submitButton?.setOnClickListener { createWorkspace() }

        nameField?.addOnTextChanged { s, _, _, _ -> onNameTextChanged(s) }
        domainField?.apply {
            // Set before the watcher is attached at the end of this block, so the prefill starts
            // no existence check.
            setText(company?.domain ?: "")
            showKeyboard()
            getTextInputLayout()?.suffixText = SupportContact.domainSuffix()
            domainWatcher = addOnTextChanged { s, _, _, _ -> onDomainTextChanged(s) }
        }

        // The name is restored first because its listener rewrites the domain; restoring the
        // domain afterwards makes the saved domain win and, with the watcher now attached, starts
        // a check.
        savedInstanceState?.apply {
            nameField?.setText(getString(COMPANY_NAME_KEY, ""))
            domainField?.setText(getString(COMPANY_DOMAIN_KEY, ""))
        }
    }

    /**
     * Always reports the back press as handled once the default handling has run.
     */
    override fun onBackPressed(): Boolean {
        super.onBackPressed()
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(COMPANY_NAME_KEY, nameField?.textOrNull)
        outState.putString(COMPANY_DOMAIN_KEY, domainField?.textOrNull)
    }

    /**
     * Detaching the watcher keeps the derived text from starting an existence check. Example: "My
     * Shop!" becomes "my shop!", then "my-shop!", and the filter drops "!" to give "my-shop".
     */
    private fun onNameTextChanged(s: CharSequence) {
        if (s.isNotEmpty())
            nameField?.clearError()

        domainField?.apply {
            domainWatcher?.let { removeTextChangedListener(it) }
            setText(
                s.toString()
                    .toLowerCaseLocaleIndependent()
                    .replace(" ", "-")
                    .filter { it.isLetterOrDigit() || it == '-' }
            )
            domainWatcher?.let { addTextChangedListener(it) }
        }
    }

    /**
     * Pending debounced existence check; each new check cancels it so only the latest domain is
     * looked up.
     */
    private var checkJob: Job? = null

    /**
     * For "ab" submit is enabled and no check runs; for "acme" or the digit-only "123" submit is
     * disabled and checkCompany runs, which returns early for digits only and leaves submit
     * disabled.
     */
    private fun onDomainTextChanged(s: CharSequence) {
        setDomainError(false)
        // Short domains keep submit enabled so that validation reports the length on submit
        submitButton?.isEnabled = s.trim().length < 3 && !TextUtils.isDigitsOnly(s.trim())

        if (submitButton?.isEnabled == true)
            return

        checkCompany()
    }

    private fun checkCompany() {
        checkJob?.cancel()

        // The domain suffix and anything after it are dropped when present; a null or blank
        // remainder ends the check with no request.
        val s = domainField?.textOrNull?.substringBefore(SupportContact.domainSuffix())?.trimmedOrNull ?: return

        if (TextUtils.isDigitsOnly(s))
            return

        checkJob = lifecycleScope.launch {
            // Waiting inside the job debounces typing: an edit within 500 ms cancels this job
            // before the request is sent.
            delay(500L)

            val result = repository.checkCompanyExists(s)

            // A successful lookup means the domain already exists, so submit stays off with the
            // taken error; a failure is read as free. Any other result leaves submit as it was.
            if (result is ApiResult.Success<*, *>) {
                submitButton?.isEnabled = false
                setDomainError(true)
            }

            if (result is ApiResult.Failure<*, *>) {
                submitButton?.isEnabled = true
                setDomainError(false)
            }
        }
    }

    /**
     * Validation errors accumulate so both fields can show an error together; a null field or null
     * text returns without any feedback.
     */
    private fun createWorkspace() {
        val nameField = nameField ?: return
        val domainField = domainField ?: return

        var error = false

        FieldErrorClearer.clearErrors(nameField, domainField)

        val name = nameField.textOrNull ?: return
        val domain = domainField.textOrNull ?: return

        if (name.isEmpty()) {
            nameField.setErrorFromResource(R.string.please_enter_a_name)
            error = true
        }

        // Counts raw characters, spaces included, so "ab" fails with the three-character error.
        if (domain.count() < 3) {
            domainField.setErrorText(getStringWithArgs(R.string.at_least_d_characters, 3))
            error = true
        }

        if (!error) {
            lifecycleScope.launchUiNow {
                setLoading(true)

                val result = repository.updateWorkspace(usageCompanyId, name, domain)

                if (result is ApiResult.Success<*, *>) {
                    // Both refreshes run concurrently on their own dispatchers, and joinAll waits
                    // for both before loading ends and the result is set.
                    listOf(
                        launch(uiDispatcher) { repository.fetchCompanyDetails() },
                        launch(ioDispatcher) { repository.fetchCompanies() }
                    ).joinAll()

                    setLoading(false)
                    activity?.setResult(Activity.RESULT_OK)
                    toolbarActivity?.showDialogScreen(DialogScreen.BUSINESS_UNLOCKED)
                } else if (result is ApiResult.Failure<*, *>) {
                    val status = result.status
                    val errorData = result.errorData

                    // Only users without a purchase see the support dialog; its key carries the
                    // status, so 403 gives "update_workspace_403", and the purchase support
                    // request receives the reason, status and error data.
                    if (!isPurchased(activity)) {
                        activity?.showSupportDialog("update_workspace_$status") {
                            activity?.showSupport(Support.PURCHASE) {
                                it.put("reason", "update_workspace")
                                it.put("http_status", status)
                                it.put("http_result", errorData)
                            }
                        }
                    }

                    setLoading(false)
                }
            }
        }
    }

    private fun setDomainError(on: Boolean) {
        if (on)
            domainField?.setErrorText(getStringRes(R.string.this_domain_is_taken_or_reserved), false)
        else
            domainField?.clearError()
    }

    /**
     * Submit is enabled whenever loading ends, regardless of the last domain check.
     */
    private fun setLoading(loading: Boolean) {
        setMainProgressVisibility(if (loading) View.VISIBLE else View.GONE)
        submitButton?.isEnabled = !loading
    }
}
