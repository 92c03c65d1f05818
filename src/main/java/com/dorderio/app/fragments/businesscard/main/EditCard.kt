package com.dorderio.app.fragments.businesscard.main

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.tour.QrFields
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.isValidSlug
import com.dorderio.app.viewmodel.businesscard.CardCreationResult
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.app.viewmodel.qrcode.FieldViewState
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewMode
import com.dorderio.app.viewmodel.qrcode.QrViewState
import com.dorderio.app.viewmodel.qrcode.Validation
import com.dorderio.businesscards.R
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.util.uiDispatcher
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The fields of a saved digital card, edited in CardEditorActivity; the activity's save button
 * sends them. The card view model is the activity's, shared with the activity.
 */
class EditCard : QrFields() {

    override val screen = Screen.EDIT_CARD

    override val mode = QrViewMode.DigitalCard

    val cardViewModel: DigitalCardViewModel by createViewModelLazy(
        DigitalCardViewModel::class,
        EditCardViewModelStoreProducer(this),
        EditCardCreationExtrasProducer(null, this),
        EditCardViewModelFactoryProducer(this)
    )

    /** The editor content, hidden while the card preview is open. */
    val loadingView: View get() = recyclerView

    override val footerCount: Int get() = 1

    override fun createAdapter(): RecyclerView.Adapter<RecyclerItemHolder<QrViewField>> = QrViewFieldAdapter(this, viewModel)

    override fun getLayoutResId(viewType: Int): Int = when (viewType) {
        Recycler.VIEW_TYPE_FOOTER -> R.layout.item_digital_card_add_extra_info_button
        else -> R.layout.item_qr_field
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<QrViewField> = when {
        viewType == Recycler.VIEW_TYPE_FOOTER -> FooterViewHolder(this, v)
        viewType == SLUG_VIEW_TYPE -> SlugViewHolder(this, v)
        else -> super.createViewHolder(v, viewType)
    }

    /** The slug row gets a view type of its own, so its holder is never reused for another field. */
    override fun getItemViewType(position: Int): Int =
        if (items[position] == QrViewField.Slug) SLUG_VIEW_TYPE else super.getItemViewType(position)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)
        setProgressVisibility(View.VISIBLE)
        viewLifecycleOwner.lifecycleScope.launch { cardViewModel.state.collect(LoadingStateCollector(this@EditCard)) }

        cardViewModel.events.onEach { event ->
            when (event) {
                is CardCreationResult.ProgressState -> setProgressVisibility(if (event.isVisible) View.VISIBLE else View.GONE)
                CardCreationResult.SlugProgressState -> showSlugValidation(FieldViewState(validation = Validation.PROGRESS))
                CardCreationResult.SlugCheckSuccessState -> showSlugValidation(FieldViewState())
                is CardCreationResult.SlugErrorState -> showSlugValidation(FieldViewState(validation = Validation.ERROR, fieldMessage = event.message))
                else -> {}
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /** The list holds the fields that are visible now, so a field shown or hidden adds or drops its row. */
    override suspend fun renderState(newState: QrViewState): Boolean {
        withContext(uiDispatcher()) {
            val visibleFields = getItemsOrNull()
            if (visibleFields != items) setItems(visibleFields)
        }
        return super.renderState(newState)
    }

    private fun showSlugValidation(viewState: FieldViewState) {
        viewModel.updateFieldViewState(QrViewField.Slug, viewState)
        if (QrViewField.Slug in items) notifyItemChanged(QrViewField.Slug, QrViewFieldAdapter.VALIDATION_PAYLOAD)
    }

    /** Shows the company logo picked for the card; the local file, once loaded, is the one uploaded. */
    fun showLogo(brandKitId: String, logoPath: String?, logoUrl: String?) {
        setImage(QrViewField.AddLogo.name, logoPath ?: logoUrl, logoUrl)
        cardViewModel.uploadLogo(logoPath, includingAutoDetected = true, editViewModel = viewModel)
    }

    override fun onEventMainThread(event: BusEvent) {
        super.onEventMainThread(event)
        when (event.key) {
            "cmdCompanyLogoSelected" -> lifecycleScope.launch { updateEventLogo(event) }
        }
    }

    /** The card link row: the typed link is checked with the server while typing. */
    class SlugViewHolder(private val editCard: EditCard, v: View) : RecyclerItemHolder<QrViewField>(editCard, v) {
        private val inputLayout: TextInputLayout = v.findViewById(R.id.til)
        private val progressBar: ProgressBar? = v.findViewById(R.id.progressBar)
        private var binding = false

        init {
            inputLayout.editText?.doAfterTextChanged { text ->
                if (binding) return@doAfterTextChanged
                val slug = mapSlug(text?.toString())
                editCard.viewModel.updateField(QrViewField.Slug, slug)
                if (slug.isValidSlug()) editCard.cardViewModel.checkSlug(slug)
            }
        }

        override fun bind(position: Int, item: QrViewField) {
            val fieldState = editCard.viewModel.fields[item] ?: return
            inputLayout.hint = item.title
            val editText = inputLayout.editText
            if (editText != null && editText.text.toString() != fieldState.value) {
                binding = true
                editText.setText(fieldState.value)
                binding = false
            }
            showValidation(fieldState.viewState)
        }

        fun showValidation(viewState: FieldViewState) {
            progressBar?.isVisible = viewState.validation == Validation.PROGRESS
            inputLayout.error = if (viewState.validation == Validation.ERROR) viewState.fieldMessage else null
        }

        companion object {
            /** The link as the server takes it: trimmed, lower case, words joined by dashes. */
            @JvmStatic
            fun mapSlug(slug: String?): String = slug.orEmpty().trim().lowercase().replace(Regex("\\s+"), "-")
        }
    }

    /** The row under the fields: deletes the card after the user confirms. */
    class FooterViewHolder(private val editCard: EditCard, v: View) : RecyclerItemHolder<QrViewField>(editCard, v, false) {
        init {
            v.findViewById<android.widget.Button>(R.id.bAddMoreInfo)?.apply {
                setText(R.string.remove)
                setOnClickListener { confirmDelete() }
            }
        }

        private fun confirmDelete() {
            val context = editCard.context ?: return
            val cardId = editCard.cardViewModel.card?.id ?: return
            AlertDialog.Builder(context)
                .setMessage(R.string.are_you_sure_q)
                .setPositiveButton(R.string.yes) { _, _ -> editCard.cardViewModel.deleteCard(context, cardId) }
                .setNegativeButton(R.string.no) { dialog, _ -> onDialogClick(dialog) }
                .show()
        }

        override fun bind(position: Int, item: QrViewField) {}

        companion object {
            /** Closes the dialog; true: the click was handled. */
            @JvmStatic
            fun onDialogClick(dialog: DialogInterface): Boolean {
                dialog.dismiss()
                return true
            }
        }
    }

    /** The card's primary or secondary colour, as the color field of the editor that holds it. */
    class NestedColorPicker(val field: QrViewField) {
        companion object {
            @JvmStatic
            fun createPrimary() = NestedColorPicker(QrViewField.BackgroundColorPicker)

            @JvmStatic
            fun createSecondary() = NestedColorPicker(QrViewField.BarcodeColorPicker)
        }
    }

    companion object {
        private const val SLUG_VIEW_TYPE = 1000
    }
}
