/*
 * Builds a three-argument suspend block by hand. The untyped invoke casts its arguments, makes a
 * fresh instance holding the activity and the reachability flag, and runs the body at once. The
 * Ref boxes for the error state and the ping counter come from the creator, so every copy shares
 * them. One error flag therefore guards all copies.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dorderio.app.activity

import com.dorderio.app.utilities.showError
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Receives the activity and whether all images are reachable: submits when they are, otherwise reports the failure once
internal class SubmitWhenAllImagesAccessibleSuspendLambda
(private val error: Ref.BooleanRef, private val allImageUrls: List<String>, private val imagePingCounter: Ref.IntRef,
 private val automationActivity: TemplateAutomationActivity,
 private val params: JSONObject, completion: Continuation<Any?>?) : SuspendLambda(3, completion), (Any?, Any?, Any?) -> Any? {
    // Set only on the copy made by invoke. The error path applies !! to it, so it must not be null
    // when the flag is false.
    private var activityArg: TemplateAutomationActivity? = null
    // True sends the call on to onImageAccessResult. False takes the one-time error path.
    private var flag = false
    // Each call gets its own instance, so concurrent calls don't overwrite each other's arguments.
    // The body never suspends, so it runs straight through.
    operator fun invoke(activity: TemplateAutomationActivity?, z: Boolean, completion: Continuation<Any?>?): Any? {
        val suspendLambda = SubmitWhenAllImagesAccessibleSuspendLambda(error, allImageUrls, imagePingCounter, automationActivity, params, completion)
        suspendLambda.activityArg = activity
        suspendLambda.flag = z
        return suspendLambda.invokeSuspend(Result.success(Unit))
    }

    // The casts throw if the second argument is null or not a Boolean.
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return invoke(p1 as TemplateAutomationActivity?, p2 as Boolean, p3 as Continuation<Any?>?)
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val activity: TemplateAutomationActivity? = activityArg
        // onImageAccessResult gets the activity from the constructor, not the one passed in.
        // Checking error.element first means a second failure, in this copy or any copy sharing
        // the box, does nothing.
        if (flag) TemplateAutomationActivity.onImageAccessResult(allImageUrls, imagePingCounter, automationActivity, params) else if (!error.element) {
            // Set before the UI calls, so a failure that arrives while they run still skips this
            // branch.
            error.element = true
            activity!!.setProgressVisibility(8)
            activity.showError()
        }
        return Unit
    }
}
