/*
 * Suspend function object that runs loadUserDetails for one bound activity.
 */
package com.dorderio.app.activity

private class LoadUserDetailsReference(private val activity: TemplateAutomationActivity) : suspend () -> Unit {
    override suspend operator fun invoke() = loadUserDetails(activity)
}
