package com.dorderio.app.fragments

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

// Reference to the loadMemberCountAndLimit step, invoked with the caller's continuation
internal class LoadMemberCountAndLimitRef(
  private val team: Team,
  private val lastErrorStatus: Ref.ObjectRef<Int?>
) : Function1<Continuation<*>?, Any?> {
  override fun invoke(p1: Continuation<*>?): Any? {
    // The error status goes back through the shared ref, and the cast assumes a Unit continuation.
    return com.dorderio.app.fragments.loadMemberCountAndLimit(team,
        lastErrorStatus, p1 as Continuation<Unit>)
  }
}
