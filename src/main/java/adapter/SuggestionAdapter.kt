/*
 * Builds the rows of an auto-complete drop-down: getView reuses or creates a padded row holding
 * one TextView and fills it with the name at that position, bolded by highlight wherever the query
 * occurs. The filter hands back the constructor's list unchanged, so typing neither narrows nor
 * reorders the rows, and the highlighted query stays fixed for the adapter's lifetime.
 */
package adapter

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Drop-down suggestions for an AutoCompleteTextView: each row is a layout whose first child is the
 * text view showing one of [names], with every occurrence of [query] in bold. The names are
 * already matched by the caller, so the adapter's filter keeps all of them.
 */
class SuggestionAdapter(
    context: Context,
    private val query: String,
    private val names: List<String?>
) : ArrayAdapter<String?>(context, 0, names) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Only a FrameLayout is reused as a row; anything else gets a fresh row from createRow,
        // whose first child is the TextView read below.
        val row = convertView as? FrameLayout ?: createRow(parent.context)
        val textView = row.getChildAt(0) as TextView
        // A null name shows as an empty row.
        textView.text = highlight(getItem(position).orEmpty())
        return row
    }

    private fun createRow(context: Context): FrameLayout {
        // 16dp converted to pixels: on a screen of density 2.0 this is 32px at the sides and 16px
        // above and below.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        return FrameLayout(context).apply {
            addView(TextView(context).apply {
                setPadding(padding, padding / 2, padding, padding / 2)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    private fun highlight(name: String): CharSequence {
        // With an empty query, indexOf would match at the same index forever, since start never
        // advances.
        if (query.isEmpty()) return name
        val text = SpannableString(name)
        // The search ignores case and resumes after each match, so with query "an" the name "Anna
        // Banana" gets bold spans at 0–2, 6–8 and 8–10.
        var start = name.indexOf(query, ignoreCase = true)
        while (start >= 0) {
            text.setSpan(StyleSpan(Typeface.BOLD), start, start + query.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            start = name.indexOf(query, start + query.length, ignoreCase = true)
        }
        return text
    }

    override fun getFilter(): Filter = object : Filter() {
        // The constraint is ignored: every name counts as a result.
        override fun performFiltering(constraint: CharSequence?): FilterResults =
            FilterResults().apply {
                values = names
                count = names.size
            }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if (names.isNotEmpty()) notifyDataSetChanged() else notifyDataSetInvalidated()
        }

        // A picked row puts its name into the text field; a null name puts in an empty string.
        override fun convertResultToString(resultValue: Any?): CharSequence = resultValue as? String ?: ""
    }
}
