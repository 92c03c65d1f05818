/*
 * Shows a bottom-sheet dialog where the user searches for a company logo by website or brand name
 * and picks one from a list. Typed text is passed through the activity-scoped view model's
 * cleanUrl and stored as its slug, which search() checks before asking the view model to search.
 * Two coroutines collect from the view model: events drives progress and error reporting, and
 * state feeds found logos into the list. Tapping a row posts a bus event carrying that logo and
 * closes the dialog.
 */
package com.dorderio.app.fragments.businesscard.dialog

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CardItemType
import com.dorderio.app.model.CompanyLogo
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.viewmodel.businesscard.CardCreationResult
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.base.dismissKeyboard
import com.dorderio.core.base.formatStringOf
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.recycler.loadImage
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.stringOf
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.clearError
import com.dorderio.core.util.isUsable
import com.dorderio.core.util.launchFromStarted
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.onEditorDone
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.screenName
import com.dorderio.core.util.showErrorRes
import com.dorderio.core.util.showErrorText
import com.dorderio.core.util.textValue
import com.dorderio.core.util.toMessage
import com.dorderio.core.util.toast
import com.dorderio.core.util.whenTextChanged
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.flow.collectLatest

class SearchLogo : RecyclerDialogFragment<CompanyLogo>() {
    override val name = "Search Logo"
    override val isPro = false
    override val layout = R.layout.dialog_search_logo
    override val type = DialogScreenFragment.Type.SHEET
    private val viewModel: DigitalCardViewModel by activityViewModels()
    private val searchButton by FragmentLazyView<View>(this, R.id.bSearch)
    private val searchField by FragmentLazyView<EditText>(this, R.id.etSearch)
    val closeButton by FragmentLazyView<View>(this, R.id.ivClose)
    val resultContainer by FragmentLazyView<View>(this, R.id.llResult)

    // Search text, kept in the shared view model
    private var query: String
        /**
         * The property holds nothing itself; reads and writes go to viewModel.slug, so the text
         * outlives this dialog while the activity's view model lives.
         */
        @JvmName("searchQuery") get() = viewModel.slug
        set(value) {
            viewModel.slug = value
        }

    override fun getLayoutResId(viewType: Int) = R.layout.item_brand_logo

    /**
     * Binds one logo row; the image is fitted to its view and falls back to a placeholder drawable
     * if loading fails.
     */
    inner class ViewHolder(v: View) : RecyclerDialogFragment<CompanyLogo>.ItemViewHolder(v) {
        private val logoView: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.ivLogo) }
        private val nameView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvName) }
        val domainView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvDomain) }

        override fun bind(position: Int, item: CompanyLogo) {
            loadImage(item.logoUrlValue, logoView, modification = { it.fit().error(R.drawable.logo_placeholder) })
            nameView.text = item.companyName
            domainView.text = item.domainValue
        }
    }

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        // Pull-to-refresh is turned off, so results only arrive through an explicit search.
        refreshLayout?.isEnabled = false

        val dialog = dialog
        // Resizing the window keeps the search field above the keyboard instead of under it.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // The result area stays hidden until a progress event or a logo list arrives.
        resultContainer.visibility = View.GONE

        closeButton.setOnClickListener {
            dismissKeyboard()
            dismiss()
        }

        searchField.onLaidOut {
            // Give the sheet a moment to settle before opening the keyboard
            runDelayed(100L) {
                // After the 100 ms delay the fragment may be gone, so the keyboard is only shown
                // if it is still usable.
                if (isUsable) {
                    activity?.showKeyboard(this)
                }
            }
        }
        searchButton.setOnClickListener {
            search()
        }
        searchField.onEditorDone {
            search()
        }
        // Each change rewrites the slug with cleaned text. The button follows the raw text s,
        // while search() checks the cleaned slug, so input that cleans to empty still enables the
        // button and then gets the empty-field error.
        searchField.whenTextChanged { s, _, _, _ ->
            query = viewModel.cleanUrl(searchField.textValue())
            searchField.clearError()
            searchButton.isEnabled = s.isNotEmpty()
        }

        // Runs after the text watcher is attached, so the prefilled text also sets the slug and
        // the button state.
        prefillSearch()
        observeViewModel()
    }

    /**
     * Once the list has been laid out, the progress indicator is hidden.
     */
    override fun notifyLayoutDone() {
        hideProgress()
    }

    override fun onItemClick(v: View, position: Int) {
        BusEvent("cmdCompanyLogoSelected", screenName(), obj = items[position]).post()
        dismiss()
    }

    /**
     * Falls back to logos cached under the current slug, or an empty list if none are cached.
     */
    override fun getItemsOrNull(): List<CompanyLogo> = Cache.companyLogos[viewModel.slug] ?: emptyList()

    fun prefillSearch() {
        val companyWebsite = CardItemType.COMPANY_WEBSITE
        val company = CardItemType.COMPANY
        // Priority: an existing slug, else the card's website item (skipped when empty), else the
        // company name, else an empty string; the last three are all passed through cleanUrl.
        val name = nullIfEmpty(viewModel.slug)
            ?: viewModel.cleanUrl(nullIfEmpty(viewModel.card?.findItemValue(companyWebsite)) ?: viewModel.card?.findItemValue(company)
            ?: "")
        searchField.setText(name)
        searchField.setSelection(searchField.text.length)
    }

    fun search() {
        // For example, slug "a" has length 1 and gets the at-least-2-characters error, while "ab"
        // goes on to the search.
        if (viewModel.slug.isEmpty()) {
            searchField.showErrorRes(R.string.enter_company_website_or_brand_name)
        } else if (viewModel.slug.length < 2) {
            searchField.showErrorText(toMessage(formatStringOf(R.string.at_least_d_characters, 2)))
        } else {
            hideKeyboard(searchField)
            // The search gets the application context and is skipped when the fragment has no
            // activity.
            activity?.applicationContext?.let { viewModel.searchLogo(it, viewModel.slug) }
        }
    }

    private fun observeViewModel() {
        launchFromStarted {
            // collectLatest cancels handling of an earlier event when a newer one arrives.
            viewModel.events.collectLatest { result ->
                when (result) {
                    is CardCreationResult.ErrorState -> {
                        hideProgress()

                        // Errors are only reported on the onboarding logo screen; elsewhere only
                        // the progress is hidden. A message ending with the support address opens
                        // contact support with the error instead of a toast.
                        if (screenName() == Screen.CARD_ONBOARDING_LOGO.name) {
                            if (result.message.endsWith(stringOf(R.string.support_at_app_com))) {
                                activity?.contactSupport(result.error)
                            } else {
                                toast(result.message)
                            }
                        }
                    }
                    is CardCreationResult.ProgressState -> {
                        resultContainer.visibility = View.VISIBLE
                        if (result.isVisible) showProgress() else hideProgress()
                    }
                    CardCreationResult.SuccessState -> {
                        hideProgress()
                    }
                    else -> {}
                }
            }
        }

        launchFromStarted {
            viewModel.state.collect { state ->
                if (state.logos != null) {
                    resultContainer.visibility = View.VISIBLE
                    setItems(state.logos)
                    hideProgress()
                    emptyView?.visibility = View.GONE
                }
            }
        }
    }
}
