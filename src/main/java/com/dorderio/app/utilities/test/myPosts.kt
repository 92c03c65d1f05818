/*
 * Declares test keys as nested singleton objects under button, postList and cell; each leaf is a
 * TestKey reached by its qualified path.
 */
package com.dorderio.app.utilities.test

object myPosts {

    object button {
        object start : TestKey()
        object startAFreeTrial : TestKey()

        // Items
        object edit : TestKey()
        object duplicate : TestKey()
        object delete : TestKey()
        object schedulePost : TestKey()
        object sendPostNow : TestKey()
    }

    object postList : TestKey()

    object cell {
        object button {
            object options : TestKey()
        }
    }
}
