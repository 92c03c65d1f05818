/*
 * Shows a finished toast, adding a space and the project title only when a project is set.
 */
package com.dorderio.app.activity.main

import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.showToastOnUiThread

internal suspend fun DesignEditorActivity.showLoadingFinishedToast() = showToastOnUiThread(getStringRes(R.string.finished) + if (project != null) " " + project!!.title else "")
