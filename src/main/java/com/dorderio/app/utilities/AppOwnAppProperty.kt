/*
 * Wraps the ownApp property of App as a property reference object whose get casts the receiver to
 * App. The companion holds one shared instance.
 */
package com.dorderio.app.utilities

import kotlin.jvm.internal.PropertyReference1Impl

private class AppOwnAppProperty : PropertyReference1Impl(App::class.java, "ownApp", "getOwnApp()Z", 0) {
    override fun get(receiver: Any?) = (receiver as App).ownApp
    companion object {
        val instance = AppOwnAppProperty()
    }
}
