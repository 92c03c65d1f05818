/*
 * Gathers settings button keys as singleton TestKey subclasses under settings.button, each created
 * once on first access.
 */
package com.dorderio.app.utilities.test

object settings {
    object button {
        object downgrade : TestKey()

        object resetPassword : TestKey()

        object resendCode : TestKey()

        object deactivate : TestKey()

        object deleteAccount : TestKey()

        object keep : TestKey()
    }
}
