/*
 * Runs the print-ordering screen for a design. It works out which project pages to print and asks
 * the server for a print order with product options. The user then picks product, finish, colour,
 * size, paper, sides and quantity before the order goes back to the editor. requestOrder creates
 * the order, first loading a stub project or fetching its printable flag. bindOrder checks the
 * order's selections against its options and redraws every control, and update sends changes back
 * with a PUT. When pages cannot be printed, onPrintNotSupported either duplicates the design
 * without those pages or opens a support request.
 */
package com.dorderio.app.activity.main

import androidx.core.view.isVisible
import com.dorderio.app.model.PrintOptions
import com.dorderio.app.model.Project
import com.dorderio.app.model.notifyProjectUpdated
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.companyId
import com.dorderio.app.utilities.showErrorWithSupport
import com.dorderio.app.utilities.showSupportRequest
import com.dorderio.businesscards.R
import com.dorderio.core.util.newIntent
import com.dorderio.core.util.showToastRes
import org.json.JSONArray
import org.json.JSONObject
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuItemCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.PrintPricing
import com.dorderio.app.model.PrintProduct
import com.dorderio.app.model.Size
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.cacheJsonObject
import com.dorderio.app.model.updateProjectInCaches
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.Format
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.alert
import com.dorderio.app.utilities.appLocale
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.countryOverride
import com.dorderio.app.utilities.currencyFormat
import com.dorderio.app.utilities.isProUser
import com.dorderio.app.utilities.isTeamMember
import com.dorderio.app.utilities.jsonToProject
import com.dorderio.app.utilities.loadProject
import com.dorderio.app.utilities.openProUpgrade
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.app.utilities.projectExtra
import com.dorderio.app.utilities.reportError
import com.dorderio.app.utilities.requestJson
import com.dorderio.app.utilities.showNetworkError
import com.dorderio.app.utilities.toPixels
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.trialDaysLeft
import com.dorderio.app.utilities.simCountryCode
import com.dorderio.core.base.colorBackground
import com.dorderio.core.base.colorPlaceholder
import com.dorderio.core.base.colorPopupBackground
import com.dorderio.core.base.parseColorOrNull
import com.dorderio.core.base.pluralFormat
import com.dorderio.core.base.recycler.ActivityNestedRecycler
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.base.resourceId
import com.dorderio.core.base.str
import com.dorderio.core.base.strFormat
import com.dorderio.core.util.TextErrors
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.clearError
import com.dorderio.core.util.extraObject
import com.dorderio.core.util.immediateDispatcher
import com.dorderio.core.util.inflate
import com.dorderio.core.util.intentFor
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.lowerCaseName
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.normalizedCountry
import com.dorderio.core.util.parseHtml
import com.dorderio.core.util.putJsonExtra
import com.dorderio.core.util.reportException
import com.dorderio.core.util.setMaxLineCount
import com.dorderio.core.util.setTextRes
import com.dorderio.core.util.showError
import com.dorderio.core.util.showErrorRes
import com.dorderio.core.util.showErrorTooltip
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toObject
import com.dorderio.core.util.tryOrNull
import com.dorderio.core.util.withPlaceholder
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputLayout
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.ItemPopupMenu as IconPopupMenu
import java.util.Locale
import javax.inject.Inject
import kotlin.math.abs
import kotlin.math.roundToInt

// Sub product types show their options even for a single item, other types need at least two
private fun OrderPrintActivity.PrintOptionSelection.applyItemsVisibility(items: Collection<String>?) {
    // With a collection of size 1, a SUB_PRODUCT_TYPE list is shown (1 > 0) while other types hide
    // it (1 > 1 is false). A null collection counts as size 0 and hides both.
    optionsView.isVisible = (items?.size ?: 0) > if (type == PrintOptions.Type.SUB_PRODUCT_TYPE) 0 else 1
    // The label follows the list, so a hidden list never leaves its heading behind.
    optionsLabel.isVisible = optionsView.isVisible
}

/**
 * Marks the screen busy; 0 is the progress value that makes isIdle return false.
 */
private fun OrderPrintActivity.autoFixForPrintStart() {
    setProgressVisibility(0)
}

/**
 * Notifies listeners of the duplicate with moveToTop set, then starts a fresh OrderPrintActivity
 * for it.
 */
private fun OrderPrintActivity.autoFixForPrintOpen(duplicate: Project) {
    notifyProjectUpdated(this, duplicate, moveToTop = true)

    // All of the duplicate's pages are selected. Request code 9002 is what onActivityResult
    // matches to forward the child's result and finish this screen.
    startActivityForResult(newIntent<OrderPrintActivity>(
            "argProject" to duplicate.toJson(),
            "argPrintPages" to duplicate.pages.indices.toList().toIntArray()
    ), 9002)
}

/**
 * Tells the user about a failed step and then deletes the duplicate design, returning the delete's
 * own result. A retryable failure only shows a connection toast and closes the screen. Any other
 * failure opens an error dialog whose support option attaches the failure details, and cancelling
 * that dialog closes the screen.
 */
private suspend fun OrderPrintActivity.autoFixDeleteDesign(
        wholeResult: ApiResult<JSONArray>,
        duplicate: Project
): ApiResult<JSONObject> {
    if (wholeResult.retryable) {
        showToastRes(R.string.please_check_your_connection)
        finish()
    } else
        showErrorWithSupport(onCancel = { finish() }) {
            showDeleteFailure(wholeResult)
        }

    // The path takes the company id and then the duplicate's encoded id; the delete is issued
    // whichever branch ran above.
    return repository.delete<JSONObject>(
            String.format("brand/companies/%1\$s/designs/%2\$s", companyId, duplicate.encodedId)
    )
}

/**
 * Opens a support request whose JSON payload gets the failed result's status and body through
 * addDeleteResultDetails.
 */
private fun OrderPrintActivity.showDeleteFailure(result: ApiResult<*>) {
    showSupportRequest {
        it.addDeleteResultDetails(result)
    }
}

private fun JSONObject.addDeleteResultDetails(result: ApiResult<*>) {
    // The reason embeds the status, so a 404 status yields print_pages_auto_fix_delete_404; put
    // returns the same object, which lets the two calls chain.
    put("reason", "print_pages_auto_fix_delete_${result.status}").put("http_result", result.result)
}

/**
 * Hilt injects sizeRepository. The state is project, the selected page indices in pages, and the
 * current printOrder with its printOptions. Only printOrder and printOptions are written to saved
 * state; project and pages are rebuilt in onCreate.
 */
@AndroidEntryPoint
class OrderPrintActivity : Hilt_OrderPrintActivity() {
    /**
     * Memory shared by every instance in the process: the id of the last order whose Continue
     * succeeded and its price tiers. onCreateView puts those tiers back when that same order is
     * reopened without quantities.
     */
    companion object {
        private var lastPrintOrderId: String? = null
        private var lastOrderItems: List<PrintPricing>? = null
    }

