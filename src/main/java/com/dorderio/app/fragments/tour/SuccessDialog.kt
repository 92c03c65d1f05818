package com.dorderio.app.fragments.tour

import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.launchCoroutine
import kotlinx.coroutines.delay

class SuccessDialog : DialogScreenFragment() {
    override val name = "Success Dialog"
    override val layoutRes = R.layout.dialog_success
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // The cast fails if the layout's image is not an AnimatedVectorDrawable, so the layout
        // must supply one.
        val ivSuccess = requireView().findViewById<ImageView>(R.id.ivSuccess).drawable as AnimatedVectorDrawable
        ivSuccess.start()

        val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        val tvSubtitle = requireView().findViewById<TextView>(R.id.tvSubtitle)

        // Texts may be passed either as strings or as string resource ids
        val title = arguments?.getString("argTitle")
        // A string argument wins; otherwise the same key is read as a resource id, which is 0 when
        // absent.
        if (title != null) tvTitle.text = title
        else if (arguments != null) tvTitle.setText(arguments!!.getInt("argTitle"))

        val subtitle = arguments?.getString("argSubtitle")
        if (subtitle != null) tvSubtitle.text = subtitle
        else if (arguments != null) tvSubtitle.setText(arguments!!.getInt("argSubtitle"))
    }

    override fun onDialogCreated(dialog: AlertDialog) {
        // Fade out and close automatically after a short pause
        lifecycleScope.launchCoroutine {
            // The delay is tied to lifecycleScope, so a fragment destroyed during the pause never
            // reaches dismiss.
            delay(3500)

            // The fade is awaited before dismiss runs, so it can be seen.
            view?.animate()?.alpha(0f)?.setDuration(450)?.start()
            delay(450)
            dismiss()
        }
    }
}
