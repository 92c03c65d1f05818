/*
 * Declares tab bar button keys as singleton objects extending TestKey, all nested under
 * mainTabBar.button.
 */
package com.dorderio.app.utilities.test

object mainTabBar {
    object button {
        object brandKit : TestKey()

        object convert : TestKey()

        object create : TestKey()

        object digitalCard : TestKey()

        object generate : TestKey()

        object home : TestKey()

        object images : TestKey()

        /**
         * Within mainTabBar.button, the simple name importPdf means this nested key and hides the
         * top-level importPdf object.
         */
        object importPdf : TestKey()

        object more : TestKey()

        object myProjects : TestKey()

        object printCard : TestKey()

        object quickBooks : TestKey()

        object schedulePost : TestKey()

        object signIn : TestKey()

        object upgrade : TestKey()
    }
}
