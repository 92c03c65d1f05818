/*
 * Nests singleton TestKey subclasses under scheduler by widget kind, so each key is reached by its
 * path, such as scheduler.button.schedulePost.
 */
package com.dorderio.app.utilities.test

object scheduler {
    object textField {
        object text : TestKey()

        object link : TestKey()

        object caption : TestKey()

        object board : TestKey()
    }

    /**
     * A separate singleton from socialAccounts.socialAccountList despite the same name.
     */
    object socialAccountList : TestKey()

    object timeList : TestKey()

    object cell {
        object delete : TestKey()
    }

    object button {
        object addDayAndHour : TestKey()

        object clearCaption : TestKey()

        object addSocialAccount : TestKey()

        object schedulePost : TestKey()

        object applyChanges : TestKey()
    }
}
