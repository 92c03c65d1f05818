/*
 * Returns canCreateWorkspace's result unchanged, and createWorkspaceFlow calls it on the IO
 * dispatcher.
 */
package com.dorderio.app

import com.dorderio.app.utilities.canCreateWorkspace

suspend fun usageCheck() = canCreateWorkspace()
