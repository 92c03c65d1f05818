/*
 * Handles partial rebinds so that a "validation" payload only refreshes the slug row's validation
 * state instead of rebinding the whole row. Any other payload, or an empty payload list, falls
 * back to the base adapter's full bind.
 */
package com.dorderio.app.fragments.businesscard.main

import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerAdapter
import com.dorderio.core.base.recycler.RecyclerItemHolder

class QrViewFieldAdapter(recycler: Recycler<QrViewField>, val vm: QrViewModel) : RecyclerAdapter<QrViewField>(recycler) {
    companion object {
        const val VALIDATION_PAYLOAD = "validation"
    }

    override fun onBindViewHolder(
        holder: RecyclerItemHolder<QrViewField>,
        position: Int,
        payloads: List<Any>
    ) {
        if (payloads.isNotEmpty()) {
            for (payload in payloads) {
                when (payload) {
                    VALIDATION_PAYLOAD -> if (holder is EditCard.SlugViewHolder) {
                        // Maps the adapter position to an item index through the recycler, and
                        // uses index 0 when the recycler is null.
                        val qrField = recycler?.items?.getOrNull(recycler?.getItemIndex(position) ?: 0)
                        // If the field has no view state, this return leaves the whole method, so
                        // any later payloads in the list are skipped.
                        holder.showValidation(vm.fields[qrField]?.viewState ?: return)
                    }
                    else -> {
                        // The first unrecognised payload hands the entire payload list to the base
                        // bind and stops the loop.
                        super.onBindViewHolder(holder, position, payloads)
                        return
                    }
                }
            }
        } else
            super.onBindViewHolder(holder, position, payloads)
    }
}
