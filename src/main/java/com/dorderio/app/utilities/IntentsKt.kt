/*
 * Extension shortcuts let a Context or a Fragment build an intent through MediaHelper. The result
 * is null when no media implementation exists.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment

fun Context.createContextIntent(vararg params: Pair<String, Any?>): Intent? =
    MediaHelper.createIntent(context = this, params = *params)

fun Fragment.createFragmentIntent(vararg params: Pair<String, Any?>): Intent? =
    MediaHelper.createIntent(fragment = this, params = *params)
