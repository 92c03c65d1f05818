/*
 * Handles a print-order API response for OrderPrintActivity by parsing the JSON result into a
 * PrintOrder, copying over the activity's parsed PDF and, when empty, its encoded id, and storing
 * the returned options. If the order comes back with options, a country code and a product type,
 * it becomes the activity's order and is bound directly. If only the product type is missing but
 * product types are offered, one is picked and the order is updated, after which the earlier
 * selections are reapplied. Otherwise the response status chooses between an error that finishes
 * the activity, a not-supported screen, or a support offer.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.isUnrecoverable
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.cutOut
import com.dorderio.app.utilities.offerSupport
import com.dorderio.app.utilities.showError
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.toObject
import org.json.JSONObject

internal class RequestOrderHandler(
    private val activity: OrderPrintActivity,
    private val productType: String?,
    private val joParams: JSONObject
) {

    suspend fun handle(response: ApiResult<JSONObject>) {

        // These values are read before the response replaces activity.printOrder, so the update
        // callback below can restore them.
        val subProductType = activity.printOrder?.subProductType
        val coatingType = activity.printOrder?.coatingType
        val colorType = activity.printOrder?.colorType
        val size = activity.printOrder?.size
        val paperSize = activity.printOrder?.paperSize
        val sideType = activity.printOrder?.sideType
        val quantity = activity.printOrder?.quantity

        val printOrder = response.result?.toString()?.toObject<PrintOrder>()
        printOrder?.project?.parsedPdf = activity.project.parsedPdf
        // When the project is null, the safe call on the next line assigns nothing, so only an
        // existing project with an empty id gets the activity's id.
        if (printOrder?.project == null || printOrder.project?.encodedIdValue.isNullOrEmpty())
            printOrder?.project?.encodedId = activity.project.encodedId
        if (printOrder != null) activity.printOptions = printOrder.options

        val types = printOrder?.options?.productTypes

        if (printOrder?.options != null && !printOrder.countryCode.isNullOrEmpty() &&
            !printOrder.productType.isNullOrEmpty()
        ) {
            activity.printOrder = printOrder
            activity.bindOrder(printOrder, printOrder.options)
        } else if (printOrder?.options != null && !printOrder.countryCode.isNullOrEmpty() &&
            !types.isNullOrEmpty()
        ) {
            // For example, a requested "flyer" that appears in types is kept; a null or unlisted
            // type falls back to the first offered type.
            printOrder.productType = if (productType != null && productType in types)
                productType
            else
                types.first()

            // The callback runs after this update and writes the saved non-null selections back
            // over the new order.
            activity.update(
                printOrder,
                andDo = { _, _ ->
                    // Restore the selections made before the order was reloaded
                    if (subProductType != null) {
                        activity.printOrder?.subProductType = subProductType
                    }
                    if (coatingType != null) {
                        activity.printOrder?.coatingType = coatingType
                    }
                    if (colorType != null) {
                        activity.printOrder?.colorType = colorType
                    }
                    if (size != null) {
                        activity.printOrder?.size = size
                    }
                    if (paperSize != null) {
                        activity.printOrder?.paperSize = paperSize
                    }
                    if (sideType != null) {
                        activity.printOrder?.sideType = sideType
                    }
                    if (quantity != null) {
                        activity.printOrder?.quantity = quantity
                    }
                    activity.printOrder?.let {
                        // A second update is needed so the restored selections take effect.
                        activity.update(it)
                    }
                }
            )
        } else {
            if (response.status.isUnrecoverable()) {
                activity.showError()
                activity.finish()
            } else when (response.status) {
                // 406 and 412 both count as print not supported rather than as errors worth a
                // support report.
                406, 412 -> activity.onPrintNotSupported()
                else -> {
                    activity.offerSupport(onSent = { activity.finish() }) {
                        activity.contactSupport { errorDetails ->
                            putErrorDetails(response, errorDetails)
                        }
                    }
                }
            }
        }

        // This runs after every branch, including the failure paths that finish the activity.
        activity.setProgressVisibility(8)
    }

    /**
     * Builds the support report, for example a 500 status gives reason "print_order_500", plus the
     * request params, the status and the raw result when there is one.
     */
    private fun putErrorDetails(
        response: ApiResult<JSONObject>,
        errorDetails: JSONObject
    ) {
        errorDetails.put("reason", "print_order_${response.status}")
        errorDetails.put("request_params", joParams)
        errorDetails.put("http_status", response.status)
        response.result?.let { errorDetails.put("http_result", it) }

        // The exception is never thrown, and only its trimmed stack trace is stored.
        errorDetails.put("error", Exception("Unable to parse print order on ${response.status}").stackTraceString().cutOut())
    }
}
