/*
 * Suspend function object that runs loadPlaceholderAssets for one bound activity.
 */
package com.dorderio.app.activity

private class LoadPlaceholderAssetsReference(
    private val activity: TemplateAutomationActivity
) : suspend () -> Unit {
    override suspend operator fun invoke() = loadPlaceholderAssets(activity)
}
