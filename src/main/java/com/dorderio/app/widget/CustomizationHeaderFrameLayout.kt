/*
 * Builds a header of an accent strip, a logo and a title for one company, inflated into this frame
 * once its XML children are done. setWorkspace fills all three views, first with the active
 * company. A window-insets listener then pushes them below the status bar, starting from sizes
 * captured right after inflation.
 */
package com.dorderio.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.Company
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.setLogoWithOverrides
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColorOfView
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.util.findToolbarActivity

class CustomizationHeaderFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    lateinit var vBackgroundColor: View
    lateinit var tvTitle: TextView
    lateinit var ivLogo: ImageView

    /**
     * The views are looked up before setWorkspace runs because the lateinit fields it uses throw
     * until they are assigned.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        inflate(context, R.layout.customization_header, this)

        vBackgroundColor = findViewById(R.id.vAccentColor)
        ivLogo = findViewById(R.id.ivLogo)
        tvTitle = findViewById(R.id.tvIndustryName)

        setWorkspace(getActiveCompany())

        // These sizes are read once so every insets pass adds to the same base. Reading them
        // inside the listener would stack the inset on each dispatch, for example 24 and then 48.
        val backgroundHeight = vBackgroundColor.layoutParams.height
        val logoTopMargin = (ivLogo.layoutParams as MarginLayoutParams).topMargin
        val titleTopMargin = (tvTitle.layoutParams as MarginLayoutParams).topMargin

        // Push the header content below the status bar while keeping the inflated sizes as the base
        setOnApplyWindowInsets { insets ->
            val inset = insets.systemWindowInsetTop
            with(this) {
                vBackgroundColor.layoutParams.height = backgroundHeight + inset
                (ivLogo.layoutParams as MarginLayoutParams).topMargin = logoTopMargin + inset
                (tvTitle.layoutParams as MarginLayoutParams).topMargin = titleTopMargin + inset
                requestLayout()
            }
        }
    }

    /**
     * Only the accent strip is tinted, not the frame itself.
     */
    override fun setBackgroundColor(color: Int) {
        vBackgroundColor.setBackgroundColor(color)
    }

    fun setTitle(text: String) {
        tvTitle.text = text
    }

    /**
     * An explicit title wins. Otherwise a public parent gives its name, a separator and the
     * workspace string, and with no parent the company name is used. The separator is a space only
     * on a wide, non-compact toolbar activity, so a parent named Acme stays on one line there and
     * takes two lines elsewhere.
     */
    fun setWorkspace(workspace: Company, title: String? = null) {
        setBackgroundColor(workspace.accentColor ?: accentColorOfView(this))

        setTitle(
            title ?: workspace.publicParentCompany?.companyName?.let { parentCompanyName ->
                "${parentCompanyName}${
                    findToolbarActivity(context)?.let { activity -> if (activity.isWide && !activity.isCompact) ' ' else '\n' }
                        ?: '\n'
                }${R.string.workspace.getStringRes()}"
            } ?: workspace.companyName
        )

        ivLogo.setLogoWithOverrides(overrideCompany = workspace)
    }
}
