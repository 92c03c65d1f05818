/*
 * Wraps App's packageName property as a property reference object. Get casts the receiver to App,
 * so any other receiver type throws ClassCastException.
 */
package com.dorderio.app.utilities

import kotlin.jvm.internal.PropertyReference1Impl

private class AppPackageNameProperty : PropertyReference1Impl(App::class.java, "packageName", "getPackageName()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?) = (receiver as App).packageName
    companion object {
        val instance = AppPackageNameProperty()
    }
}
