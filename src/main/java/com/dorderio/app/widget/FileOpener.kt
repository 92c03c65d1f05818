/*
 * Shows a dialog listing file paths that arrive as a JSON string array in the "item" argument,
 * with one row per file name, and opens the tapped file through the hosting activity. onCreate
 * parses that argument into paths before the list reads it through getItemsOrNull. A duplicate-key
 * syntax error triggers a second, looser parse that drops the duplicate keys. Other parse failures
 * are wrapped and passed to error. The single OK button has an empty listener, so clicking it only
 * closes the dialog.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.utilities.openFile
import com.dorderio.app.utilities.test.openDownloadedFile
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.ExceptionReportUtils
import com.dorderio.businesscards.R
import com.dorderio.core.base.dpToPixelsInt
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.core.util.addItemSpacing
import com.dorderio.core.util.bind
import com.dorderio.core.util.ensureArguments
import com.dorderio.core.util.error
import com.dorderio.core.util.textExtra
import com.dorderio.core.util.toJsonWithoutDuplicateKeys
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.CancellationException

class FileOpener : RecyclerDialogFragment<String>() {

    override fun onCreateViewHolder(v: View, viewType: Int) = ViewHolder(v)

    inner class ViewHolder(v: View) : ItemViewHolder(v) {

        private val textView: TextView by bind(android.R.id.text1)

        override fun bind(position: Int, item: String) {
            // Only the last path segment is shown, so two paths in different folders with the same
            // file name look identical in the list.
            val file = File(item)

            val name = file.name
            openDownloadedFile.button.set(itemView, name)
            textView.text = name
        }

    }

    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var paths: List<String>

    /**
     * Left empty because the list is fixed by the arguments and has nothing to reload.
     */
    override fun refresh() {}

    override fun getLayoutResId(viewType: Int) = R.layout.item_simple

    override fun onItemClick(v: View, position: Int) {
        activity?.openFile(File(items[position]))
    }

    override val name = "File Opener"

    override fun getItemsOrNull() = paths

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        recyclerView.addItemSpacing(8.dpToPixelsInt)
    }

    override val layoutRes: Int get() = R.layout.fragment_static_list

    override val isPro: Boolean = false

    fun getSubtitle() = textExtra()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ensureArguments().let {
            // The anonymous TypeToken subclass keeps the generic List<String> type at runtime so
            // Gson can target it instead of a raw list.
            val type = object : TypeToken<List<String>>() {}.type
            val json = it.getString("item")
            // Stays null when the "item" argument is missing or a parse yields null, and the !!
            // below then throws.
            var items: List<String>? = null
            if (json != null) {
                val result = try {
                    Result.success(gson.fromJson<List<String>>(json, type))
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Result.failure(t)
                }
                val failure = result.exceptionOrNull()
                if (failure == null) {
                    items = result.getOrNull()
                } else if (failure is JsonSyntaxException && failure.message?.contains("duplicate key") == true) {
                    // Only a JsonSyntaxException whose message mentions "duplicate key" takes this
                    // path; it is reported and then retried.
                    ExceptionReportUtils.reportException("Duplicate JSON key, falling back to remove duplicates and retry", failure)
                    // Parse loosely, serialize again without the duplicate keys and parse that
                    val retry = try {
                        // First parses into a generic tree, then toJsonWithoutDuplicateKeys writes
                        // it back out as JSON, and that text is parsed again as List<String>; a
                        // JSON null yields success(null).
                        Result.success(gson.fromJson(json, object : TypeToken<Any>() {})?.let { parsed ->
                            gson.fromJson<List<String>>(parsed.toJsonWithoutDuplicateKeys(), type)
                        })
                    } catch (e: CancellationException) {
                        throw e
                    } catch (t: Throwable) {
                        Result.failure(t)
                    }
                    val retryFailure = retry.exceptionOrNull()
                    if (retryFailure == null) {
                        items = retry.getOrNull()
                    } else {
                        // The wrapped message carries both the target type and the raw JSON, with
                        // the retry failure as its cause.
                        error(Exception("Extra $type cannot be deserialized from $json", retryFailure))
                    }
                } else {
                    error(Exception("Extra $type cannot be deserialized from $json", failure))
                }
            }
            // Non-null only after one of the parses succeeded with a value.
            paths = items!!
        }
    }

    override fun onBuildDialog(db: AlertDialog.Builder) {
        // The listener does nothing; AlertDialog dismisses itself when a button is pressed.
        db.setPositiveButton(android.R.string.ok) { _, _ -> }
    }

    override fun onDialogCreated(d: AlertDialog) {
        popup.button.ok.set(d.getButton(AlertDialog.BUTTON_POSITIVE))
    }

}
