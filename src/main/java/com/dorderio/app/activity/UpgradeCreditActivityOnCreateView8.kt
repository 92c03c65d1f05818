/*
 * Lets an activity's state-rendering step be passed where a suspending function of
 * CreditPacksState is expected, with the activity bound as the receiver.
 */
package com.dorderio.app.activity

import com.dorderio.app.viewmodel.credits.CreditPacksState
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.AdaptedFunctionReference
import pb.k_2

/** Reference to renderState, adapted for use as a suspending state callback. */
internal class UpgradeCreditActivityOnCreateView8(receiver: Any?) :
    AdaptedFunctionReference(
        2, receiver, UpgradeCreditActivity::class.java, "renderState",
        "renderState(Lcom/dorderio/app/viewmodel/credits/CreditPacksState;)V", 4
    ),
    (CreditPacksState, Continuation<Unit>) -> Any?,
    k_2 {

    /**
     * The receiver must be an UpgradeCreditActivity, or the cast throws; state and continuation
     * are passed through unchanged to the static helper.
     */
    override fun invoke(state: CreditPacksState, continuation: Continuation<Unit>): Any? =
        UpgradeCreditActivity.onCreateViewRenderState(receiver as UpgradeCreditActivity, state, continuation)
}
