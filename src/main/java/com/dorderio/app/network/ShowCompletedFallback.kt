/*
 * Ignores its OnDownload receiver and just calls context.showDownloadFallback().
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.app.utilities.showDownloadFallback

private fun OnDownload.showCompletedFallback(context: Context) = context.showDownloadFallback()
