/*
 * Groups singleton TestKey subclasses into a nested object tree, so each key is reached by a
 * qualified path such as editProfile.textField.email; the objects hold no state and need no call
 * order.
 */
package com.dorderio.app.utilities.test

internal object editProfile {

    internal object textField {

        internal object aboutYou : TestKey()

        internal object code : TestKey()

        internal object country : TestKey()

        internal object currentPassword : TestKey()

        internal object email : TestKey()

        internal object firstName : TestKey()

        internal object language : TestKey()

        internal object lastName : TestKey()

        internal object password : TestKey()
    }

    internal object button {

        internal object chooseProfilePicture : TestKey()
    }
}
