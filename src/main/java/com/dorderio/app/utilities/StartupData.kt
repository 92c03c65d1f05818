package com.dorderio.app.utilities

/** Once the config is in, loads what the first screens read: the signed-in user's details and usage. */
suspend fun refreshStartupData() {
    if (isSignedIn()) loadUsage()
}
