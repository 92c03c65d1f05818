/*
 * Calls dismissProgressDialog on the given ScreenFragment and returns that call's result.
 */
package com.dorderio.app.utilities

import com.dorderio.core.fragment.ScreenFragment

private suspend fun withFormatsStep2_2(fragment: ScreenFragment) = fragment.dismissProgressDialog()
