/*
 * An ArrayAdapter that lists a fixed set of suggestions and, in each row, wraps the parts matching
 * the query's words in bold HTML tags, optionally colours the row, and passes the markup through
 * emphasisToSpanned into the first text view. Its filter never narrows the list. The companion's
 * matchesQuery lets callers test a target against the query words with the same word-start pattern
 * used for highlighting, and caches each query's split words.
 */
package app.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import com.dorderio.core.base.accentColorOfView
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.base.resolveColor
import com.dorderio.core.util.emphasisToSpanned
import com.dorderio.core.util.toLowerCaseLocale
import com.dorderio.core.util.wordSeparatorRegex
import com.dorderio.businesscards.R
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.regex.Matcher
import java.util.regex.Pattern

class TextMatcher<T> : ArrayAdapter<T> {
  private val filter = SuggestionsFilter()

  /**
   * Exactly one of suggestionArray and suggestionList is set; the query is trimmed of spaces and
   * control characters.
   */
  constructor(context: Context, query: String, suggestions: Array<T>, onlyMatchStartOfWords: Boolean = false) : super(context, R.layout.item_simple_twoline, android.R.id.text1, suggestions) {
    this.trimmedQuery = query.trim { it <= ' ' }
    this.suggestionArray = suggestions
    this.suggestionList = null
    this.onlyMatchStartOfWords = onlyMatchStartOfWords
  }

  constructor(context: Context, query: String, suggestions: List<T>, onlyMatchStartOfWords: Boolean = false) : super(context, R.layout.item_simple_twoline, android.R.id.text1, suggestions) {
    this.trimmedQuery = query.trim { it <= ' ' }
    this.suggestionArray = null
    this.suggestionList = suggestions
    this.onlyMatchStartOfWords = onlyMatchStartOfWords
  }

  private val trimmedQuery: String?
  private val suggestionArray: Array<T>?
  private val suggestionList: List<T>?
  private val onlyMatchStartOfWords: Boolean

  companion object {
    /**
     * Keyed by the untrimmed query and holding its lowercased words; an entry can vanish once
     * nothing else references its key string.
     */
    private val wordCache: MutableMap<String, List<String>> = WeakHashMap()

    /**
     * In word-start mode group 1 is the preceding non-letter, non-digit character and group 2 the
     * word, so "x-bc" matches "-bc" for "bc", but a word at index 0 is never found.
     */
    private fun findMatcher(target: String, part: String, matchAnywhere: Boolean): Matcher = if (matchAnywhere)
      Pattern.compile(Pattern.quote(part), Pattern.CASE_INSENSITIVE).matcher(target)
    else
      Pattern.compile("([^\\d\\p{L}])(" + Pattern.quote(part) + ")", Pattern.CASE_INSENSITIVE).matcher(target)

    /**
     * True if any non-empty query word matches; e.g. with onlyMatchStartOfWords, target "big dog"
     * matches query "do" through " do" but not query "og".
     */
    fun matchesQuery(target: String, query: String, onlyMatchStartOfWords: Boolean = false): Boolean =
        wordCache.getOrPut(query) {
          query.trim { it <= ' ' }.toLowerCaseLocale().split(wordSeparatorRegex()).dropLastWhile { it.isEmpty() }
        }.any {
          if (it.isEmpty())
            false
          else
            if (onlyMatchStartOfWords)
              findMatcher(target, it, false).find() || target.startsWith(it) && findMatcher(target, it, true).find()
            else
              target.contains(it, ignoreCase = true)
        }
  }

  fun String.bold(): String = "<b>$this</b>"

  override fun getFilter(): Filter {
    return filter
  }

  /** Does not filter: always publishes all suggestions. */
  inner class SuggestionsFilter : Filter() {
    /**
     * Ignores the constraint and returns every item, with count 0 if neither collection is set;
     * publishResults does nothing, so the adapter's contents never change.
     */
    override fun performFiltering(constraint: CharSequence?): FilterResults {
      val results = FilterResults()
      results.values = suggestionArray ?: suggestionList
      results.count = suggestionArray?.size ?: suggestionList?.size ?: 0
      return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {}
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val query = trimmedQuery
    if (query == null || (suggestionArray == null && suggestionList == null)) {
      return super.getView(position, convertView, parent)
    }

    val view = super.getView(position, convertView, parent)

    val text1 = view.findViewById<TextView>(android.R.id.text1)
    // The position indexes whichever collection the constructor received.
    val item = if (suggestionArray != null) suggestionArray[position] else suggestionList!![position]

    var text = item.toString()

    val suggestion = item as? Suggestion

    // Bold suggestions are bolded whole and skip per-word highlighting.
    if (suggestion?.bold == true)
      text = text.bold()
    else
      try {
        wordSeparatorRegex().split(query).dropLastWhile { it.isEmpty() }.filter { it.isNotEmpty() }.forEach {
          fun String.findOccurrences(target: String, matchAnywhere: Boolean) = findMatcher(this, target, matchAnywhere).replaceAll("$1${"$2".bold()}")
          fun String.replaceOccurrences(target: String, matchAnywhere: Boolean, with: String) = findMatcher(this, target, matchAnywhere).replaceAll(with)
          fun String.replaceFirstOccurrence(target: String, matchAnywhere: Boolean, with: String) = findMatcher(this, target, matchAnywhere).replaceFirst(with)
          fun String.emphasiseOccurrences(target: String, matchAnywhere: Boolean) =
              if (onlyMatchStartOfWords)
                replaceFirstOccurrence(target, matchAnywhere, "$0".bold())
              else
                replaceOccurrences(target, matchAnywhere, "$0".bold())

          // Bolds each word that follows a separator and keeps the separator: "x-ab" with "ab"
          // becomes "x-<b>ab</b>".
          text = text.findOccurrences(it, false)
          // This pass catches a word at the very start, which the separator pattern misses; e.g.
          // "ab cd" becomes "<b>ab</b> cd". In word-start mode it runs only when the text begins
          // with the word and bolds just the first hit.
          if (!onlyMatchStartOfWords || text.startsWith(it, ignoreCase = true))
            text = text.emphasiseOccurrences(it, true)
          // A query word "b" also matches inside the tags already inserted, turning "<b>" into
          // "<<b>b</b>>"; these replacements restore the tags.
          if (it == "b" || it == "B")
            text = text.replace("<<b>b</b>>", "<b>", true).replace("</<b>b</b>>", "</b>", true)
        }
      } catch (x: CancellationException) {
        // Cancellation is rethrown; any other failure leaves the text as far as it got.
        throw x
      } catch (t: Throwable) {
        // keep whatever was highlighted before the failure
      }

    if (suggestion != null) {
      // An explicit colour wins over colorId; R.color.accent is taken from the view's accent
      // colour instead of being resolved as a resource.
      val color = suggestion.color ?: when (val colorId = suggestion.colorId) {
        null -> null
        R.color.accent -> text1.accentColorOfView
        else -> resolveColor(text1.context, colorId)
      }
      if (color != null)
        text = "<font color=${colorToHexOpaque(color)}>$text</font>"
    }

    text1.text = text.emphasisToSpanned()

    return view
  }

  /**
   * toString returns title, so rows show the title; bold defaults to true, so highlighting is off
   * unless turned off here.
   */
  data class Suggestion(
    val key: String,
    val title: String,
    @ColorRes val colorId: Int? = null,
    @ColorInt val color: Int? = null,
    val bold : Boolean = true
  )  {
      override fun toString(): String = title
      }
}
