/*
 * Shows a searchable bottom-sheet list of languages and reports the picked one. The list is loaded
 * once through Language.loadLanguages and cached, and the search field filters that cached list on
 * every text change. When a language code arrives as an extra, the first non-null list scrolls to
 * that language a single time. A tap posts a bus event, emits the code on the shared activity view
 * model and closes the sheet.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Language
import com.dorderio.app.utilities.test.languagePicker
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.focus
import com.dorderio.core.util.indexExtra
import com.dorderio.core.util.onTextChange
import com.dorderio.core.util.stringIdExtra
import com.dorderio.core.util.textString
import com.dorderio.core.util.toast
import app.editor.state.EditorEventsViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LanguagePicker : RecyclerDialogFragment<Language>() {

    private val title = "Language Picker"

    override val name get() = title

    override fun getDialogLayoutResId() = R.layout.dialog_language_picker

    val viewModel: EditorEventsViewModel by activityViewModels()

    private var cachedLanguages: List<Language>? = null

    override val isPro get() = false

    override val dialogType = DialogScreenFragment.Type.SHEET

    private val closeButton by FragmentLazyView<View>(this, R.id.bClose)

    private val searchField by FragmentLazyView<TextView>(this, R.id.etSearch)

    /**
     * Read from the extra in onCreate and cleared by the first non-null setItems, so only the
     * initial list triggers the scroll.
     */
    private var scrollToCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        scrollToCode = stringIdExtra()
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        languagePicker.button.close.set(closeButton)
        languagePicker.textField.search.set(searchField)
        // The keyboard starts hidden even though the search field takes focus just below.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        searchField.onTextChange(::onSearchTextChanged)

        searchField.focus()

        closeButton.setOnClickListener { onCloseClicked(it) }
    }

    /**
     * The list is loaded once and cached in cachedLanguages. A null result, such as after the load failed,
     * falls back to an empty list and stays uncached, so a later call tries again.
     */
    override fun getItemsOrNull(): List<Language> = cachedLanguages ?: run {
        (indexExtra() == ElementActionType.AiTranslate.ordinal).let { forGenAi ->
            Language.loadLanguages(activity, !forGenAi, !forGenAi) {
                // The failure callback shows a toast and closes the picker. When the index extra
                // matches AiTranslate's ordinal, both boolean flags above are passed as false, and
                // otherwise as true.
                onItemsFailed()
            }.also { cachedLanguages = it }
        } ?: emptyList()
    }

    val isSheetExpandable get() = true

    override fun notifyLayoutDone() {}

    override fun onItemClick(v: View, position: Int) {
        // Both the bus event and the view model's message flow receive the selection before the
        // sheet closes, so listeners on either channel see it.
        BusEvent("cmdLanguageSelected", items[position]).post()
        viewModel.messages.tryEmit(items[position].code)
        dismiss()
    }

    /**
     * Filtering also goes through here, so every search keystroke passes this override.
     */
    override fun setItems(items: Collection<Language>?) {
        super.setItems(items)

        if (items != null) {
            scrollToCode?.let { code ->
                scrollToCode = null

                lifecycleScope.launch {
                    val position = withContext(backgroundDispatcher()) {
                        items.indexOfFirst { it.code == code }.let {
                            // A list index becomes a view position through getViewPosition. A code
                            // not in the list gives NO_POSITION, which is passed to
                            // scrollToPosition as is.
                            if (it < 0) RecyclerView.NO_POSITION else getViewPosition(it)
                        }
                    }

                    // lifecycleScope runs on the main dispatcher, so the scroll happens on the UI
                    // thread after the background search.
                    scrollToPosition(position, 0)
                }
            }
        }
    }

    override fun getLayoutResId(viewType: Int) = R.layout.item_language

    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    inner class ViewHolder(v: View) : ItemViewHolder(v) {
        // Without synchronization, because binding happens on the main thread only.
        private val nameView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvName) }

        override fun bind(position: Int, item: Language) {
            // Registers each row with the test helper under its language code.
            languagePicker.button.set(itemView, item.code)
            nameView.text = item.nativeName
        }
    }

    private fun onCloseClicked(view: View) {
        dismiss()
    }

    private fun onItemsFailed() {
        toast(R.string.terrible_failure)
        dismiss()
    }

    /**
     * Only the new text matters, so the offsets are ignored.
     */
    private fun onSearchTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = filterItems(s.toString())

    private fun onDismissClicked(view: View) {
        dismiss()
    }

    // An empty query or a missing language list restores the unfiltered list
    private fun filterItems(text: String = searchField.textString()) {
        // Filters the full cached list rather than the shown items, so a shorter query can widen
        // the results again.
        val items = cachedLanguages
        if (text.isNotEmpty() && items != null) {
            setItems(
                items.filterTo(ArrayList()) {
                    // Case-insensitive substring match on the name, the native name or any extra
                    // name, so "ENG" matches "English". A null extraNames counts as no match.
                    it.name.contains(text, true) ||
                            it.nativeName.contains(text, true) ||
                            it.extraNames?.any { it.contains(text, true) } == true
                }
            )
        } else refreshItems()
    }
}
