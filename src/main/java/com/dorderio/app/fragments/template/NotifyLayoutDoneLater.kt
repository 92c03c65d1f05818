/*
 * Private extension that calls the section's notifyLayoutDone right away on the current thread.
 */
package com.dorderio.app.fragments.template

private fun TemplateSection.notifyLayoutDoneLater() {
    notifyLayoutDone()
}
