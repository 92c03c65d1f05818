/*
 * Carries editor message strings to collectors through a hot flow held in a ViewModel.
 */
package app.editor.state

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class EditorEventsViewModel: ViewModel() {
    /**
     * Nothing is replayed, and beyond three buffered messages new emits are dropped rather than
     * suspending.
     */
    val messages = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 3,
        onBufferOverflow = BufferOverflow.DROP_LATEST
    )
}
