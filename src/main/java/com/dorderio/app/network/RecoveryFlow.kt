package com.dorderio.app.network

/**
 * A recovery sign-in (signing in again to the account already on the device) is running; set by
 * the password screen when it opens.
 */
@Volatile
var isRecoveryFlowRunning = false
    private set

fun setRecoveryFlow(recovery: Boolean) {
    isRecoveryFlowRunning = recovery
}
