/*
 * Writes the team's project into caches; run throws when project is null.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.updateProjectInCaches

internal class FetchPermissionsTask(
  private val team: Team
) {
  fun run() {
    updateProjectInCaches(team.activity, team.project!!)
  }
}
