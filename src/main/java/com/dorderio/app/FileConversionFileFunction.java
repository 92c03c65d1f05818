/*
 * Two-argument function that passes a FileConversionActivity and a String to
 * FileConversionActivity$handleFile$1$2$1$2.showReadingMessage and returns its result.
 */
package com.dorderio.app;

public final class FileConversionFileFunction implements kotlin.jvm.functions.Function2 {
    public FileConversionFileFunction() {
    }

    public FileConversionFileFunction(int i) {
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return FileConversionActivity$handleFile$1$2$1$2.showReadingMessage((FileConversionActivity) obj, (String) obj2);
    }
}
