/*
 * Returns the given uri unchanged; the scope is never used.
 */
package com.dorderio.app.viewmodel.businesscard

import kotlinx.coroutines.CoroutineScope

internal class UploadIfLocalLambda(
    private val uri: String
) {
    suspend fun invoke(scope: CoroutineScope): String = uri
}
