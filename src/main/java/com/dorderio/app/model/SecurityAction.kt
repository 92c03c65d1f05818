package com.dorderio.app.model

import android.graphics.drawable.Drawable
import com.dorderio.core.base.resString
import com.dorderio.businesscards.R

/**
 * The PDF security tools: protecting a PDF with a password or removing it, unlocking a protected
 * PDF, redacting content and removing metadata.
 */
enum class SecurityAction(
    override val titleRes: Int,
    override val descriptionRes: Int?,
    override val iconRes: Int?,
    override val isFree: Boolean,
    /** The action takes a protection away, so it needs no new password. */
    val removesProtection: Boolean = false
) : ActionBarHost {
    UNLOCK(R.string.unlock_pdf, R.string.unlock_pdf_description, R.drawable.ic_lock_open_24dp, true, removesProtection = true),
    SET_PASSWORD(R.string.set_password, R.string.set_password_description, R.drawable.ic_lock_24dp, false),
    REMOVE_PASSWORD(R.string.remove_password, R.string.remove_password_description, R.drawable.ic_lock_open_24dp, false, removesProtection = true),
    SECURE(R.string.secure_pdf, R.string.secure_pdf_description, R.drawable.ic_lock_24dp, false),
    REDACT(R.string.redact_pdf, R.string.redact_pdf_description, R.drawable.ic_lock_24dp, false),
    METADATA(R.string.remove_metadata, R.string.remove_metadata_description, R.drawable.ic_lock_24dp, false);

    /** Key used in analytics and upgrade reasons, e.g. "set_password". */
    val key: String
        get() = name.lowercase()

    override val title: String
        get() = resString(titleRes)

    /**
     * Whether the picker lists all of the user's PDFs. Actions that take a protection away work on
     * a protected file picked from the device, so their list starts empty.
     */
    val showsAllFiles: Boolean
        get() = !removesProtection

    override val icon: Drawable?
        get() = null

    companion object {
        /** The security actions this device can run. */
        fun supported(): List<SecurityAction> = entries
    }
}
