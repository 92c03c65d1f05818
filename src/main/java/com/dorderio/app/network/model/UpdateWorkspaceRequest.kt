/*
 * Carries a workspace's id, name and domain, each field annotated @KeepName.
 */
package com.dorderio.app.network.model

import com.google.android.gms.common.annotation.KeepName

data class UpdateWorkspaceRequest(
    @KeepName
    val id: String,
    @KeepName
    val name: String,
    @KeepName
    val domain: String
)
