/*
 * Lists every PaymentMethod value and, on a tap, posts a "cmdExecuteAction" bus event with that
 * method and the dialog's id extra, then dismisses. Unlike the create picker, the id goes in the
 * event's id field, not count.
 */
package com.dorderio.app.widget

import android.view.View
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.fragment.OptionsDialogFragment
import com.dorderio.core.util.idExtra
import com.dorderio.businesscards.R

class PaymentMethodPicker : OptionsDialogFragment<PaymentMethod>() {
    private val title = "Payment Methods"

    override var textColorAttr = R.color.iconActive

    /**
     * GOOGLE gets 0 instead of the inherited icon attribute; all other methods keep the base
     * lookup.
     */
    override fun getItemIconAttr(position: Int, item: PaymentMethod): Int =
        if (item == PaymentMethod.GOOGLE) 0 else super.getItemIconAttr(position, item)

    override fun onItemClick(v: View, index: Int) {
        BusEvent("cmdExecuteAction", obj = items[index], id = idExtra().toInt()).post()
        dismiss()
    }

    override fun getItemsOrNull() = PaymentMethod.values().toList()

    override val name get() = title

    override val titleResId: Int get() = R.string.payment_method
}
