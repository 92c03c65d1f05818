/*
 * Calls showProgress on the given ScreenFragment, passing the R.string.processing text resource.
 */
package com.dorderio.app.utilities

import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment

private suspend fun withFormatsStep2_3(fragment: ScreenFragment) { with(fragment) { showProgress(R.string.processing) } }
