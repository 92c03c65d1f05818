/*
 * Suspend function object that runs loadAssets for one bound activity.
 */
package com.dorderio.app.activity

private class LoadAssetsReference(
    private val activity: TemplateAutomationActivity
) : suspend () -> Unit {
    override suspend operator fun invoke() = loadAssets(activity)
}
