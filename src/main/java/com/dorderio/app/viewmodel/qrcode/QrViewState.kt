package com.dorderio.app.viewmodel.qrcode

import com.dorderio.app.utilities.prefs
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

/**
 * Defaults are computed once at construction from viewMode, so copying with a new viewMode keeps
 * the old lock and pro flags unless they are passed again.
 */
data class QrViewState(
    val viewMode: QrViewMode = QrViewMode.QrLink,
    val digitalCardTextFields: Map<QrViewField, QrViewFieldState> = basicFields.associateWith {
        /**
         * Only the name fields start visible on a digital card; all other basic fields start
         * hidden.
         */
        QrViewFieldState(it.defaultValue, isHidden = !nameFields.contains(it))
    },
    val businessCardTextFields: Map<QrViewField, QrViewFieldState> = companyFields.associateWith {
        QrViewFieldState(it.defaultValue, isHidden = !profileFields.contains(it))
    },
    val personalCardTextFields: Map<QrViewField, QrViewFieldState> = socialFields.associateWith {
        QrViewFieldState(it.defaultValue, isHidden = !companyProfileFields.contains(it))
    },
    val contactCardTextFields: Map<QrViewField, QrViewFieldState> = contactFields.associateWith {
        // Every contact field starts hidden.
        QrViewFieldState(it.defaultValue, isHidden = true)
    },
    val websiteLinkTextFields: Map<QrViewField, QrViewFieldState> = urlOnlyFields.associateWith {
        QrViewFieldState(it.defaultValue, isHidden = true)
    },
    val commonQrFields: Map<QrViewField, QrViewFieldState> = designFields.associateWith {
        // Only the two color pickers and the margin adjuster get a numeric default taken from the
        // field's own default; every other design field uses -1 and starts hidden.
        QrViewFieldState(it.defaultValue, defaultValue = when (it) {
            QrViewField.BarcodeColorPicker, QrViewField.BackgroundColorPicker,
            QrViewField.MarginAdjuster -> it.defaultValue.toInt()
            else -> -1
        }, isHidden = when (it) {
            QrViewField.BarcodeColorPicker, QrViewField.BackgroundColorPicker,
            QrViewField.MarginAdjuster -> false
            else -> true
        })
    },
    val customBackgroundColor: Int? = null,
    val isInsertButtonLocked: Boolean = viewMode != QrViewMode.QrLink && viewMode.isLocked(),
    val isQrCodeColorPickerLocked: Boolean = !viewMode.isColorPickerFree() && viewMode.isLocked(),
    val showModal: QrViewModal? = null,
    val includeQr: Boolean = viewMode == QrViewMode.DigitalCard ||
            prefs.getBoolean("prefsKeyAddQrToWallet", viewMode.hasProDefaults() ||
                    Firebase.remoteConfig.getBoolean("add_qr_to_wallet")),
    val wideLogo: Boolean = false,
    val shownDigitalCardInput: Boolean = false,
    val uploadLogoInQr: Boolean = viewMode.hasProDefaults(),
    val removeBranding: Boolean = viewMode.hasProDefaults(),
    val useCustomSlug: Boolean = false,
    val isCustomSlugLocked: Boolean = viewMode.isLocked(),
){
    // Picks the field map that the current view mode edits; any mode not matched below falls back
    // to the digital card fields.
    val textFieldsForMode: Map<QrViewField, QrViewFieldState>
        get() = when {
            viewMode == QrViewMode.QrLink -> websiteLinkTextFields
            viewMode == QrViewMode.QrContactCard -> contactCardTextFields
            viewMode == QrViewMode.PersonalCard -> personalCardTextFields
            viewMode == QrViewMode.BusinessCard -> businessCardTextFields
            else -> digitalCardTextFields
        }
}
