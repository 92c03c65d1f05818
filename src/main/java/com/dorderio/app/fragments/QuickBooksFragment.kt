/*
 * A convert-files screen with a fixed layout that passes each bus event it receives to the toolbar
 * activity's handleEvent.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.handleEvent
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.toolbarActivity

class QuickBooksFragment : ScreenFragment() {
    override val layoutRes = R.layout.fragment_quick_books
    override val screen = Screen.QUICK_BOOKS

    override fun isConvertFilesScreen(): Boolean = true

    override fun onViewCreated2(savedInstanceState: Bundle?) {

    }

    // Invoked through the event bus
    @Suppress("unused")
    fun onEventMainThread(event: BusEvent) {
        // Nothing is handled while toolbarActivity is null.
        toolbarActivity?.handleEvent(event)
    }
}
