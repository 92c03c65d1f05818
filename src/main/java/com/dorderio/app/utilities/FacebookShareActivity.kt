/*
 * Shares content to Facebook: a non-http Uri goes out as photo content, while an http Uri or a
 * link string goes out as link content carrying the app hashtag when one is set. onCreate reads
 * the intent extras and calls shareContent, which registers a result callback on callbackManager
 * before showing the dialog. The dialog's outcome comes back through onActivityResult, which hands
 * it to callbackManager and so to that callback. Every outcome finishes the activity, and only
 * success sets RESULT_OK.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.parseUri
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.warn
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import java.util.concurrent.CancellationException

/**
 * A [ToolbarActivity] that shares a photo or a link through a [ShareDialog].
 */
class FacebookShareActivity : ToolbarActivity() {

    override val layoutId = R.layout.activity_container_no_toolbar

    /**
     * The same manager is registered in shareContent and fed results in onActivityResult, so both
     * must use this one instance.
     */
    @JvmField
    val callbackManager: CallbackManager = createCallbackManager()

    /** The app's hashtag, which shared links carry. */
    private val hashtag: String?
        get() = getStringRes(R.string.hashtag).takeIf { it.isNotEmpty() }?.let { "#$it" }

    fun shareContent(source: Uri?, link: String?) {
        var failure: Throwable? = null

        // Only onSuccess sets RESULT_OK; a cancel or an error finishes with the activity's default
        // result.
        val shareDialog = ShareDialog(this).apply {
            registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
                override fun onSuccess(result: Sharer.Result) {
                    this@FacebookShareActivity.showToastRes(R.string.finished)
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onCancel() {
                    finish()
                }

                override fun onError(error: FacebookException) {
                    logThrowable(6, error)
                    toastError()
                    finish()
                }
            })
        }

        try {
            val photoUri = source
            // Local (non-http) sources are shared as photos, everything else as a link
            if (photoUri != null && !"$photoUri".startsWith("http")) {
                shareDialog.show(SharePhotoContent.Builder().addPhoto(SharePhoto.Builder().setImageUrl(photoUri).build()).build())
            } else {
                // A non-null http source also lands here and takes precedence over link.
                if (source == null && link == null)
                    finish()
                else {
                    // link cannot be null here, because the case where both are null finished
                    // above.
                    val content = ShareLinkContent.Builder().setContentUrl(source ?: link!!.parseUri())

                    hashtag
                            ?.let { content.setShareHashtag(ShareHashtag.Builder().setHashtag(it).build()) }

                    shareDialog.show(content.build())
                }
            }
        } catch (e: Throwable) {
            failure = e
            // A cancellation is rethrown before the error toast, so only other failures reach the
            // check below.
            if (e is CancellationException)
                throw e

            logThrowable(6, e)
        }

        if (failure != null) {
            toastError()
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this call, the dialog's result never reaches the FacebookCallback, and the
        // activity stays open.
        callbackManager.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Either extra may be absent, and shareContent handles each null case.
        shareContent(
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM),
                intent.getStringExtra("argUrlString")
        )
    }

    override fun onDestroy() {
        callbackManager.unregisterLoginCallback()
        super.onDestroy()
    }
}
