/*
 * Finishes the team activity if one is attached, then cancels the scope so its remaining
 * coroutines stop.
 */
package com.dorderio.app.fragments

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class WorkspacesLoadFinisher(
  private val team: Team,
  private val scope: CoroutineScope
) {
  fun run() {
    team.activity?.finish()
    scope.cancel()
  }
}
