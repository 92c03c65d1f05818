/*
 * Treats an image as not accessible for as long as the activity is not finishing.
 */
package com.dorderio.app.activity

internal fun TemplateAutomationActivity.checkNotAccessible(imageUrl: String) = !isFinishing
