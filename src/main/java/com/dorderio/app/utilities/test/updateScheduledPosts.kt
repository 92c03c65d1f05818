/*
 * Nests singleton TestKey subclasses inside object namespaces, so each is reached by a dotted path
 * such as updateScheduledPosts.cell.button.apply.
 */
package com.dorderio.app.utilities.test

object updateScheduledPosts {
    object button {
        object update : TestKey()
        object leaveAsIs : TestKey()
    }

    object postComparisonList : TestKey()

    object cell {
        /**
         * This button namespace is separate from the top-level one, so cell.button.apply and
         * button.update never clash.
         */
        object button {
            object apply : TestKey()
        }
    }
}
