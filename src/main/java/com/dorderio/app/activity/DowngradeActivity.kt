package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.androidOrderIds
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.bind
import com.dorderio.core.util.textOrNull
import kotlinx.coroutines.launch

/**
 * Cancelling the subscription: the user picks a reason and may add a comment. From the app
 * ("argFromInApp", the default), a Play Store subscription is cancelled through the store and any
 * other one through the server; when the store has already cancelled it (argFromInApp false), the
 * feedback is only recorded.
 */
class DowngradeActivity : ToolbarActivity() {

    override val layoutId: Int
        get() = R.layout.activity_downgrade

    val reasonGroup: RadioGroup by bind(R.id.rgReasons)
    val etComments: EditText by bind(R.id.etComments)
    private val rootLayout: View by bind(R.id.llRoot)
    private val cancelButton: Button by bind(R.id.bCancelSubscription)
    private val keepButton: Button by bind(R.id.bKeepSubscription)

    val isFromInApp: Boolean
        get() = intent.getBooleanExtra("argFromInApp", true)

    /** The store order of the subscription, once known. */
    var purchaseOrderId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, ::onApplyWindowInsets)

        // Nothing is sent until a reason is picked
        cancelButton.isEnabled = reasonGroup.checkedRadioButtonId != View.NO_ID
        reasonGroup.setOnCheckedChangeListener { _, checkedId -> cancelButton.isEnabled = checkedId != View.NO_ID }

        if (!isFromInApp)
            keepButton.visibility = View.GONE
        keepButton.setOnClickListener {
            Analytics.logEvent("Subscription kept", emptyMap())
            finish()
        }

        cancelButton.setOnClickListener {
            lifecycleScope.launch {
                if (!isFromInApp || purchaseOrderId != null || androidOrderIds().isNotEmpty())
                    PurchaseFlowHandler(this@DowngradeActivity)()
                else
                    cancelOnServer()
            }
        }
    }

    /** Cancels a subscription that was not bought through the Play Store. */
    private suspend fun cancelOnServer() {
        val reason = resources.getResourceEntryName(reasonGroup.checkedRadioButtonId).substring(2)
        val comment = etComments.textOrNull

        showProgress(R.string.loading)
        FirestarterK(env = AppConfig.apiUrl, endpoint = "payment/profiles/me", method = MethodType.DELETE) { result ->
            hideProgress()
            if (result != null)
                CancellationResultHandler(this, reason, comment)(result)
        }
    }

    /** Whether the screen can still take the result of a store query. */
    fun isReady(): Boolean = !isFinishing && !isDestroyed

    fun trackCancellation(reason: String?, comment: String?) {
        Analytics.logEvent(
            "Subscription cancelled",
            mapOf("reason" to (reason ?: ""), "comment" to (comment ?: ""), "in_app" to isFromInApp.toString())
        )
    }

    companion object {
        /** Keeps the form clear of the system bars. */
        @JvmStatic
        fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(left = bars.left, right = bars.right, bottom = bars.bottom)
            return insets
        }
    }
}
