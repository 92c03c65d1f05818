package com.dorderio.app.viewmodel.qrcode

import android.app.Activity
import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.core.content.edit
import androidx.lifecycle.viewModelScope
import com.dorderio.app.model.CardItemType
import com.dorderio.app.model.CompanyLogo.Companion.buildLogoUrl
import com.dorderio.app.model.DigitalCard
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.prefs
import com.google.android.gms.pay.Pay
import com.google.android.gms.pay.PayClient
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State of the QR code and digital card editor. The screen renders [readOnlyState] and reacts to
 * [events]; the view mode survives process death through the saved state.
 */
@HiltViewModel
class QrViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    private val mapper: QrStateToCreateQrMapper,
    application: Application
) : AndroidViewModel(application) {

    val viewState = MutableStateFlow(
        savedStateHandle.get<String>(KEY_VIEW_MODE)
            ?.let { name -> QrViewMode.entries.firstOrNull { it.name == name } }
            ?.let { stateFor(it) }
            ?: QrViewState()
    )

    val readOnlyState: StateFlow<QrViewState> = viewState.asStateFlow()

    /** [readOnlyState] under the name the setup screens use. */
    val uiState: StateFlow<QrViewState> get() = readOnlyState

    /** [readOnlyState] under the name the field lists use. */
    val state: StateFlow<QrViewState> get() = readOnlyState

    private val mutableEvents = MutableSharedFlow<QrViewAction>(extraBufferCapacity = 16)

    val events: SharedFlow<QrViewAction> = mutableEvents.asSharedFlow()

    /** The text fields that the current view mode edits. */
    val fields: Map<QrViewField, QrViewFieldState>
        get() = readOnlyState.value.textFieldsForMode

    /** The chosen background color, or null while none is set. */
    val backgroundColor: Int?
        get() = readOnlyState.value.run {
            customBackgroundColor ?: commonQrFields[QrViewField.BackgroundColorPicker]?.intValue?.takeIf { it != -1 }
        }

    /** The chosen color of the code itself, or null while none is set. */
    val codeColor: Int?
        get() = readOnlyState.value.commonQrFields[QrViewField.BarcodeColorPicker]?.intValue?.takeIf { it != -1 }

    private fun emit(action: QrViewAction) {
        viewModelScope.launch { mutableEvents.emit(action) }
    }

    /** A state for [mode] with the locks and defaults of that mode. */
    private fun stateFor(mode: QrViewMode) = QrViewState(viewMode = mode)

    /** Switches between the link and the contact card code. Field values are kept. */
    fun selectTab(mode: QrViewMode) {
        if (mode == readOnlyState.value.viewMode) return
        savedStateHandle[KEY_VIEW_MODE] = mode.name
        viewState.update {
            it.copy(
                viewMode = mode,
                isInsertButtonLocked = mode != QrViewMode.QrLink && mode.isLocked(),
                isQrCodeColorPickerLocked = !mode.isColorPickerFree() && mode.isLocked(),
                isCustomSlugLocked = mode.isLocked()
            )
        }
        requestPreview()
    }

    fun setMode(mode: QrViewMode) = selectTab(mode)

    /**
     * Opens the editor in [mode]; a [standalone] screen is one outside the design editor (such as
     * the digital card setup). Field values are kept.
     */
    fun setViewMode(mode: QrViewMode = readOnlyState.value.viewMode, standalone: Boolean = false) {
        savedStateHandle[KEY_VIEW_MODE] = mode.name
        viewState.update { it.copy(viewMode = mode, isStandalone = standalone) }
        refreshModeFlags()
        requestPreview()
    }

    /** Works the locks of the current mode out again, e.g. after the paid plan was unlocked. */
    fun refreshModeFlags() {
        viewState.update {
            val mode = it.viewMode
            it.copy(
                isInsertButtonLocked = mode != QrViewMode.QrLink && mode.isLocked(),
                isQrCodeColorPickerLocked = !mode.isColorPickerFree() && mode.isLocked(),
                isCustomSlugLocked = mode.isLocked()
            )
        }
    }

    /** Starts over in [mode], with every field back at its default. */
    fun resetPartial(mode: QrViewMode) {
        savedStateHandle[KEY_VIEW_MODE] = mode.name
        viewState.value = stateFor(mode)
        requestPreview()
    }

    /** Asks the host to render the code of the current state; the result comes back as svg. */
    fun requestPreview() {
        viewModelScope.launch {
            mutableEvents.emit(QrViewAction.GeneratePreview(mapper.map(readOnlyState.value, forPreview = true)))
        }
    }

    /** Tells the screen that the preview field holds a new rendering. */
    fun refreshPreview() {
        emit(QrViewAction.ShowPreview(readOnlyState.value.commonQrFields[QrViewField.QrPreview]?.value.orEmpty()))
    }

    /** Whether [value] is acceptable for [field]; an empty value always is. */
    fun isValidValue(field: QrViewField, value: String): Boolean {
        if (value.isBlank()) return true
        return when {
            field == QrViewField.Email -> Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches()
            field == QrViewField.Phone -> Patterns.PHONE.matcher(value.trim()).matches()
            field.type == QrViewFieldType.TEXT_FIELD_URL -> Patterns.WEB_URL.matcher(value.trim()).matches()
            else -> true
        }
    }

    /** Whether the code can be inserted: a link needs a valid URL, a contact a name, phone or e-mail. */
    fun isInputValid(): Boolean {
        val state = readOnlyState.value
        return if (state.viewMode == QrViewMode.QrLink) {
            val url = state.websiteLinkTextFields[QrViewField.Url]?.value.orEmpty().trim()
            url.isNotEmpty() && url != QrViewField.defaultUrl() && isValidValue(QrViewField.Url, url)
        } else {
            val contact = state.textFieldsForMode
            listOf(QrViewField.FirstName, QrViewField.LastName, QrViewField.Phone, QrViewField.Email)
                .any { !contact[it]?.value.isNullOrBlank() } &&
                    contact.all { (field, fieldState) -> isValidValue(field, fieldState.value) }
        }
    }

    /** Hands the code to the host for insertion, or asks for the upgrade when the mode is locked. */
    suspend fun insert() {
        val state = readOnlyState.value
        if (state.isInsertButtonLocked)
            mutableEvents.emit(QrViewAction.ShowUpgradeScreen("QR code"))
        else if (isInputValid())
            mutableEvents.emit(QrViewAction.InsertQr(mapper.map(state)))
    }

    /** Replaces the state of [field] by [change] of it, in every map of the state that holds it. */
    private fun changeField(field: QrViewField, change: (QrViewFieldState) -> QrViewFieldState) {
        fun Map<QrViewField, QrViewFieldState>.with(): Map<QrViewField, QrViewFieldState> {
            val old = this[field] ?: return this
            return this + (field to change(old))
        }
        viewState.update {
            it.copy(
                digitalCardTextFields = it.digitalCardTextFields.with(),
                businessCardTextFields = it.businessCardTextFields.with(),
                personalCardTextFields = it.personalCardTextFields.with(),
                contactCardTextFields = it.contactCardTextFields.with(),
                websiteLinkTextFields = it.websiteLinkTextFields.with(),
                commonQrFields = it.commonQrFields.with()
            )
        }
    }

    /**
     * Sets the value and/or visibility of [field] wherever the state holds it. A changed value
     * of a field that the code shows renders a new preview.
     */
    fun updateField(field: QrViewField, value: String? = null, isVisible: Boolean? = null) {
        changeField(field) { old -> old.copy(value = value ?: old.value, isVisible = isVisible ?: old.isVisible) }
        if (value != null && (field in urlOnlyFields || field in contactFields || field in designFields))
            requestPreview()
    }

    /** Sets how [field] is shown: whether its server check is running or failed, and its message. */
    fun updateFieldViewState(field: QrViewField, viewState: FieldViewState) =
        changeField(field) { old -> old.copy(viewState = viewState) }

    fun updateFieldValue(field: QrViewField, value: String) = updateField(field, value)

    /** A style picked for the card (by its normalized [name]) is applied to [field]. */
    fun onApplyStyle(field: QrViewField, name: String) = updateField(field, name)

    /** The wallet client the availability checks use. */
    val payClient: PayClient by lazy { Pay.getClient(getApplication()) }

    /** Sets an image field to [url], with [thumbUrl] for showing it in the list. */
    private fun setImage(field: QrViewField, url: String?, thumbUrl: String?) {
        changeField(field) { old -> old.copy(value = url.orEmpty(), thumbUrl = thumbUrl, isVisible = true) }
        if (field in designFields)
            requestPreview()
    }

    /**
     * Sets the logo of the card: the logo field, and the logo or photo field of a personal card. A logo whose [size]
     * is at least twice as wide as high is shown wide.
     */
    fun setLogo(url: String?, thumbUrl: String?, size: Size?) {
        setImage(QrViewField.AddLogo, url, thumbUrl)
        setImage(QrViewField.AddLogoOrPhoto, url, thumbUrl)
        if (size != null && size.height > 0f)
            viewState.update { it.copy(wideLogo = size.width / size.height >= 2f) }
    }

    fun setPhoto(url: String?, thumbUrl: String?) = setImage(QrViewField.AddPhoto, url, thumbUrl)

    fun setCardImage(url: String?, thumbUrl: String?) = setImage(QrViewField.AddCardImage, url, thumbUrl)

    fun setWideLogo() = viewState.update { it.copy(wideLogo = true) }

    /**
     * Sets the logo of the card (the logo field, and the logo or photo field of a personal card) to
     * [url], shown in the list through [previewUrl] when it has one; [size] tells whether it is wide.
     */
    fun updateLogoAndPreview(url: String?, previewUrl: String?, size: Size? = null) {
        setImage(QrViewField.AddLogoOrPhoto, url, previewUrl)
        setLogo(url, previewUrl, size)
        if (url == null)
            viewState.update { it.copy(wideLogo = false) }
    }

    /**
     * Puts the QR code on the wallet card or takes it off. Including it needs the mode unlocked:
     * a locked one asks for the upgrade and leaves it off.
     */
    fun updateIncludeQr(include: Boolean) {
        if (include && readOnlyState.value.isInsertButtonLocked) {
            emit(QrViewAction.ShowUpgradeScreen("Digital card QR code"))
            return
        }
        prefs.edit { putBoolean("prefsKeyAddQrToWallet", include) }
        viewState.update { it.copy(includeQr = include) }
    }

    /** The workspace logo shown while the card has none; [cropSquared] asks for its square rendition. */
    fun logoPlaceholderUrl(cropSquared: Boolean): String? {
        val url = currentCompany()?.logoUrl?.takeIf { it.isNotBlank() } ?: return null
        return if (cropSquared) url.buildLogoUrl(480) else url
    }

    /** The logo the card has been given, or null while it has none. */
    fun getShareUrl(): String? = logoUrlOf(fields).ifEmpty { null }

    /** The title, header and subheader of the card: the company (or handle), the name and the job title. */
    fun loadTexts(): Triple<String, String, String?> =
        walletPassTexts(fields, emptyList()).let { (name, organization, jobTitle) -> Triple(organization, name, jobTitle) }

    fun hasLogo(): Boolean = !readOnlyState.value.commonQrFields[QrViewField.AddLogo]?.value.isNullOrEmpty()

    /** An image row removes its image when it has one, and otherwise asks for one to upload. */
    fun onImageFieldClick(field: QrViewField) {
        if (field == QrViewField.AddLogo && hasLogo())
            updateLogoAndPreview(null, null)
        else if (field != QrViewField.AddLogo &&
            !(fields[field] ?: readOnlyState.value.commonQrFields[field])?.value.isNullOrEmpty())
            setImage(field, null, null)
        else
            emit(QrViewAction.UploadImage(field))
    }

    /** Sets the margin around the code, in modules. */
    fun setMargin(margin: Int) {
        changeField(QrViewField.MarginAdjuster) { it.copy(value = margin.toString(), intValue = margin) }
        requestPreview()
    }

    /** Shows or hides the logo and section rows beside the always shown color and margin rows. */
    fun toggleAdvancedOptions() {
        val advanced = listOf(QrViewField.AddLogo, QrViewField.SectionHeader)
        val show = readOnlyState.value.commonQrFields[QrViewField.AddLogo]?.isVisible != true
        advanced.forEach { updateField(it, isVisible = show) }
    }

    fun showModal(modal: QrViewModal?) = viewState.update { it.copy(showModal = modal) }

    /** The code color can be picked freely only where the mode allows it. */
    fun onBarcodeColorPickerClick() {
        if (readOnlyState.value.isQrCodeColorPickerLocked)
            emit(QrViewAction.ShowUpgradeScreen("QR code color"))
        else
            showModal(QrViewModal.CodeColorPicker)
    }

    private fun setColor(field: QrViewField, color: Int) {
        changeField(field) { it.copy(value = color.toString(), intValue = color) }
        viewState.update { it.copy(showModal = null) }
        requestPreview()
    }

    fun updateBackgroundColor(color: Int) {
        setColor(QrViewField.BackgroundColorPicker, color)
        viewState.update { it.copy(customBackgroundColor = color) }
    }

    fun updateCodeColor(color: Int) = setColor(QrViewField.BarcodeColorPicker, color)

    fun setBackgroundColor(color: Int) = updateBackgroundColor(color)

    fun onColorSelected(color: Int) = updateBackgroundColor(color)

    /** Asks for the upgrade that unlocks [reason]. */
    fun showPurchase(activity: Activity, reason: String) = emit(QrViewAction.ShowUpgradeScreen(reason))

    /** Fills the card fields from a saved digital card; the fields it holds become visible. */
    fun fillFromDigitalCard(card: DigitalCard) {
        CardItemType.entries.forEach { type ->
            val field = type.field ?: return@forEach
            card.findItemValue(type)?.takeIf { it.isNotBlank() }?.let { updateField(field, it, isVisible = true) }
        }
        card.slug?.takeIf { it.isNotBlank() }?.let { updateField(QrViewField.Slug, it, isVisible = true) }
        card.findItemValue(CardItemType.PREFIX)?.takeIf { it.isNotBlank() }?.let { updateField(QrViewField.Title, it, isVisible = true) }
        card.accreditations?.takeIf { it.isNotEmpty() }?.let { updateField(QrViewField.Accreditations, it.joinToString(SEPARATOR), isVisible = true) }
        card.logoUrl?.let { setImage(QrViewField.AddLogo, it, it) }
        card.profilePicUrl?.let { setImage(QrViewField.AddPhoto, it, it) }
        card.coverImageUrl?.let { setImage(QrViewField.AddCardImage, it, it) }
        viewState.update { it.copy(uploadLogoInQr = card.addLogoQr ?: it.uploadLogoInQr) }
    }

    fun setCard(card: DigitalCard) = fillFromDigitalCard(card)

    /** The logo of a wallet pass: the logo, else the logo or photo, else the photo. */
    fun logoUrlOf(fields: Map<QrViewField, QrViewFieldState>): String =
        listOf(QrViewField.AddLogo, QrViewField.AddLogoOrPhoto, QrViewField.AddPhoto)
            .firstNotNullOfOrNull { fields[it]?.value?.takeIf { value -> value.isNotBlank() } }
            .orEmpty()

    /**
     * The header, title and subheader of a wallet pass: the name, the company (or handle, else the
     * first link), and the job title when there is one.
     */
    fun walletPassTexts(fields: Map<QrViewField, QrViewFieldState>, urls: List<String>): Triple<String, String, String?> {
        fun value(field: QrViewField) = fields[field]?.value?.trim().orEmpty()
        val name = listOf(value(QrViewField.FirstName), value(QrViewField.LastName)).filter { it.isNotEmpty() }.joinToString(" ")
        val organization = value(QrViewField.Company).ifEmpty { value(QrViewField.Handle) }.ifEmpty { urls.firstOrNull().orEmpty() }
        return Triple(name, organization.ifEmpty { name }, value(QrViewField.JobTitle).takeIf { it.isNotEmpty() })
    }

    private companion object {
        const val KEY_VIEW_MODE = "argQrViewMode"
    }
}
