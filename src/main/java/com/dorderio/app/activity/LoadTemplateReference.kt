/*
 * Suspend function object that calls loadTemplate with a bound activity and mutable Ref holders
 * for status and JSON data that the caller also holds.
 */
package com.dorderio.app.activity

import kotlin.jvm.internal.Ref

import org.json.JSONObject

private class LoadTemplateReference(
    private val activity: TemplateAutomationActivity,
    private val placeholderResponseStatus: Ref.IntRef,
    private val joData: Ref.ObjectRef<JSONObject>
) : suspend () -> Unit {
    override suspend operator fun invoke() = loadTemplate(activity, placeholderResponseStatus, joData)
}
