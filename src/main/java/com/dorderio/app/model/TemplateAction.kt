package com.dorderio.app.model

import android.graphics.drawable.Drawable
import androidx.annotation.StringRes
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.TitledIconInfo

/**
 * The actions offered for a template in the template options; the order here is the display
 * order. The automation actions carry a badge.
 */
enum class TemplateAction(
    override val title: String,
    override val iconRes: Int?,
    @StringRes val badgeRes: Int? = null
) : TitledIconInfo {
    VIEW("View", null),
    EDITOR("Open in editor", R.drawable.ic_edit_24dp),
    AUTOMATION("Auto create", R.drawable.ic_autocreate_24dp, R.string.beta),
    AUTOMATION_ALL("Auto create collection", R.drawable.ic_autocreate_24dp, R.string.beta),
    MANAGE("Manage", null);

    override val icon: Drawable?
        get() = null

    override val titleRes: Int?
        get() = null
}
