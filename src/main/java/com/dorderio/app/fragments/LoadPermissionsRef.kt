package com.dorderio.app.fragments

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

// Reference to the loadPermissions step, invoked with the caller's continuation
internal class LoadPermissionsRef(
  private val team: Team,
  private val lastErrorStatus: Ref.ObjectRef<Int?>
) : Function1<Continuation<*>?, Any?> {
  override fun invoke(p1: Continuation<*>?): Any? {
    // The error status is written through the shared ref, and the cast assumes the continuation
    // expects Unit.
    return com.dorderio.app.fragments.loadPermissions(team, lastErrorStatus,
        p1 as Continuation<Unit>)
  }
}
