/*
 * Calls dismissProgressDialog on the given ScreenFragment; callable only from coroutines or
 * suspend functions.
 */
package com.dorderio.app.utilities

import com.dorderio.core.fragment.ScreenFragment

private suspend fun withFormatsStep2_4(fragment: ScreenFragment) = fragment.dismissProgressDialog()
