package com.dorderio.app.jobs

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.upgradeIntent
import com.dorderio.app.widget.PaymentMethodPicker
import com.dorderio.businesscards.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentMethodsTest {
    @Test
    fun paymentMethodPickerOpensFromTheUpgradeScreen() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(UpgradeActivity::class.java, app.upgradeIntent("Upgrade")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // Releasing a touch on the payment method row opens the payment methods dialog instead of a dropdown.
        val row = activity.findViewById<View>(R.id.sPaymentMethod)
        row.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()

        // It lists Google Play and card payment.
        val picker = activity.supportFragmentManager.findFragmentByTag("PaymentMethodPicker") as PaymentMethodPicker
        assertEquals(listOf(PaymentMethod.GOOGLE, PaymentMethod.CARD), picker.items.toList())

        // Picking card payment hands the choice back to this upgrade screen, which pays by card.
        picker.onItemClick(row, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PaymentMethod.CARD, activity.paymentMethod)
    }
}
