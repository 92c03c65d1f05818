package com.dorderio.app.network

import android.content.Context
import android.graphics.Bitmap
import com.dorderio.core.base.prefsOf
import com.dorderio.core.base.setString
import com.dorderio.core.util.getBitmap
import com.dorderio.core.util.launchInBackground
import com.dorderio.core.util.md5Hex
import com.dorderio.core.util.picasso
import com.squareup.picasso.NetworkPolicy
import java.io.File

/** The file that holds the local copy of the image at [url]. */
private fun imageCopyFile(context: Context, url: String): File =
    File(File(context.cacheDir, "imageCopies").apply { mkdirs() }, "${url.md5Hex() ?: url.hashCode().toString()}.png")

/**
 * Stores the image already loaded from [fromUrl] (taken from the image caches only, never the
 * network) as the local copy of [url], so the next load of [url] need not wait for the server.
 */
fun copyCachedImage(context: Context?, url: String?, fromUrl: String?) {
    if (context == null || url.isNullOrEmpty() || fromUrl.isNullOrEmpty() || url == fromUrl) return
    val appContext = context.applicationContext ?: context
    launchInBackground {
        val bitmap = picasso.load(fromUrl).networkPolicy(NetworkPolicy.OFFLINE).getBitmap() ?: return@launchInBackground
        imageCopyFile(appContext, url).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Remembers that [url] could not be loaded and [fallbackUrl] was loaded in its place. */
fun rememberFallbackUrl(context: Context?, url: String, fallbackUrl: String) {
    prefsOf(context).setString("prefsKeyFallbackUrl_${url.md5Hex() ?: url}", fallbackUrl)
}