    @Inject
    lateinit var sizeRepository: SizeRepository

    /**
     * Fills a support request for a new print size. print_pages lists only the selected pages,
     * one-based; for example, index 0 with size name A at 2 by 3 in becomes "1 - (A) 2x3in". A
     * page without a size name omits the part in parentheses.
     */
    private val sizeRequestHandler: (JSONObject) -> Unit = { joData ->
        joData.put("reason", "request_new_print_size")
            .put("project_id", project.encodedId)
            .put("page_ids", JSONArray().apply {
                // page_ids covers every page of the project, selected or not.
                project.pages.forEach { page ->
                    put(page.id)
                }
            })
        joData.put("project_format", project.formatKey)
            .put(
                "print_pages",
                project.pages
                    .mapIndexedNotNull { index, page ->
                        if (pages.contains(index))
                            "${index + 1} - ${if (page.sizeName.isNotEmpty()) "(${page.sizeName}) " else ""}${page.width}x${page.height}${page.unit}"
                        else
                            null
                    }
                    .joinToString()
            )
    }

    /**
     * Internal so the top-level extension helpers in this file can reach it.
     */
    internal val repository: Repository = Dorderio.repository

    /**
     * One selectable list per option row, created in onCreateView and filled by bindOrder.
     */
    private lateinit var productRecycler: PrintOptionSelection
    private lateinit var subProductRecycler: PrintOptionSelection
    private lateinit var coatingTypeRecycler: PrintOptionSelection

    /**
     * Can be replaced after creation: requestOrder swaps in a loaded project for a stub, and
     * autoFixForPrint swaps in the duplicate.
     */
    internal lateinit var project: Project

    /**
     * Set once the order is handed back, either by Continue or by a forwarded child result; finish
     * reports RESULT_CANCELED only while it is false.
     */
    internal var orderSubmitted = false

    /**
     * Restored from saved state or the intent in onCreate, then replaced by each new order's
     * options in requestOrder.
     */
    var printOptions: PrintOptions? = null

    /**
     * The order being edited. Option pickers change it in place, and update replaces it with the
     * server's copy.
     */
    var printOrder: PrintOrder? = null

    /**
     * Zero-based indices into project.pages that are to be printed. The support payloads and
     * onPrintNotSupported read them, and Continue turns the first one into the editor page.
     */
    internal lateinit var pages: IntArray

