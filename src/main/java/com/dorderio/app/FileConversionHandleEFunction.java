package com.dorderio.app;

import kotlin.jvm.functions.Function2;

/**
 * The first argument must be a FileConversionActivity and the second an okhttp3.Call; the call goes
 * to showDownloadDialog.
 */
public final class FileConversionHandleEFunction implements Function2 {
    public FileConversionHandleEFunction() {}

    @Override
    public final Object invoke(Object activity, Object value) {
        return FileConversionActivity$handleFile$1$2.showDownloadDialog((FileConversionActivity) activity, (okhttp3.Call) value);
    }

    public FileConversionHandleEFunction(int i) {}
}
