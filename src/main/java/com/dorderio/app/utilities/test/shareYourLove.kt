/*
 * The shareYourLove object is itself a TestKey, and it also nests its button keys under
 * shareYourLove.button.
 */
package com.dorderio.app.utilities.test

object shareYourLove : TestKey() {
    object button {
        object shareOnFacebook : TestKey()

        object postOnInstagram : TestKey()

        object postOnTwitter : TestKey()

        object inviteFriendViaOtherApp : TestKey()

        object upgrade : TestKey()
    }
}
