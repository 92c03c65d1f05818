/*
 * Shows a bottom-sheet list of addresses read from the "argAddresses" JSON argument and reports
 * the user's choice. Tapping an address or the add row posts a "cmdAddressSelected" bus event
 * carrying the address, or null for the add row, then dismisses the sheet. Closing the sheet
 * without a choice schedules that command as a task instead. Delete buttons send a DELETE request;
 * on success the item leaves both the adapter and the backing list, and the argument JSON is
 * rewritten. onCreate must fill the lateinit list before the adapter reads it.
 */
package com.dorderio.app.widget

import androidx.lifecycle.lifecycleScope
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.ApiEnvironment
import com.dorderio.core.util.warn
import com.dorderio.app.scheduleTask
import com.dorderio.app.model.Address
import com.dorderio.app.model.BusEvent
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.showError
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.gson
import com.dorderio.core.base.serializationGson
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.applyTopInsets
import com.dorderio.core.util.argumentsBundle
import com.dorderio.core.util.reportException
import com.dorderio.core.util.toJson
import com.dorderio.businesscards.R
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.util.concurrent.CancellationException

class AddressPicker : RecyclerDialogFragment<Address>() {

    private lateinit var addresses: MutableList<Address>
    /**
     * Id of one address that cannot be deleted; it is 0 when the argument is absent, and a nonzero
     * value also switches the title to the billing prompt.
     */
    private var preventDeletionAddressId = 0L
    /**
     * Lets onDismiss tell an explicit choice from a plain dismissal.
     */
    private var addressSelected = false

    override val name = "Address Picker"

    override val dialogType = DialogScreenFragment.Type.SHEET

    /**
     * The flag is set before dismiss() because dismissing runs onDismiss, which reads it.
     */
    private fun selectAddress(address: Address?) {
        addressSelected = true
        BusEvent("cmdAddressSelected", data = address, flag = true).postDelayed()

        dismiss()
    }

    override fun onItemClick(v: View, position: Int) = selectAddress(items[position])

    override val headerCount: Int get() = 1

    override fun getItemsOrNull(): List<Address> = addresses

    /**
     * View type -2 gets the add-address layout; onCreateViewHolder checks the same value, so the
     * two must stay in step.
     */
    override fun getLayoutResId(viewType: Int): Int {
        return when (viewType) {
            -2 -> R.layout.item_address_add
            else -> R.layout.item_address
        }
    }

    inner class ViewHolder(v: View) : ItemViewHolder(v) {

        private val nameView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<TextView>(R.id.tvName) }
        private val deleteButton by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById<View>(R.id.bDelete) }

        init {
            deleteButton.setOnPositionClickListener { position ->
                val item = items[position]

                // Repeats the bind-time rule in code, so the protected address is never sent for
                // deletion.
                if (item.id != preventDeletionAddressId) {
                    setProgressVisibility(View.VISIBLE)

                    FirestarterK<JSONObject>(
                        scope = lifecycleScope,
                        endpoint = "business/address/${item.id}",
                        env = ApiEnvironment.currentEnv(),
                        method = MethodType.DELETE
                    ) { result ->
                        setProgressVisibility(View.GONE)

                        val status = result.status
                        // 204 and 404 both count as deleted
                        if (status != 204 && status != 404) {
                            this@AddressPicker.showError()
                        } else {
                            // Removes the item from the adapter and from the backing list. The
                            // argument JSON is then rewritten, so an onCreate after recreation
                            // parses the shortened list rather than the original.
                            this@AddressPicker.remove(item)
                            addresses.remove(item)
                            this@AddressPicker.argumentsBundle().putString(
                                "argAddresses",
                                serializationGson().toJson(addresses, object : TypeToken<MutableList<Address>>() {}.type)
                            )
                        }
                    }
                }
            }
        }

        override fun bind(position: Int, item: Address) {
            nameView.text = item.toString()

            // INVISIBLE rather than GONE keeps the button's space, so row text stays aligned.
            deleteButton.visibility = if (item.id != preventDeletionAddressId) View.VISIBLE else View.INVISIBLE
        }
    }

    inner class AddButtonViewHolder(itemView: View) : NoItemViewHolder(itemView) {

        init {
            // A null address tells the listener that the add row was chosen instead of an existing
            // address.
            itemView.setOnClickListener { selectAddress(null) }
        }
    }

    /**
     * Any view type other than -2 is treated as an address row.
     */
    override fun onCreateViewHolder(v: View, viewType: Int): ItemViewHolder =
        if (viewType == -2) AddButtonViewHolder(v) else ViewHolder(v)

    override fun notifyLayoutDone() = Unit

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        (view?.findViewById<View>(R.id.tvTitle) as? TextView)?.setText(
            if (preventDeletionAddressId != 0L) R.string.select_billing_address
            else R.string.select_delivery_address
        )

        // Adds 14dp to the top inset so the list starts below the sheet's header area.
        recyclerView.applyTopInsets(14.dpToPixelsInt)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Schedules the "cmdAddressSelected" task when the sheet closes without a choice, so that
        // command still runs.
        if (!addressSelected)
            "cmdAddressSelected".scheduleTask()
    }

    override val screenLayoutId: Int
        get() = R.layout.dialog_address_picker

    override val isPro: Boolean
        get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = requireArguments()
        val typeToken = object : TypeToken<MutableList<Address>>() {}
        val json = arguments.getString("argAddresses")
        var parsed: MutableList<Address>? = null

        if (json != null) {
            val type = typeToken.type
            // CancellationException is rethrown so cancellation is not turned into a parse
            // failure; every other throwable becomes a failed Result.
            var result: Result<MutableList<Address>?> = try {
                Result.success(gson.fromJson<MutableList<Address>>(json, type))
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Result.failure(t)
            }

            val error = result.exceptionOrNull()
            if (error == null) {
                parsed = result.getOrNull()
            } else if (error is JsonSyntaxException && error.message?.contains("duplicate key") == true) {
                warn("Duplicate JSON key, falling back to remove duplicates and retry", error)

                // Reparse through a generic object and serialize it again before the typed parse
                result = try {
                    // Parses into an untyped structure, serializes it back with toJson, then runs
                    // the typed parse again. The retry only succeeds if this round trip yields
                    // JSON the typed parse accepts.
                    Result.success(
                        gson.fromJson(json, object : TypeToken<Any>() {})?.let {
                            gson.fromJson<MutableList<Address>>(it.toJson(), type)
                        }
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Result.failure(t)
                }

                val retryError = result.exceptionOrNull()
                if (retryError == null) {
                    parsed = result.getOrNull()
                } else {
                    // Reports the type and the raw JSON; parsed stays null.
                    reportException(Exception("Extra $type cannot be deserialized from $json", retryError))
                }
            } else {
                reportException(Exception("Extra $type cannot be deserialized from $json", error))
            }
        }

        // Throws if the argument was missing, held JSON null, or failed both parses, so the
        // fragment needs a readable "argAddresses" list.
        addresses = parsed!!

        // getLong returns 0 when the key is missing, and 0 means no address is protected.
        preventDeletionAddressId = requireArguments().getLong("argPreventDeletionOfAddressId")
    }
}
