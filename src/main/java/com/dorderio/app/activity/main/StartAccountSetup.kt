/*
 * Starts account setup for a result from the main activity.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.utilities.shouldSkipWelcome
import com.dorderio.core.util.intentFor

fun MainActivity.startAccountSetup() {
    // Results return with request code 7003.
    startActivityForResult(intentFor<AccountSetupActivity>("argSkipWelcome" to shouldSkipWelcome), 7003)
}
