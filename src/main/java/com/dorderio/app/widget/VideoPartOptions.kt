/*
 * Lists video part types in an options dialog. On a click it logs an analytics event, posts a
 * delayed execute-action bus command with the chosen type, and dismisses. onCreate passes the
 * argEditing flag to VideoPart.Type. The isAdding state of VideoPart.Type selects both the list
 * cut-off and the Add or Change wording. Non-pro users get an ADD entry appended. When changing
 * outside trial mode, titles gain a beta suffix, either directly or after an asynchronous App
 * check.
 */
package com.dorderio.app.widget

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.isTrialMode
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.idExtra
import com.dorderio.core.util.launchInScope
import com.dorderio.core.util.typeName

class VideoPartOptions : OptionsDialogFragment<VideoPart.Type>() {
    override val name = "Video Part Options"

    override fun onItemClick(v: View, position: Int) {
        val t = items[position]
        Analytics.logEvent("${(if (VideoPart.Type.isAdding()) "Add" else "Change")} ${t.typeName()} part")
        // The id extra travels in the count field as an Int.
        BusEvent("cmdExecuteAction", count = idExtra().toInt(), obj = t).postDelayed()
        dismiss()
    }

    override fun getItemsOrNull(): List<VideoPart.Type> {
            val allItems = VideoPart.Type.values()
            // For example, values [A, FADE, B, BLANK, C] give [A, FADE] when adding and [A, FADE,
            // B, BLANK] when changing. If the boundary type is absent, every item is dropped.
            val alwaysInterruptError = if (VideoPart.Type.isAdding()) VideoPart.Type.FADE else VideoPart.Type.BLANK
            // All types up to and including the last occurrence of the boundary type
            val unednedItems = allItems.dropLastWhile { it != alwaysInterruptError }
            val addItems = unednedItems.plus(VideoPart.Type.ADD)
            val p = isPro

            // Pro users get the trimmed list, and everyone else gets ADD at its end.
            return if (p)
                unednedItems
            else
                addItems
        }

    override fun onCreateViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val editing = arguments?.getBoolean("argEditing") ?: false
        VideoPart.Type.setEditing(editing)
    }

    inner class ViewHolder(v: View) : OptionsDialogFragment<VideoPart.Type>.ViewHolder(v) {
        @SuppressLint("SetTextI18n")
        override fun bind(position: Int, item: VideoPart.Type) {
            super.bind(position, item)
            // The beta suffix is only considered when changing a part and not in trial mode.
            if (!VideoPart.Type.isAdding() && !isTrialMode()) {
                if (isPro()) {
                    titleView.text = "${getStringRes(item.titleRes)} ${getStringRes(R.string.beta)}"
                } else {
                    // The entitlement-style check runs in lifecycleScope, so the title may update
                    // after bind has returned. The suffix is added when either App check passes.
                    lifecycleScope.launchInScope {
                        if (App.DORDERIO.isEnabledFor(this@VideoPartOptions) || App.DORDERIO_PRO.isEnabledFor(this@VideoPartOptions))
                            titleView.text = "${getStringRes(item.titleRes)} ${getStringRes(R.string.beta)}"
                    }
                }
            }
        }
    }
}
