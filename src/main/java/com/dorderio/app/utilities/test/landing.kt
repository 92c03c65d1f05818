/*
 * Declares landing keys as nested singletons extending TestKey, grouped by element kind under the
 * landing object.
 */
package com.dorderio.app.utilities.test

object landing {
    object button {
        object continueAsGuest : TestKey()

        object signIn : TestKey()

        object signInFacebook : TestKey()

        object signInGoogle : TestKey()
    }

    object ssoLogIn {
        /**
         * This button group is separate from landing.button, so it must be reached through
         * ssoLogIn.
         */
        object button {
            object goBack : TestKey()

            object logInViaSso : TestKey()
        }
    }

    object textField {
        object email : TestKey()
    }
}
