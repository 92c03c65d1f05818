/*
 * Container activity that passes every event it receives on the main thread, with itself, to the
 * shared handleEvent function.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.handleEvent
import com.dorderio.core.activity.ContainerActivity

class EventAwareContainerActivity : ContainerActivity() {
    override fun onEventMainThread(event: BusEvent) {
        handleEvent(this, event)
    }
}
