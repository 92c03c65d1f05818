package com.dorderio.app.utilities

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.SignIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs the sign-in [task] in the screen's scope once the app config is there (see [SignIn.prepareSignIn]). */
fun SignIn.launchSignInTask(task: suspend () -> Unit): Job =
    activity.lifecycleScope.launch { prepareSignIn(task) }
