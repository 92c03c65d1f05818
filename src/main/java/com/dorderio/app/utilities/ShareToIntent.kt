/*
 * Starts a view activity for the given URI after running prepareIntent on the intent.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorderio.core.util.prepareIntent

internal fun shareToIntent(context: Context, uri: Uri) {
    context.startActivity(
        Intent(Intent.ACTION_VIEW, uri).apply { prepareIntent() }
    )
}
