/*
 * Suspend function object that calls loadCampaign with a bound activity and two mutable Ref
 * holders, for status and JSON data, shared with the caller.
 */
package com.dorderio.app.activity

import kotlin.jvm.internal.Ref

import org.json.JSONObject

private class LoadCampaignReference(
    private val activity: TemplateAutomationActivity,
    private val placeholderResponseStatus: Ref.IntRef,
    private val joData: Ref.ObjectRef<JSONObject>
) : suspend () -> Unit {
    override suspend operator fun invoke() = loadCampaign(activity, placeholderResponseStatus, joData)
}
