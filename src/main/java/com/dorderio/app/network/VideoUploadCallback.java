package com.dorderio.app.network;

import android.content.Intent;

import com.dorderio.app.fragments.library.BrandKitContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Captures the full upload context so the upload can be finalized once the service returns a
 * String result.
 */
public final class VideoUploadCallback implements Function1 {
    public final VideoUploadService uploadService;
    public final Intent intent;
    public final String uploadId;
    public final int mediaId;
    public final int pageIndex;
    public final BrandKitContext brandKitContext;
    public final long timestamp;
    public final boolean enabled;

    public VideoUploadCallback(VideoUploadService uploadService, Intent intent, String uploadId, int mediaId,
            int pageIndex, BrandKitContext brandKitContext, long timestamp, boolean enabled) {
        this.uploadService = uploadService;
        this.intent = intent;
        this.uploadId = uploadId;
        this.mediaId = mediaId;
        this.pageIndex = pageIndex;
        this.brandKitContext = brandKitContext;
        this.timestamp = timestamp;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(Object p0) {
        // The result String (the uploaded url) is second, after the intent and before uploadId (the
        // path). Two ints, mediaId (width) and pageIndex (height), sit next to each other in this
        // call, so swapping them would still compile.
        uploadService.handleUploaded(intent, (String) p0, uploadId, mediaId, pageIndex, brandKitContext, timestamp, enabled);
        return Unit.INSTANCE;
    }
}
