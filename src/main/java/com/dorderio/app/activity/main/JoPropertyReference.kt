/*
 * Exposes LibraryAsset's jo property as a property reference whose get casts the receiver and
 * returns jo.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.LibraryAsset
import kotlin.jvm.internal.PropertyReference1Impl

internal object JoPropertyReference : PropertyReference1Impl(
    LibraryAsset::class.java,
    "jo",
    "getJo()Lorg/json/JSONObject;", 0) {
    override fun get(receiver: Any?): Any? = (receiver as LibraryAsset).jo
}
