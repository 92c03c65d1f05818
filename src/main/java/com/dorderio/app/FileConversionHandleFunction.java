/*
 * Casts its arguments to FileConversionActivity and String and returns the result of
 * FileConversionActivity$handleFile$1$2.onFetchingFile for them; mismatched types throw
 * ClassCastException.
 */
package com.dorderio.app;

import kotlin.jvm.functions.Function2;

public final class FileConversionHandleFunction implements Function2 {
    public FileConversionHandleFunction() {}

    @Override
    public final Object invoke(Object activity, Object value) {
        return FileConversionActivity$handleFile$1$2.onFetchingFile((FileConversionActivity) activity, (String) value);
    }

    public FileConversionHandleFunction(int i) {}
}
