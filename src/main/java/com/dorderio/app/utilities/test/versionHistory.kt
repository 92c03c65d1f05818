/*
 * Holds a single TestKey singleton reached as versionHistory.versionList.
 */
package com.dorderio.app.utilities.test

object versionHistory {
    object versionList : TestKey()
}
