/*
 * Shows the shipping methods offered for a print order as a horizontal, selectable list once a
 * delivery address is known, then sends the order, address and chosen method on to the payment
 * screen. The base class's address flow drives it: onCreateView either reuses a known address or
 * fetches saved addresses, and onAddressUpdated picks a method before setting the items. The
 * shippingMethod field is shared by click handling, binding and the summary refresh.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.model.Address
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.ShippingMethod
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.currencyFormatOf
import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toObject
import com.google.gson.reflect.TypeToken
import kotlin.LazyThreadSafetyMode

class OrderPrintDeliveryActivity : OrderPrintAddressActivity() {

  override fun isFullSpan(position: Int) = items[position] == shippingMethod

  override val emptyMessageRes get() = R.string.to_see_shipping_costs_please_add_your_delivery_address

  override val emptyItemLayout get() = R.layout.item_shipping_method_empty
  /**
   * The same address id becomes both the recipient and the billing address, and a null address
   * clears both.
   */
  override fun PrintOrder.applyAddress(address: Address?) {
    recipientAddressId = address?.id
    billingAddressId = address?.id
  }

  override fun onItemClick(v: View, position: Int) {
    val newItem = items[position]
    val oldItem = shippingMethod

    // A click on the selected method does nothing; otherwise both the old and new rows are redrawn
    // so the highlight moves.
    if (oldItem != newItem) {
      shippingMethod = items[position]

      if (oldItem != null)
        notifyItemChanged(oldItem)

      notifyItemChanged(position)

      refreshOrderSummary()
    }
  }

  override fun proceedWithOrder(address: Address, shippingMethod: ShippingMethod) {
    // The method goes through JSON into a map so that promise_uid can be dropped before logging;
    // if that conversion yields null, a placeholder map is logged.
    Analytics.logEvent("Print with shipping", shippingMethod.toJson().toObject(object : TypeToken<MutableMap<String, Any?>>() {})?.apply { remove("promise_uid") } ?: mapOf("method" to "deserialization_error"))

    startActivityForResult(
      intentFor<OrderPrintPaymentActivity>(
        "argPrintOrder" to order.toJson(),
        "argPrintAddress" to address.toJson(),
        "argPrintShippingMethod" to shippingMethod.toJson()
      ),
      9002
    )
  }

  override val layoutResId get() = R.layout.activity_order_print_delivery

  /**
   * Falls back to an empty list when the order has no options or no shipping methods.
   */
  override fun getItemsOrNull() = order.options?.shippingMethods ?: emptyList()

  override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

  override fun getLayoutResId(viewType: Int) = R.layout.item_shipping_method

  override fun clearCache() {
    updateLayoutManager()
    (layoutManager as? LinearLayoutManager)?.orientation = LinearLayoutManager.HORIZONTAL
  }

  override fun onCreateView(savedInstanceState: Bundle?) {
    super.onCreateView(savedInstanceState)
    // With no address yet, the selection is cleared and saved addresses are fetched, so
    // order.countryCode must be non-null here or !! throws.
    address?.let { onAddressUpdated(it) } ?: run {
      onAddressSelected(null)
      showAddress()
      fetchExistingAddresses(order.countryCode!!)
    }
  }

  override fun onAddressSelected(address: Address?, fromUserAction: Boolean) = Unit

  override fun onAddressUpdated(address: Address?) {
    val items = getItemsOrNull()
    // Keep the selected shipping method if it is still offered, else pick a matching one or the cheapest
    if (shippingMethod != null && shippingMethod in items)
      setItems(items)
    else {
      // A prior method that matches wins; otherwise the cheapest wins, and a missing price counts
      // as the highest. For example, prices 5.0, null and 3.5 pick 3.5, and an empty list leaves
      // it null.
      shippingMethod = items.indexOfFirst { it.matches(shippingMethod) }
        .takeIf { it != -1 }
        ?.let { items[it] }
        ?: items.minByOrNull { it.price ?: Double.MAX_VALUE }

      setItems(items)
    }

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (savedInstanceState == null)
      Analytics.logSimpleEvent("Order print delivery")
  }

  override fun notifyLayoutDone() = Unit

  inner class ViewHolder(v: View) : Holder(v) {
    val shipping by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvShipping) }
    private val shippingPrice by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvShippingPrice) }
    private val shippingTime by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvShippingTime) }

    override fun bind(position: Int, item: ShippingMethod) {
      val items = getItemsOrNull()

      this@OrderPrintDeliveryActivity.onLaidOut { list ->
        if (position == dataPosition) {
          (itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
            // Half of the list width, or 3/7 of it when there are more than two items
            val w =
              (list.width - list.paddingLeft - list.paddingRight) *
                  if (items.size > 2) 4f / 7f else .5f

            // For example, 700 px of inner width with three items gives 400, or 350 with two
            // items, minus both margins.
            width = w.toInt() - leftMargin - rightMargin

            itemView.requestLayout()
          }
        }
      }

      itemView.isSelected = item == shippingMethod

      with(item) {
        shipping.text = name
        shippingPrice.text = currencyFormatOf(order.quote?.currencyCode).format(price ?: 0.0)
        // Each day count falls back to the other and then to 0, so only minDeliveryDays = 3 gives
        // 3 and 3.
        shippingTime.text = getQuantityStringWithArgs(R.plurals.p_get_it_in_d2_to_d1_business_days, maxDeliveryDays ?: minDeliveryDays ?: 0, minDeliveryDays ?: maxDeliveryDays ?: 0)
      }
    }
  }

}
