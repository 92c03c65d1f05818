/*
 * Zero-argument Kotlin function that calls FilePicker.getPlaceholders on each invocation and
 * returns its result without further work.
 */
package com.dorderio.app.widget;

public final /* synthetic */ class FilePickerProvider implements kotlin.jvm.functions.Function0 {
    public FilePickerProvider() {
    }

    public /* synthetic */ FilePickerProvider(int i) {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return FilePicker.getPlaceholders();
    }
}
