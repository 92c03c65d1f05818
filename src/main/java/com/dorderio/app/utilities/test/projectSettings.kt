/*
 * Declares TestKey objects grouped under button, textField and switch namespaces, each reached by
 * its qualified path.
 */
package com.dorderio.app.utilities.test

object projectSettings {

    object button {
        // Privacy
        object privacy : TestKey()
        object private : TestKey()
        object public : TestKey()
        object team : TestKey()
        object followers : TestKey()

        object copyProjectLink : TestKey()
    }

    object textField {
        object projectName : TestKey()
        object description : TestKey()
    }

    object switch {
        /**
         * This is a separate key from button.public; only the enclosing object tells the two
         * apart.
         */
        object public : TestKey()
    }
}
