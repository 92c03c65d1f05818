/*
 * TestKey singletons for the sign-up screen, grouped into text fields, checkboxes and buttons.
 */
package com.dorderio.app.utilities.test

object register {
    object textField {
        object email : TestKey()
        object name : TestKey()
        object password : TestKey()
        object repeatPassword : TestKey()
        object country : TestKey()
        object language : TestKey()
    }

    object checkBox {
        object terms : TestKey()
        object privacy : TestKey()
        object emailNotifications : TestKey()
    }

    /**
     * Inside this button scope the nested register object shadows the outer register, so refer to
     * it as register.button.register.
     */
    object button {
        object register : TestKey()
        object signInFacebook : TestKey()
        object signInGoogle : TestKey()
    }
}
