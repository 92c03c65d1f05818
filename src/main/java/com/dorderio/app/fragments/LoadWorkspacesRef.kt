/*
 * Packages the loadWorkspaces step as a function of a continuation, so it can be handed on and
 * called later with the captured flag, team, error and result holders, and scope.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.WorkspaceUser

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

// Reference to the loadWorkspaces step, invoked with the caller's continuation
internal class LoadWorkspacesRef(
  private val sharedWorkspacesLoaded: Boolean,
  private val team: Team,
  private val lastErrorStatus: Ref.ObjectRef<Int?>,
  private val searchResult: Ref.ObjectRef<List<WorkspaceUser?>?>,
  private val scope: CoroutineScope
) : Function1<Continuation<*>?, Any?> {
  override fun invoke(p1: Continuation<*>?): Any? {
    // The Ref holders are passed themselves, not their values, so any write loadWorkspaces makes
    // to them is visible to every other holder of the same Ref.
    return com.dorderio.app.fragments.loadWorkspaces(
      sharedWorkspacesLoaded, 
      team, 
      lastErrorStatus, 
      searchResult, 
      scope, 
      p1 as Continuation<Unit>)
  }
}
