/*
 * Marks the picker's refresh as finished by delegating to tryFinishLoading.
 */
package com.dorderio.app.fragments.editor

private fun PullOutColorPicker.setRefreshFinished() = tryFinishLoading()
