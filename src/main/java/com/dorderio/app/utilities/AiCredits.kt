/*
 * Shows a sheet with the user's AI credit usage: a text giving the percent used, an
 * available-of-total count line and a progress bar of the percent left. On creation it draws from
 * the local count, then waits for the app to be ready, asks the repository for the server count
 * and redraws. A credit-changed bus event redraws from the local count again. The upgrade button
 * opens the upgrade screen.
 */
package com.dorderio.app.utilities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isGone
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BusEvent
import com.dorderio.app.network.model.ApiResult
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.localizeFloatWithSeparator
import com.dorderio.core.base.localizeInt
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class AiCredits : DialogScreenFragment() {
    override val name = "AI Credits"
    override val type = DialogScreenFragment.Type.SHEET
    override val layoutResId: Int
        get() = R.layout.dialog_ai_credits

    private val messageView by FragmentLazyView<TextView>(this, R.id.tvMessage)
    private val creditView by FragmentLazyView<TextView>(this, R.id.tvCredit)
    val progressBar by FragmentLazyView<ProgressBar>(this, R.id.progressAiCredits)

    private fun onMoreCreditClick(v: View) {
        activity.openUpgradeScreen("AI credits")
    }

    /**
     * The default argument is read on each call, so calls without an argument always show the
     * current local count.
     */
    fun showCredits(availableCredits:Int = availableAiCredits()) {
        val totalCredits = totalAiCredits()
        // Float math keeps fractions, e.g. 37 of 200 credits gives 18.5 percent left. A total of
        // zero yields NaN, for which the bar shows 0 as the menu's credit indicator does.
        val percentLeft = availableCredits * 100f / totalCredits
        // With 18.5 percent left this gives 81.5 percent used.
        val used = 100 - percentLeft

        val s = used.let {
            // Tests the first decimal digit: 81.5 becomes 815, and 815 mod 10 is 5, so the value
            // keeps its decimals; 80.0 gives 0 and prints as "80". 81.04 also prints as "81". For
            // NaN both checks fall to 0.
            if ((10 * it).toInt() % 10 > 0)
                localizeFloatWithSeparator(it)
            else localizeInt(it.toInt())
        }

        messageView.text =
            getStringWithArgs(R.string.you_have_used_s_percent_of_your_ai_credits, s)

        creditView.text =
            getStringWithArgs(R.string.d1_of_d2, availableCredits, totalCredits)
        // The count line stays visible unless the remote config flag is true.
        creditView.isGone = Firebase.remoteConfig.getBoolean("hide_credits_amount")

        // The guard matters because roundToInt throws on NaN, which a zero total produces.
        progressBar.progress = if (totalCredits > 0) percentLeft.roundToInt() else 0
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(savedInstanceState: Bundle?) {
        val suffix = getStringRes(R.string.ai_credits)
        var sep = ""
        // The suffix is joined straight onto the app name unless it already contains a space or a
        // hyphen.
        if (suffix.contains(' ') || suffix.contains('-')) {
            sep = " "
        }

        requireView().findViewById<TextView>(R.id.tvTitle).text =
            SupportContact.appName() + sep + suffix

        requireView().findViewById<View>(R.id.bMoreCredit).setOnClickListener(::onMoreCreditClick)

        showCredits()

        // Refresh with the server's count, falling back to the locally known one
        lifecycleScope.launch {
            // Waits so the repository is not used before the app has finished starting.
            awaitAppReady()

            val result = Dorderio.repository.fetchCredit()
            if (result is ApiResult.Success<*, *>) {
                // The result data is read as any Number and cut to an Int.
                onCreditsLoaded((result.data as Number).toInt())
            } else {
                showCredits()
            }
        }
    }

    private fun onCreditsLoaded(availableCredits: Int) {
        showCredits(availableCredits)
    }

    /**
     * Only the credit-changed command is handled, and it redraws with the local count, not a new
     * server fetch.
     */
    fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdNotifyCreditChanged" -> showCredits()
        }
    }
}
