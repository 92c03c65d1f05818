package com.dorderio.app.widget;

/**
 * Supplier that returns the value of FilePicker.getPlaceholders each time it is invoked.
 */
public final /* synthetic */ class FilePickerProvider implements yb.a_2 {
    public FilePickerProvider() {
    }

    public /* synthetic */ FilePickerProvider(int i) {
    }

    @Override // yb.a_2
    public final Object invoke() {
        return FilePicker.getPlaceholders();
    }
}
