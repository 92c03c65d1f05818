package com.dorderio.app.utilities

import androidx.fragment.app.Fragment

/** Template automation is not on for this app and plan: the upgrade that brings it is offered instead. */
fun Fragment.promptTemplateAutomation() = showUpgrade("Automate collection")
