/*
 * Shows the credit reward dialog in a toolbar-less container and finishes the activity as soon as
 * any dialog screen reports it closed, so the activity lasts only while the dialog is up.
 */
package com.dorderio.app.activity

import android.content.DialogInterface
import android.os.Bundle
import com.dorderio.app.DialogScreen
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.ensureArguments

class CreditRewardActivity : ContainerActivity(), DialogScreenFragment.OnDialogCloseListener {
    override val toolbarMode: ContainerActivity.ToolbarMode get() = ToolbarMode.NO_TOOLBAR

    /**
     * The dialog name is ignored; any close ends the activity.
     */
    override fun onDialogClosed(name: String, dialog: DialogInterface) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val screen = DialogScreen.CREDIT_REWARD

        if (savedInstanceState == null) {
            val screenFragment = screen.create().apply {
                // The item argument is set only when the caller supplied it, so the 0 default is
                // never passed on.
                if (intent.hasExtra("item"))
                    ensureArguments().putInt("item", intent.getIntExtra("item", 0))
            }

            showDialogScreen(screenFragment)
        }
    }
}
