package com.dorderio.app;

import yb.Function2;

/**
 * The first argument must be a FileConversionActivity and the second an okhttp3.e_2; the call goes
 * to showDownloadDialog.
 */
public final class FileConversionHandleEFunction implements Function2 {
    public FileConversionHandleEFunction() {}

    @Override
    public final Object invoke(Object activity, Object value) {
        return FileConversionActivity$handleFile$1$2.showDownloadDialog((FileConversionActivity) activity, (okhttp3.e_2) value);
    }

    public FileConversionHandleEFunction(int i) {}
}
