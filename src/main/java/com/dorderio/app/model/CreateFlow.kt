package com.dorderio.app.model

import android.graphics.drawable.Drawable
import com.dorderio.app.utilities.hasPermission
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.TitledIconInfo

/**
 * The ways to start something new that the create picker offers.
 */
enum class CreateFlow(override val titleRes: Int, override val iconRes: Int) : TitledIconInfo {
    CREATE_NEW(R.string.create_new, R.drawable.ic_templates_24dp),
    EXPLORE_TEMPLATES(R.string.templates, R.drawable.ic_templates_24dp),
    CUSTOM_FORMAT(R.string.custom_format, R.drawable.ic_format_paint_24dp),
    GENERATE(R.string.generate_with_ai, R.drawable.ic_magic_wand_24dp),
    DIGITAL_CARD(R.string.digital_card, R.drawable.ic_contact_page_24dp),
    VIDEO(R.string.video, R.drawable.ic_videocam_24dp),
    SOCIAL(R.string.social_media, R.drawable.ic_share_24dp),
    PRINT(R.string.print, R.drawable.ic_print_24dp),
    ADD_PDF(R.string.add_pdf, R.drawable.ic_picture_as_pdf_24dp),
    CONVERT(R.string.convert_files, R.drawable.ic_picture_as_pdf_24dp),
    ADD_FOLDER(R.string.new_folder, R.drawable.ic_create_new_folder_24dp),

    /** Creating a template of the workspace, which members with the template permission may do. */
    CREATE_TEMPLATE(R.string.create_template, R.drawable.ic_templates_24dp) {
        override fun condition(): Boolean = hasPermission("templates_manage")
    };

    override val icon: Drawable?
        get() = null

    override val title: String?
        get() = null

    /** The name analytics events report, e.g. "explore_templates". */
    val analyticsName: String
        get() = name.lowercase()

    /** Whether the flow is offered to the current user. */
    open fun condition(): Boolean = true

    companion object {
        /** The flows offered to the current user. */
        fun all(): List<CreateFlow> = entries.filter { it.condition() }
    }
}