    /**
     * NONE mode skips locking; the lookup first happens when onCreateView or bindOrder touches the
     * view.
     */
    private val colorInput: EditText by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.etColor) }

    private val paperSizeInput: EditText by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.etPaperSize) }

    private val sideTypeInput: EditText by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.etSideType) }

    private val quantityInput: EditText by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.etQuantity) }

    private val productLabel: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvProduct) }

    private val subProductLabel: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvSubProduct) }

    private val coatingLabel: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvCoatingType) }

    private val colorLabel: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvColor) }

    private val saveLabel: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvSave) }

    private val priceLabel: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvPrice) }

    private val quantityLabel: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvQuantity) }

    private val sideTypeLabel: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tvSideType) }

    private val sizeLayout: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.llSize) }

    private val sizeToggleGroup: MaterialButtonToggleGroup by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.rgSize) }

    private val rvProduct: RecyclerView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.rvProduct) }

    private val rvSubProduct: RecyclerView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.rvSubProduct) }

    private val rvCoatingType: RecyclerView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.rvCoatingType) }

    private val colorLayout: TextInputLayout by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tilColor) }

    private val paperSizeLayout: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tilPaperSize) }

    private val sideTypeLayout: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.tilSideType) }

    private val closeButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bClose) }
    private val continueButton: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById(R.id.bContinue) }

    /**
     * The size list currently drawn in sizeToggleGroup; bindOrder compares against it and rebuilds
     * the buttons only when the list changes.
     */
    private var sizeOptions: List<String>? = null
    /**
     * True while bindOrder adds or checks size buttons, so the checked listener does not treat
     * those checks made in code as user picks.
     */
    private var updatingSizes = false

    override val layoutResId: Int
        get() = R.layout.activity_order_print

    /**
     * The screen counts as idle whenever the progress value is anything other than 0, the value
     * each network path sets while busy.
     */
    fun isIdle(): Boolean = getMainProgressVisibility() != 0

    /**
     * Checks each of the order's selections against its options, then redraws every control. Any
     * selection that is null or not among its options falls back to the first option. Colour
     * options are keyed by sub product type and paper types by coating type, so those keys are
     * settled first. With a null order the rows show placeholders based on the project's print
     * product.
     */
    fun bindOrder(printOrder: PrintOrder?, allOptions: PrintOptions? = printOptions) {
        printOrder?.let {
            if (it.subProductType == null || it.options?.subProductTypes?.contains(it.subProductType) != true) {
                it.subProductType = it.options?.subProductTypes?.firstOrNull()
            }

            if (it.coatingType == null || it.options?.coatingTypes?.contains(it.coatingType) != true) {
                it.coatingType = it.options?.coatingTypes?.firstOrNull()
            }

            // Colour is settled after the sub product type because the colour list is keyed by it;
            // a sub product with no entry leaves color null.
            if (it.color == null || it.options?.colors?.get(it.subProductType)?.contains(it.color) != true) {
                it.color = it.options?.colors?.get(it.subProductType)?.firstOrNull()
            }

            if (it.size == null || it.options?.sizes?.contains(it.size) != true) {
                it.size = it.options?.sizes?.firstOrNull()
            }

            if (it.paperSize == null || it.options?.paperSizes?.contains(it.paperSize) != true) {
                it.paperSize = it.options?.paperSizes?.firstOrNull()
            }

            if (it.sideType == null || it.options?.sideTypes?.contains(it.sideType) != true) {
                it.sideType = it.options?.sideTypes?.firstOrNull()
            }

            // Paper types depend on the coating type settled above. When the current one is
            // invalid, US and Canada prefer the first option containing -lb and other countries
            // the first containing -gsm. For example, US with options [x-gsm, y-lb] picks y-lb; if
            // nothing matches, the first option is used.
            if (it.paperType == null || it.options?.paperTypes?.get(it.coatingType)?.contains(it.paperType) != true) {
                it.paperType = it.options?.paperTypes?.get(it.coatingType)?.let { options ->
                    val weightUnit = when (it.country) {
                        Locale.US.country, Locale.CANADA.country -> "-lb"
                        else -> "-gsm"
                    }

                    options.firstOrNull { option -> option.contains(weightUnit) } ?: options.firstOrNull()
                }
            }

            val qties = it.quantities
            val qty = it.quantity

            // A quantity of 0 counts as none, so with quantities [50, 100] a quantity of 0 or 75
            // becomes 50; an empty list leaves it null.
            if (qty == null || qty == 0 || !qties.contains(qty)) {
                it.quantity = qties.firstOrNull()
            }
        }

        // The project's print product, not the order, decides the placeholder layout before any
        // order exists.
        val proType = project.printProduct

        // Apparel and mugs list sub product types, everything else lists coating types
        val relevantProductType = proType == PrintProduct.T_SHIRT
                || proType == PrintProduct.BAG
                || proType == PrintProduct.MUG

        // The order's product type wins, falling back to the project's.
        val productType = printOrder?.productType ?: project.productType

        // Reset to the copies wording first; the lookup below switches to the quantity wording
        // only when a product-specific title exists.
        quantityLabel.setTextRes(R.string.select_number_of_copies)

        val subProductTitle = productType?.let { type ->
            tryOrNull {
                // Builds a resource name with hyphens turned into underscores, so product type a-b
                // looks up order_printsub_product_typea_b. A missing resource gives 0 and falls
                // back to the default title, as does any exception from the lookup.
                resourceId("order_printsub_product_type" + type.replace('-', '_'), "string").takeIf { it != 0 }?.also {
                    quantityLabel.setTextRes(R.string.select_quantity)
                }
            }
        }
        subProductLabel.setTextRes(subProductTitle ?: R.string.order_printsub_product_typedefault)

        // Product types come from the full options rather than the order, so every product stays
        // selectable.
        productRecycler.setItems(allOptions?.productTypes)
        // Three empty strings render as placeholder tiles while no order exists; clicks on them
        // are ignored because empty items are skipped.
        subProductRecycler.setItems(
            if (printOrder != null) printOrder.options?.subProductTypes
            else if (relevantProductType) listOf("", "", "")
            else null
        )
        coatingTypeRecycler.setItems(
            if (printOrder != null) printOrder.options?.coatingTypes
            else if (!relevantProductType) listOf("", "", "")
            else null
        )

        // Tints the field's start icon with the chosen colour; parseColorStateList gives null,
        // meaning no tint, when the colour equals the background.
        printOrder?.color?.let {
            colorLayout.setStartIconTintList(parseColorStateList(it))
        }

        printOrder?.let {
            colorInput.setText(PrintOptions.Type.COLOR.label(it.color, it.country))
        }

        // With an order, the colour field is enabled only when the options carry colours; without
        // one, it is enabled for T-shirt, bag and mug projects.
        colorInput.isEnabled = printOrder?.let { it.options?.colors?.isNotEmpty() == true } ?: relevantProductType
        colorLayout.isVisible = colorInput.isEnabled
        colorLabel.isVisible = colorInput.isEnabled

        // Without an order, a T-shirt project shows a fixed size row as a placeholder; other
        // products show none.
        val nextSizeOptions: List<String>? = printOrder?.options?.sizes
            ?: if (printOrder == null && proType == PrintProduct.T_SHIRT) listOf("S", "M", "L", "XL", "2XL", "3XL")
            else null

        // List equality decides; an unchanged list keeps the existing buttons and their checked
        // state.
        if (nextSizeOptions != sizeOptions) {
            updatingSizes = true

            // Each button gets a generated id for the toggle group and keeps the raw size value in
            // its tag, which the checked listener and the sync below read back.
            sizeToggleGroup.removeAllViews()
            nextSizeOptions?.forEach { size ->
                val sizeView = sizeToggleGroup.inflate(R.layout.item_product_size, false) as TextView
                sizeView.id = View.generateViewId()
                sizeView.tag = size
                sizeView.text = PrintOptions.Type.SIZE.label(size, printOrder?.country)
                sizeToggleGroup.addView(sizeView)
            }
            // The order's size was checked against this same list above, so a non-null size has a
            // button with that tag.
            printOrder?.size?.let {
                sizeToggleGroup.check(sizeToggleGroup.findViewWithTag<View>(it).id)
            }

            updatingSizes = false
        } else if (printOrder != null) {
            if (sizeToggleGroup.checkedButtonId != View.NO_ID) {
                val size = sizeToggleGroup.findViewById<View>(sizeToggleGroup.checkedButtonId).tag.toString()

                // Compared against the activity's printOrder field, while the write goes to the
                // order passed in.
                if (size != this.printOrder?.size) {
                    trackOptionSelected(PrintOptions.Type.SIZE, size)
                    printOrder.size = size
                }
            } else
                printOrder.size?.let {
                    sizeToggleGroup.check(sizeToggleGroup.findViewWithTag<View>(it).id)
                }
        }

        sizeOptions = nextSizeOptions

        // With an order, the row appears only for two or more sizes; without one, only T-shirt
        // projects show it.
        sizeToggleGroup.isVisible = if (printOrder != null) (nextSizeOptions?.size ?: 0) > 1 else proType == PrintProduct.T_SHIRT

        printOrder?.let { paperSizeInput.setText(PrintOptions.Type.PAPER_SIZE.label(it.paperSize, it.country)) }
        // Single-option fields stay disabled and hidden since there is nothing to choose; one
        // paper size gives 1 > 1, which is false.
        paperSizeInput.isEnabled = (printOrder?.options?.paperSizes?.size ?: 0) > 1
        paperSizeLayout.isVisible = paperSizeInput.isEnabled
        // The size section stays visible when either the paper size field or the size buttons are.
        sizeLayout.isVisible = paperSizeInput.isEnabled || sizeToggleGroup.isVisible

        printOrder?.let { sideTypeInput.setText(PrintOptions.Type.SIDE_TYPE.label(it.sideType, it.country)) }
        sideTypeInput.isEnabled = (printOrder?.options?.sideTypes?.size ?: 0) > 1
        sideTypeLayout.isVisible = sideTypeInput.isEnabled
        sideTypeLabel.isVisible = sideTypeInput.isEnabled

        printOrder?.let { quantityInput.setText(PrintOptions.Type.QUANTITY.label(it.quantity?.toString(), it.country)) }
        // Quantity is always enabled; the picker shows nothing when there are no quantities.
        quantityInput.isEnabled = true

        // Price and savings are drawn only once an order exists.
        printOrder?.let {
            updatePriceLabel(it)
            updateDiscount(it)
        }
    }

    /**
     * Shows a popup of the options for one field and applies the pick. Menu item ids are indices
     * into optionsByValue, so a click maps back to the raw value and, for quantity, to the Int at
     * the same index. Only COLOR, PAPER_SIZE, SIDE_TYPE and QUANTITY are accepted; other types
     * throw IllegalArgumentException.
     */
    fun showOptionPicker(type: PrintOptions.Type, view: View) {
        val quanties = printOrder?.quantities

        val optionsByValue: List<String>? = when (type) {
            // Colours are listed for the selected sub product; with no sub product, a random entry
            // of the colour map is shown.
            PrintOptions.Type.COLOR -> printOrder?.options?.colors?.let { optionMap ->
                printOrder?.subProductType?.let { optionMap[it] } ?: optionMap.values.random()
            }
            PrintOptions.Type.PAPER_SIZE -> printOrder?.options?.paperSizes
            PrintOptions.Type.SIDE_TYPE -> printOrder?.options?.sideTypes
            PrintOptions.Type.QUANTITY -> quanties?.map { it.toString() }
            else -> throw IllegalArgumentException("Print option type $type does not support option picker UI")
        }

        val currentSelection = when (type) {
            PrintOptions.Type.COLOR -> printOrder?.color
            PrintOptions.Type.PAPER_SIZE -> printOrder?.paperSize
            PrintOptions.Type.SIDE_TYPE -> printOrder?.sideType
            PrintOptions.Type.QUANTITY -> printOrder?.quantity?.toString()
            else -> error("Impossible")
        }

        // One label per value; the popup is skipped when no label results.
        val optionsByLabel = optionsByValue?.mapNotNull {
            type.label(it, printOrder?.country)
        }

        if (optionsByValue != null && optionsByLabel != null && optionsByLabel.isNotEmpty()) {
            val popupMenu: PopupMenu = IconPopupMenu(this, view)

            optionsByLabel.forEachIndexed { index, label ->
                val item = popupMenu.menu.add(0, index, 0, label)

                // Colour items get a tinted circle icon. The tint is compared against the popup
                // background, so an option matching it gets no tint.
                if (type == PrintOptions.Type.COLOR) {
                    item.setIcon(R.drawable.stroke_circle)
                    MenuItemCompat.setIconTintList(item, parseColorStateList(optionsByValue[index], colorPopupBackground()))
                }
            }

            popupMenu.setOnMenuItemClickListener { menuItem ->
                val itemId = menuItem.itemId

                if (itemId >= 0) {
                    optionsByValue[itemId].let {
                        // Picking the current value again does nothing, not even analytics.
                        if (it != currentSelection) {
                            trackOptionSelected(type, it)
                            when (type) {
                                PrintOptions.Type.COLOR -> {
                                    printOrder?.color = it
                                    colorLayout.setStartIconTintList(parseColorStateList(it))
                                }
                                PrintOptions.Type.PAPER_SIZE -> printOrder?.paperSize = it
                                PrintOptions.Type.SIDE_TYPE -> printOrder?.sideType = it
                                // QUANTITY options were built from quanties, so the same index
                                // gives the Int value.
                                PrintOptions.Type.QUANTITY -> printOrder?.quantity = quanties!![itemId]
                                else -> error("Impossible")
                            }
                            (view as TextView).text = optionsByLabel[itemId]
                            view.clearError()

                            // A quantity change skips the savings label, which depends on all
                            // price tiers rather than on the chosen quantity; the selected price
                            // is still refreshed below.
                            if (type != PrintOptions.Type.QUANTITY)
                                printOrder?.let { order -> updatePriceLabel(order) }
                            printOrder?.let { order -> updateDiscount(order) }
                        }
                    }

                    true
                } else
                    false
            }

            popupMenu.show()
        }
    }

    /**
     * Drops everything up to the first '#', or keeps the string when there is none, and an
     * unparsable colour becomes white. Returning null for a colour equal to backgroundColor
     * removes the tint, for example a white option on a white background.
     */
    private fun parseColorStateList(color: String, backgroundColor: Int = colorBackground()): ColorStateList? {
        val colorInt = parseColorOrNull(color.substringAfter("#")) ?: Color.WHITE

        return if (colorInt == backgroundColor)
            null
        else
            ColorStateList.valueOf(colorInt)
    }

    /**
     * Applies the order's selected price: records its price id as pricingId, shows it in the
     * order's currency and enables Continue. Nothing changes when no price is selected, so
     * Continue keeps its previous state.
     */
    private fun updateDiscount(printOrder: PrintOrder) {
        printOrder.selectedPrice?.let { discountData ->
            printOrder.pricingId = discountData.priceId

            val priceFormat = currencyFormat(discountData.currency)
            priceLabel.text = priceFormat.format(discountData.price)
            continueButton.isEnabled = true
        }
    }

    /**
     * The event name is "Selected" followed by the type's lowerCaseName with underscores replaced
     * by spaces.
     */
    private fun trackOptionSelected(type: PrintOptions.Type, selection: String) {
        Analytics.track(
            "Selected " + type.lowerCaseName().replace('_', ' '),
            mapOf("option" to selection)
        )
    }

    /**
     * Opens a diagnosed support request about a print error. It carries the project's format with
     * several fields removed, the one-based selected pages (or "all"), and every page's size.
     */
    internal fun showSupportDialog() {
        contactSupport(diagnose = true) {
            it.put("reason", "print_error")
            it.put(
                "project_format",
                project.format?.let { format ->
                    JSONObject(format.toJsonString()).apply {
                        remove("is_custom")
                        remove("num_layouts")
                        remove("status")
                        remove("formats")
                        remove("hidden")
                        remove("show_on_menu")
                    }
                }
            )
            it.put(
                "selected_pages",
                if (pages.size == project.pages.size) "all"
                else pages.asSequence().map { index -> index + 1 }.joinToString()
            )
            it.put(
                "all_page_sizes",
                project.pages.joinToString { page ->
                    "${if (page.sizeName.isNotEmpty()) "${page.sizeName}: " else ""}${page.width}x${page.height}${page.unit}"
                }
            )
        }
    }

    /**
     * Keeps the options the user picked in [sent] where the server's [received] order leaves them
     * unset.
     */
    private fun mergeSelections(sent: PrintOrder, received: PrintOrder) {
        received.productType = received.productType ?: sent.productType
        received.subProductType = received.subProductType ?: sent.subProductType
        received.coatingType = received.coatingType ?: sent.coatingType
        received.color = received.color ?: sent.color
        received.size = received.size ?: sent.size
        received.paperSize = received.paperSize ?: sent.paperSize
        received.paperType = received.paperType ?: sent.paperType
        received.sideType = received.sideType ?: sent.sideType
        received.quantity = received.quantity ?: sent.quantity
    }

    /**
     * Sends the edited order with a PUT and replaces printOrder with the server's copy. andDo runs
     * only when the reply parsed and has a country. Otherwise onFailure, if given, takes over and
     * the progress indicator is left as it is; without onFailure, a parse error is reported or a
     * network error shown. The default andDo rebinds the new order.
     */
    fun update(
        printOrder: PrintOrder,
        onFailure: ((JSONObject?) -> Unit)? = null,
        andDo: (JSONObject, JSONObject) -> Unit = { _, _ -> this.printOrder?.let { bindOrder(it) } }
    ) {
        setProgressVisibility(0)

        // Snapshot of the sent order, passed to andDo together with the reply.
        val joParams = printOrder.toJsonObject()

        FirestarterK<JSONObject>(
            lifecycleScope,
            "business/print-order/${printOrder.id}?product-options=true",
            joParams.toRequestBody(),
            method = MethodType.PUT
        ) { result ->
            val joResult = result.result

            if (joResult != null) {
                // The reply replaces the order object itself; the sent order is still used below
                // for merging and thumbnails.
                this@OrderPrintActivity.printOrder = joResult.toString().toObject<PrintOrder>()
                // Selections the server left null are filled from what was sent.
                this@OrderPrintActivity.printOrder?.let { mergeSelections(printOrder, it) }

                // A reply whose design lacks an encoded id gets the current project's id.
                if (this@OrderPrintActivity.printOrder?.design?.encodedId.isNullOrEmpty()) {
                    this@OrderPrintActivity.printOrder?.design?.encodedId = project.encodedId
                }
            }

            // Thumbnails always come from the sent order, overwriting whatever the reply held;
            // with no reply this touches the order already in printOrder.
            this@OrderPrintActivity.printOrder?.design?.thumbnails = printOrder.design?.thumbnails

            // A parsed order without a country counts as a failure.
            if (joResult != null && this@OrderPrintActivity.printOrder?.country != null) {
                andDo(joParams, joResult)
                setProgressVisibility(8)
            } else if (onFailure != null) {
                onFailure(joResult)
            } else {
                if (joResult != null)
                    reportError(cause = Exception("Unable to parse print order: $joResult"))
                else
                    showNetworkError()
                setProgressVisibility(8)
            }
        }
    }

    /**
     * Builds the three option lists, wires each picker field and button, then either rebinds a
     * restored order or starts a new one.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        productRecycler = PrintOptionSelection(PrintOptions.Type.PRODUCT_TYPE, productLabel, rvProduct)
        subProductRecycler = PrintOptionSelection(PrintOptions.Type.SUB_PRODUCT_TYPE, subProductLabel, rvSubProduct)
        coatingTypeRecycler = PrintOptionSelection(PrintOptions.Type.COATING_TYPE, coatingLabel, rvCoatingType)

        // These fields act as buttons: only ACTION_UP opens the picker, and returning true
        // consumes the touch so the EditText's own touch handling does not run; performClick keeps
        // click events firing.
        colorInput.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                showOptionPicker(PrintOptions.Type.COLOR, v)

                v.performClick()
                true
            } else
                false
        }

        paperSizeInput.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                showOptionPicker(PrintOptions.Type.PAPER_SIZE, v)

                v.performClick()
                true
            } else
                false
        }

        // Only checks on a live order count; checks made during bindOrder's rebuild are filtered
        // out by updatingSizes.
        sizeToggleGroup.addOnButtonCheckedListener { group, checkedId, isChecked ->
            if (isChecked && !updatingSizes && printOrder != null) {
                val size = group.findViewById<View>(checkedId).tag.toString()

                trackOptionSelected(PrintOptions.Type.SIZE, size)
                printOrder?.size = size
            }
        }

        sideTypeInput.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                showOptionPicker(PrintOptions.Type.SIDE_TYPE, v)

                v.performClick()
                true
            } else
                false
        }

        quantityInput.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                showOptionPicker(PrintOptions.Type.QUANTITY, v)

                v.performClick()
                true
            } else
                false
        }

        closeButton.setOnClickListener {
            finish()
        }

        // Validates every visible field, collecting all errors before deciding, and submits only
        // when valid and no request is in progress.
        continueButton.setOnClickListener {
            TextErrors.clearAll(colorInput, paperSizeInput, sideTypeInput, quantityInput)

            var invalid = false

            // A locked export opens the upgrade screen, and the field checks below still show
            // their errors.
            if (isExportLocked()) {
                openProUpgrade("Order print")
                invalid = true
            }

            if (printOrder?.color.isNullOrEmpty() && colorLayout.isVisible) {
                colorInput.showErrorRes(R.string.please_specify)
                invalid = true
            }

            if (printOrder?.size.isNullOrEmpty() && sizeToggleGroup.isVisible) {
                sizeToggleGroup.showErrorTooltip(R.string.select_size)
                invalid = true
            }

            if (printOrder?.paperSize.isNullOrEmpty() && paperSizeLayout.isVisible) {
                paperSizeInput.showErrorRes(R.string.please_specify)
                invalid = true
            }

            if (printOrder?.sideType.isNullOrEmpty() && sideTypeLayout.isVisible) {
                sideTypeInput.showErrorRes(R.string.please_specify)
                invalid = true
            }

            val quantity = printOrder?.quantity

            // A missing or zero quantity shows the allowed range when quantities exist; [50, 100,
            // 250] asks for a value between 50 and 250. Otherwise the generic prompt is shown.
            if (quantity == null || quantity == 0) {
                quantityInput.showError(
                    printOrder?.let { order ->
                        order.quantities.takeIf { it.isNotEmpty() }?.let {
                            strFormat(R.string.please_choose_between_d1_and_d2, it.min(), it.max())
                        } ?: str(R.string.please_specify)
                    } ?: str(R.string.please_specify)
                )
                invalid = true
            }

            if (!invalid && isIdle()) {
                // Sends the final order. On success the result intent carries the project, the
                // one-based first selected page, the order, the options and the page indices, and
                // the activity finishes with orderSubmitted set.
                printOrder?.let { printOrder ->
                    update(printOrder) { joParams, joResult ->
                        this.printOrder?.let { order ->
                            // Keep the price tiers so they can be restored when coming back to this order
                            lastPrintOrderId = order.id
                            lastOrderItems = order.prices?.toList()
                            // The tiers are removed before the order is serialized into the
                            // result. They are put back from the companion if this order reopens
                            // without quantities.
                            order.prices?.clear()
                            orderSubmitted = true

                            setResult(
                                Activity.RESULT_OK,
                                intentFor<DesignEditorActivity>(
                                    "argProject" to project.serialize(),
                                    "argEditorCurrentPage" to pages.first() + 1,
                                    "argPrintOrder" to order.toJsonString(),
                                    "argOptions" to printOptions?.toJsonString(),
                                    "argPrintPages" to pages
                                )
                            )
                            finish()
                        }
                    }
                }
            }
        }

        // Locked users see trial or upgrade wording on Continue; the pro-unlocked event later
        // replaces it.
        if (isExportLocked())
            continueButton.setTextRes(
                if (trialDaysLeft() > 0)
                    R.string.continue_to_trial
                else
                    R.string.upgrade_now
            )

        // A local copy, so the null check holds for the rest of this block.
        val printOptions = printOptions

        if (printOptions != null) {
            val productType = printOrder?.productType

            // A restored order with quantities is simply rebound. One without quantities that
            // matches the last submitted order gets its saved tiers back and is refreshed through
            // update, falling back to a new order of the same product type on failure. handled is
            // null only when neither applies.
            val handled = if (!printOrder?.quantities.isNullOrEmpty()) {
                printOrder?.let { bindOrder(it, printOptions) }
            } else if (printOrder?.id == lastPrintOrderId) {
                lastOrderItems?.let {
                    printOrder?.prices?.clear()
                    printOrder?.prices?.addAll(it)
                }
                printOrder?.let {
                    update(it, onFailure = { requestOrder(productType) })
                }
            } else
                null

            if (handled != null)
                return
        }

        // No usable restored order: draw placeholders and create a new order.
        bindOrder(null)
        requestOrder()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing project extra yields an empty Project.
        project = intent.projectExtra() ?: Project()

        var invalidOrderPages = false

        printOrder = savedInstanceState?.extraObject<PrintOrder>("argPrintOrder")
            ?: intent.extraObject<PrintOrder>("argPrintOrder")

        printOptions = savedInstanceState?.extraObject<PrintOptions>("argOptions")
            ?: intent.extraObject<PrintOptions>("argOptions")

        // Pages to print come from the order's design page ids mapped to project indices, else
        // from the intent, else all pages. An id absent from the project is reported and dropped,
        // and the screen then shows an alert that closes it; ids [a, x] against pages [a, b] give
        // [0].
        pages = printOrder?.design?.pageIds?.mapNotNull { pageId ->
            val index = project.pages.indexOfFirst { it.id == pageId }

            if (index > -1)
                index
            else {
                reportException(
                    Exception("Print page inconsistency: Ordering ${printOrder!!.design!!.pageIds!!.joinToString()}, but missing $pageId from project")
                )
                invalidOrderPages = true
                null
            }
        }?.toTypedArray()?.toIntArray()
            ?: intent.getIntArrayExtra("argPrintPages")
            ?: project.pages.indices.toList().toIntArray()

        // The project, order, options and pages must be set before super.onCreate, because onCreateView
        // runs from it and reads all of them.
        super.onCreate(savedInstanceState)

        title = ""

        if (invalidOrderPages) {
            alert(text = str(R.string.terrible_failure), onOk = { finish() })
        }

        // Opening is tracked only on first creation, not after a restore.
        if (savedInstanceState == null)
            Analytics.track("Order print opened")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result from the print screen opened for the auto-fixed duplicate: it is passed through
        // unchanged and this screen closes. orderSubmitted is set so finish does not overwrite the
        // result with a cancel.
        if (requestCode == 9002) {
            orderSubmitted = true
            setResult(resultCode, data)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        printOrder?.let { outState.putJsonExtra("argPrintOrder", it) }
        printOptions?.let { outState.putJsonExtra("argOptions", it) }
    }

    override fun finish() {
        // Without a submitted order, callers get RESULT_CANCELED plus the preload flag they passed
        // in, defaulting to false.
        if (!orderSubmitted) {
            setResult(
                Activity.RESULT_CANCELED,
                Intent().putExtra("argPrintEditorPreload", intent.getBooleanExtra("argPrintEditorPreload", false))
            )
        }

        super.finish()
    }

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdNotifyProUnlocked" -> {
                // Once pro is unlocked, Continue switches to the review and checkout wording.
                continueButton.setTextRes(R.string.review_and_checkout)
            }
        }
    }

    /**
     * Export is locked only when all of these hold: the project is not unlocked, the user lacks
     * print proof access and is not a team member, the config's export lock_proof is true, and PDF
     * is pro-only for this project. A missing config or key counts as not locked.
     */
    fun isExportLocked(): Boolean =
        !project.isExportUnlocked && !hasPrintProofAccess() && !isTeamMember
                && Dorderio.config?.optJSONObject("export")?.optBoolean("lock_proof") == true
                && Format.PDF.isProOnly(project.isPdfBased, Format.PDF.key, true)

    /**
     * && binds tighter than ||, so any pro user has access, and a team member has it only when PDF
     * is pro-only for this project.
     */
    fun hasPrintProofAccess(): Boolean =
        isProUser || isTeamMember && Format.PDF.isProOnly(project.isPdfBased, Format.PDF.key, true)

    /** The selected pages and the sizes of all pages, for support requests about printing. */
    internal val supportDetails: String
        get() = "Selected pages: " + (if (pages.size == project.pages.size) "all" else pages.joinToString { "${it + 1}" }) +
            "\nPage sizes: " + project.pages.joinToString { page -> "${page.width}x${page.height}${page.unit}" }

    /**
     * Handles an order that could not be created. It tracks the event and finds selected pages
     * whose size matches neither the project format nor any known print size. Back on the main
     * thread, it auto-fixes when such pages exist and no selected pixel-unit pages block it.
     * Otherwise it opens a bug report or a size request, depending on whether the project is
     * marked printable.
     */
    internal fun onPrintNotSupported() {
        lifecycleScope.launch(backgroundDispatcher) {
            val params = mutableMapOf(
                "print_pages" to pages.size.toString(),
                "project_pages" to project.pages.size.toString()
            )
            project.formatKey?.let { params["project_format"] = it }
            Analytics.track("Print not supported", params)

            // A project marked printable that still failed is treated as a bug; anything else
            // becomes a request for a new size.
            val support = if (project.printable == true) Support.LIVE_BUG else Support.FEATURE_REQUEST
            val format = project.format
            // Sizes are compared in pixels at this density: 72 for PDF-based projects, 96
            // otherwise.
            val dpi = if (project.isPdfBased) 72f else 96f
            val printSizes = sizeRepository.printSizes.toMap()

            // A page is unsupported when it differs from the project format and no print size lies
            // within 1 px in both dimensions. Format matching uses size names when page and
            // project both have one, and exact width, height and unit otherwise. Without a format,
            // only px pages count as unsupported.
            val unsupportedSelectedPages = pages.filter { index ->
                val page = project.pages[index]
                logDebug("print page $index size ${page.sizeDescription}")

                if (format != null) {
                    val matchesFormat = if (page.sizeName.isNotEmpty() && project.sizeName != null)
                        page.sizeName == project.sizeName
                    else
                        page.width.toFloat() == format.width && page.height.toFloat() == format.height && page.unit == format.unit

                    !matchesFormat && printSizes.none { (unit, sizes) ->
                        val hasMatchingSize = sizes.any { size ->
                            val pageWidth = toPixels(page.width.toFloat(), page.unit, dpi)
                            val pageHeight = toPixels(page.height.toFloat(), page.unit, dpi)
                            val sizeWidth = toPixels(size.width, unit, dpi)
                            val sizeHeight = toPixels(size.height, unit, dpi)
                            // At 96 dpi, a page 1 px wider than a print size gives a difference of
                            // 1, which is not below 1, so it does not match.
                            val matches = abs(pageWidth - sizeWidth) < 1f && abs(pageHeight - sizeHeight) < 1f

                            if (matches)
                                logDebug("print page $index (${page.sizeDescription}) and size $size $unit match within tolerance <1.0 px")

                            matches
                        }

                        logDebug("print page $index has matching print size: $hasMatchingSize")
                        hasMatchingSize
                    }
                } else
                    page.unit == "px"
            }

            // Selected pages measured in px, collected only when the format has a unit; any of
            // them blocks the auto-fix.
            val pixelPages = if (format?.unit != null)
                project.pages.filterIndexed { index, page -> page.unit == "px" && pages.contains(index) }
            else
                emptyList()

            // UI work after the background scan; progress is cleared before any dialog appears.
            withContext(immediateDispatcher) {
                setProgressVisibility(8)

                if (unsupportedSelectedPages.isNotEmpty() && pixelPages.isEmpty())
                    autoFixForPrint(unsupportedSelectedPages)
                else if (support == Support.LIVE_BUG)
                    showSupportDialog()
                else
                    contactSupport(support) { sizeRequestHandler(it) }
            }
        }
    }

    /**
     * Duplicates the design and deletes the unsupported pages from the copy in one batch. It then
     * switches this screen to the copy and requests a new order for all its pages. The copy keeps
     * the original title and is flagged as a print copy. If the batch call fails nothing is
     * deleted; if some deletes fail, a network error is shown and the copy itself is deleted.
     */
    internal fun autoFixForPrint(unsupportedSelectedPages: List<Int>) {
        lifecycleScope.launch(backgroundDispatcher) {
            withContext(mainDispatcher) {
                setProgressVisibility(0)
            }

            // The copy is based on the project's basedOnId and goes into the same folder when the
            // folder id is non-zero.
            val joData = requestJson().put("based_on", project.basedOnId)

            if (project.folderId != 0L)
                joData.put("folder", project.folderId)

            val result = repository.request<JSONObject>(
                String.format("brand/companies/%s/designs", companyId),
                joData.toRequestBody(),
                method = MethodType.POST
            )

            // A missing or unparsable reply stops here with a network error.
            val duplicate = result.result?.let { jsonToProject(it, flags = 7) }

            if (duplicate == null) {
                withContext(mainDispatcher) {
                    showNetworkError()
                    setProgressVisibility(8)
                }
                return@launch
            }

            // Stores the creation reply in the JSON cache under the new design's URL.
            cacheJsonObject(
                AppConfig.baseUrl + String.format("brand/companies/%1\$s/designs/%2\$s", companyId, duplicate.encodedId),
                result.result
            )
            duplicate.title = project.title
            duplicate.isPrintCopy = true

            // One DELETE per unsupported page; indices from the original project are used directly
            // on the duplicate's pages.
            val (results, batchResult) = repository.batch<JSONObject>(
                unsupportedSelectedPages.map { index ->
                    Triple(
                        String.format("business/projects/%1\$s/pages/%2\$s", duplicate.encodedId, duplicate.pages[index].id),
                        MethodType.DELETE,
                        null
                    )
                }
            )

            // Only a 207 batch status is accepted, and each sub-result must then report status
            // success.
            if (batchResult.status != 207) {
                withContext(mainDispatcher) {
                    showNetworkError()
                    setProgressVisibility(8)
                }
            } else if (results.all { it.result?.optString("status") == "success" }) {
                // Remove from the end so that the remaining indices stay valid
                unsupportedSelectedPages.reversed().forEach { duplicate.pages.removeAt(it) }

                withContext(mainDispatcher) {
                    // The selection becomes every remaining page of the copy; 5 pages with indices
                    // 1 and 3 removed leave [0, 1, 2].
                    this@OrderPrintActivity.project = duplicate
                    pages = duplicate.pages.indices.toList().toIntArray()
                    requestOrder()
                }
            } else {
                withContext(mainDispatcher) {
                    showNetworkError()
                    setProgressVisibility(8)
                }

                // Deletes the partly edited copy; the result of this delete is not checked.
                repository.request<JSONArray>(
                    String.format("brand/companies/%1\$s/designs/%2\$s", companyId, duplicate.encodedId),
                    method = MethodType.DELETE
                )
            }
        }
    }

    /**
     * Creates an order for the current project, resolving its state first. A stub project is
     * loaded and retried, and a printable one is ordered. A non-printable one goes to
     * onPrintNotSupported, and an unknown printable flag is fetched from the design before
     * retrying. productType is passed through every retry and sent with the order request.
     */
    fun requestOrder(productType: String? = null) {
        if (project.isStub) {
            setProgressVisibility(0)

            loadProject(project.encodedId) { project ->
                if (project != null) {
                    this@OrderPrintActivity.project = project
                    // The loaded project is also written into the intent extras.
                    intent.putExtra("argProject", project.serialize())

                    if (project.printable == false)
                        setProgressVisibility(8)

                    requestOrder(productType)
                } else {
                    showNetworkError()
                    finish()
                }
            }
        } else if (project.printable == true) {
            setProgressVisibility(0)

            // countryOverride wins over the SIM country, which wins over the app locale.
            simCountryCode { country ->
                val selectedPages = project.pages.asSequence().filterIndexed { index, _ -> pages.contains(index) }

                // Sends just the encoded id when every page is selected, otherwise the ids of the
                // selected pages; 2 of 3 pages sends those two ids.
                val joParams = requestJson()
                    .put(
                        "project",
                        if (selectedPages.count() == project.pages.size)
                            JSONObject().put("encoded_id", project.encodedId)
                        else
                            JSONObject().put("pages", JSONArray().apply {
                                selectedPages.forEach { put(it.id) }
                            })
                    )
                    .put("country", (countryOverride ?: country ?: appLocale.country).normalizedCountry())
                    .put("product_type", productType)

                FirestarterK<JSONObject>(
                    lifecycleScope,
                    "business/print-order?product-options=true",
                    joParams.toRequestBody(),
                    method = MethodType.POST
                ) { result ->
                    val order = result.result?.toString()?.toObject<PrintOrder>()

                    // An order that cannot be read is treated as print not supported.
                    if (order != null) {
                        printOrder = order
                        printOptions = order.options
                        bindOrder(order, order.options)
                        setProgressVisibility(8)
                    } else
                        onPrintNotSupported()
                }
            }
        } else if (project.printable == false) {
            onPrintNotSupported()
        } else {
            setProgressVisibility(0)

            FirestarterK<JSONObject>(
                lifecycleScope,
                String.format("brand/designs/%s", project.encodedId),
                method = MethodType.GET
            ) { result ->
                val joResult = result.result

                if (joResult != null) {
                    // The fetched flag is stored on the project and in the caches, so the retry
                    // takes the printable or non-printable branch.
                    val printable = joResult.getBoolean("is_printable")
                    project.printable = printable
                    updateProjectInCaches(this, project)

                    if (!printable)
                        setProgressVisibility(8)

                    requestOrder(productType)
                } else {
                    showNetworkError()
                    finish()
                }
            }
        }
    }

    /**
     * Fills the savings label by comparing the unit price of the lowest-quantity tier with that of
     * the highest-quantity tier. Tiers of 50 at 1.00 and 500 at 0.80 give savings of 1 - 0.80 /
     * 1.00 = 0.2, shown as saving 20 on 500 copies. When the larger tier is not cheaper, the label
     * is cleared.
     */
    private fun updatePriceLabel(printOrder: PrintOrder) {
        var min: PrintPricing? = null
        var max: PrintPricing? = null

        for (pricing in printOrder.priceTiers ?: emptyList()) {
            val quantity = pricing.quantity

            // The first tier sets both ends even if it lacks a unit price; later tiers replace
            // them only when they have a unit price and a quantity.
            if (min == null)
                min = pricing
            else if (pricing.unitPrice != null && quantity != null && quantity < min.quantity!!)
                min = pricing

            if (max == null || pricing.unitPrice != null && quantity != null && quantity > max.quantity!!)
                max = pricing
        }

        val maxPrice = max?.unitPrice ?: 0.0
        val minPrice = min?.unitPrice ?: 0.0

        saveLabel.text = if (maxPrice < minPrice) {
            val savings = 1 - max!!.unitPrice!! / min!!.unitPrice!!

            // Savings of 0.045 or more show as a whole percent, so 0.046 becomes 5; smaller
            // savings clear the label.
            if (!(savings < 0.045))
                pluralFormat(R.plurals.p_save_d2_on_d1_copies, max.quantity!!, (savings * 100).roundToInt()).parseHtml()
            else
                null
        } else
            null
    }

    /**
     * One option row backed by the shared nested recycler. type decides which order field an item
     * reads for selection, which image it loads and what a click does.
     */
    inner class PrintOptionSelection(
        val type: PrintOptions.Type,
        private val tvLabel: TextView,
        recyclerView: RecyclerView
    ) : ActivityNestedRecycler<String>(this@OrderPrintActivity, recyclerView) {
        /**
         * Never set to true here, so refreshing stays off and refresh does nothing.
         */
        private var refreshable = false

        /** The list of options and the label above it. */
        val optionsView: View get() = recyclerView
        val optionsLabel: TextView get() = tvLabel

        /**
         * Line limit for item names, set in setItems before super.setItems so holders created for
         * the new items use it.
         */
        private var columns = 1

        init {
            initRecycler()
        }

        override fun canRefresh() = refreshable

        override fun getItemLayoutId(viewType: Int) = R.layout.item_print_option

        override fun refresh() {}

        override fun createViewHolder(v: View, viewType: Int): ViewHolder = ViewHolder(v)

        /**
         * Rows have no header, so this throws if reached.
         */
        override fun createHeaderViewHolder(v: View, viewType: Int): Nothing = throw IllegalStateException()

        inner class ViewHolder(v: View) : RecyclerItemHolder<String>(this@PrintOptionSelection, v) {
            private val imageView: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.ivImage) }
            private val nameView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvName) }

            init {
                // Read once when the holder is created, so a reused holder keeps the limit it was
                // made with.
                nameView.setMaxLineCount(columns)
            }

            override fun bind(position: Int, item: String) {
                val imageUrl: String

                if (item.isNotEmpty()) {
                    val selected: String?

                    when (type) {
                        PrintOptions.Type.PRODUCT_TYPE -> {
                            imageUrl = PrintProduct.productImageUrl(item)
                            selected = printOrder?.productType
                        }
                        PrintOptions.Type.SUB_PRODUCT_TYPE -> {
                            // Without a product type on the order, the item is left unbound.
                            imageUrl = PrintProduct.subProductImageUrl(item, printOrder?.productType ?: return)
                            selected = printOrder?.subProductType
                        }
                        PrintOptions.Type.COATING_TYPE -> {
                            imageUrl = PrintProduct.coatingImageUrl(item)
                            selected = printOrder?.coatingType
                        }
                        else -> error("Impossible")
                    }

                    // Highlights the item equal to the order's current choice.
                    itemView.isSelected = item == selected
                } else
                    imageUrl = ""

                // Empty strings are placeholders from bindOrder: no name, just the placeholder
                // image.
                if (item.isNotEmpty()) {
                    nameView.text = type.label(item, printOrder?.country)

                    // Images fit centred inside the view, with a 100 by 100 placeholder in the
                    // placeholder colour.
                    loadImage(imageUrl, imageView, modification = { creator ->
                        creator
                            .fit()
                            .centerInside()
                        creator.withPlaceholder(
                            this@OrderPrintActivity.placeholderDrawable(Size(100, 100), this@OrderPrintActivity.colorPlaceholder())
                        )
                    })
                } else
                    imageView.setImageDrawable(
                        this@OrderPrintActivity.placeholderDrawable(Size(100, 100), this@OrderPrintActivity.colorPlaceholder())
                    )
            }
        }

        override fun onItemClick(v: View, position: Int) {
            // Empty placeholder items ignore clicks.
            items[position].let { selection ->
                if (selection.isNotEmpty()) {
                    trackOptionSelected(type, selection)

                    when (type) {
                        // A product change needs a whole new order from the server. Sub product
                        // and coating changes are local and rebind, so the colour and paper
                        // choices that depend on them are checked again.
                        PrintOptions.Type.PRODUCT_TYPE -> requestOrder(selection)
                        PrintOptions.Type.SUB_PRODUCT_TYPE -> {
                            printOrder?.subProductType = selection
                            printOrder?.let { bindOrder(it) }
                        }
                        PrintOptions.Type.COATING_TYPE -> {
                            printOrder?.coatingType = selection
                            printOrder?.let { bindOrder(it) }
                        }
                        else -> error("Impossible")
                    }
                }
            }
        }

        override fun setItems(items: Collection<String>?) {
            // Labels with spaces get two lines
            columns = if (
                items?.any {
                    // Only real items are labelled; one label containing a space raises the limit
                    // to two lines.
                    it.isNotEmpty() && type.label(it, printOrder?.country)?.contains(' ') == true
                } == true
            ) 2 else 1

            super.setItems(items)

            this@OrderPrintActivity.lifecycleScope.launchSafely {
                // The heading is hidden when the list is null or empty.
                tvLabel.isVisible = !items.isNullOrEmpty()
            }
        }
    }
}
