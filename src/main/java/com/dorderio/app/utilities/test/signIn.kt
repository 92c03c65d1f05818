/*
 * Sign-in test keys as nested TestKey singletons: text fields, buttons, and buttons grouped under
 * emailAlreadyExists.
 */
package com.dorderio.app.utilities.test

object signIn {
    object textField {
        object email : TestKey()

        object password : TestKey()
    }

    object emailAlreadyExists {
        object button {
            object login : TestKey()

            /**
             * A different singleton from signIn.button.forgotPassword, and only the nesting path
             * tells them apart.
             */
            object forgotPassword : TestKey()
        }
    }

    object button {
        object signIn : TestKey()

        object forgotPassword : TestKey()

        object resetPassword : TestKey()
    }
}
