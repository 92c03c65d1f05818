/*
 * A SearchView fed by an ArrayAdapter instead of a cursor adapter: setting adapter hands it to
 * autoComplete and refreshes it, and cursor suggestion adapters are ignored.
 */
package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ArrayAdapter
import androidx.cursoradapter.widget.CursorAdapter

open class ArrayAdapterSearchView : SearchView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    var adapter: ArrayAdapter<Any>? = null
        set(value) {
            field = value

            // When autoComplete is null the adapter is still stored but not attached.
            autoComplete?.setAdapter(value)
            value?.notifyDataSetChanged()
        }

    /**
     * The empty body drops any CursorAdapter passed in.
     */
    override fun setSuggestionsAdapter(adapter: CursorAdapter) {}
}
