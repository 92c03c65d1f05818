/*
 * Shows the fields of a listing result as labeled text rows for the editor to pick from. onCreate
 * deserializes the result from the "item" argument, and getItemsOrNull later turns each JSON key
 * into a row through createElement. Keys that do not match a feed endpoint in the cached metadata
 * are dropped. Picking a row either posts the text on the bus or hands the row to the parent
 * picker, depending on the replace-text argument.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.MlsResult
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.currencyFormat
import com.dorderio.app.utilities.formatUsd
import com.dorderio.businesscards.R
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.gson
import com.dorderio.core.base.recycler.RecyclerItemHolder
import com.dorderio.core.base.surfaceColorOfFragment
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.error
import com.dorderio.core.util.toJsonString
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlin.LazyThreadSafetyMode
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

class MlsTextPicker : ElementPicker() {

    companion object {
        /**
         * Returns null unless the cached "feed" metadata has an entry whose feedEndpoint equals
         * the key. The entry's label becomes the row label, stored in mediaId.
         */
        fun createElement(json: JSONObject, currency: String?, key: String): EditorElement? {
            val m = Cache.eeTextMasterMetadata?.get("feed")?.firstOrNull { it.feedEndpoint == key } ?: return null

            return EditorElement("BODY", ElementType.text).apply {
                mediaId = m.label

                // Only keys containing "price" are read as doubles. optDouble yields NaN for a
                // non-numeric value, and that case is handled below.
                val price = if (key.contains("price"))
                    json.optDouble(key)
                else
                    null

                text = if (price == null) {
                    // Int.MIN_VALUE acts as the "not an int" fallback. A value of 3 becomes "3",
                    // while text such as "Main St" fails the check and is read with getString.
                    json.optInt(key, Int.MIN_VALUE).let { i ->
                        if (i > Int.MIN_VALUE) i.toString() else json.getString(key)
                    }
                } else {
                    when {
                        // A price key whose value is not numeric keeps its raw text, with the
                        // currency appended after a space.
                        price.isNaN() -> "${json.getString(key)} $currency"
                        // "usd" and "us$" are matched case-insensitively, and "$" is matched
                        // exactly. All three use the USD formatter.
                        currency.equals("usd", ignoreCase = true)
                                || currency.equals("us$", ignoreCase = true)
                                || currency == "$" -> price.formatUsd
                        // Any other currency code gets that currency's formatter. Without a
                        // currency, the price goes to Iab.formatPrice.
                        currency != null -> currency.currencyFormat.format(price)
                        else -> Iab.formatPrice(price)
                    }
                }
            }
        }
    }

    override val screen = Screen.MLS_TEXT_PICKER

    private var replaceText = false

    private var mlsResult: MlsResult? = null

    /**
     * The header is shown only if the parent allows it and no rows are available.
     */
    override val isHeaderShown: Boolean
        get() = super.isHeaderShown && getItemsOrNull().isNullOrEmpty()

    /**
     * There is one header slot while a result is loaded, and none otherwise.
     */
    override val headerCount: Int
        get() = if (mlsResult != null) 1 else 0

    /**
     * Rows come from getItemsOrNull instead of from parsed feed data, so this returns an empty
     * list.
     */
    override fun parseElements(jaData: JSONArray, joResult: JSONObject?, isDataWrapped: Boolean): List<EditorElement> = listOf()

    override fun onElementSelected(item: Licenseable, v: View, position: Int) {
        toolbarActivity?.hideKeyboard()

        if (replaceText)
            // In replace mode the chosen text is posted as a text-change command, and parent
            // selection is skipped.
            BusEvent("cmdTextChanged", (item as EditorElement).text, flag = true).postDelayed()
        else
            super.onElementSelected(item, v, position)
    }

    override fun notifyLayoutDone() {}

    override fun getItemsOrNull(): List<Licenseable>? {
        // With no result loaded, the parent's items are used.
        val jo = mlsResult?.getJson() ?: return super.getItemsOrNull()

        // The first key containing "currency" supplies the currency used for every price field in
        // the result.
        val currency = jo.keys().asSequence().firstOrNull { it.contains("currency") }?.let(jo::getString)

        return jo.keys().asSequence().mapNotNull { createElement(jo, currency, it) }.toList()
    }

    override fun createViewHolder(v: View, viewType: Int): RecyclerItemHolder<Licenseable> =
        if (viewType == -2)
            /**
             * The non-null assertion relies on the header being created only while mlsResult is
             * set.
             */
            MlsResultViewHolder(this, v, mlsResult!!)
        else
            TextViewHolder(v)

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getLayoutResId(viewType: Int): Int =
        if (viewType == -2)
            R.layout.item_mls_result_selected
        else
            R.layout.item_text_with_label

    override val layoutRes: Int
        get() = R.layout.fragment_static_list

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        view?.setBackgroundColor(surfaceColorOfFragment)
    }

    /**
     * Nothing is fetched, because the rows are built from the argument passed in.
     */
    override fun fetchInitialElements() {}

    override val isPro = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mlsResult = arguments?.let { args ->
            val type = object : TypeToken<MlsResult>() {}.type
            val string = args.getString("item") ?: return@let null

            val result = try {
                // CancellationException is rethrown so that cancellation is not captured as an
                // ordinary parse failure.
                Result.success(gson.fromJson<MlsResult?>(string, type))
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Result.failure(t)
            }

            val failure = result.exceptionOrNull()
            when {
                failure == null -> result.getOrNull()
                // Only a JSON syntax error that mentions a duplicate key triggers the retry. Every
                // other failure is logged, and the result is left null.
                failure is JsonSyntaxException && failure.message?.contains("duplicate key") == true -> {
                    ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", failure)

                    // Parse into a generic tree, which keeps one value per key, then re-serialize and retry
                    val retry = try {
                        Result.success(
                            gson.fromJson<Any?>(string, object : TypeToken<Any>() {}.type)?.let {
                                gson.fromJson<MlsResult?>(it.toJsonString(), type)
                            }
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        Result.failure(t)
                    }

                    val retryFailure = retry.exceptionOrNull()
                    if (retryFailure == null)
                        retry.getOrNull()
                    else {
                        // When the retry also fails, the error is logged with the original string,
                        // and the picker runs without a result.
                        error(Exception("Extra $type cannot be deserialized from $string", retryFailure))
                        null
                    }
                }
                else -> {
                    error(Exception("Extra $type cannot be deserialized from $string", failure))
                    null
                }
            }
        }
        // This is read after the result is parsed, and it defaults to false when the argument is
        // missing.
        replaceText = arguments?.getBoolean("argEditorReplaceText") == true
    }

    /**
     * Binds the element text into tvText and its metadata label into tvLabel.
     */
    inner class TextViewHolder(v: View) : BaseItemHolder(v) {
        private val textView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvText) }
        private val labelView: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvLabel) }

        override fun bind(position: Int, item: Licenseable) {
            (item as EditorElement).let {
                textView.text = it.text
                labelView.text = it.mediaId
            }
        }
    }
}
