/*
 * A Function0 that returns OnDownload.Companion.getExtensionRegex() each time it is invoked; the
 * int constructor ignores its argument.
 */
package com.dorderio.app.network;

public final class OnDownloadAction implements kotlin.jvm.functions.Function0 {
    public OnDownloadAction() {}

    @Override
    public final Object invoke() {
        return OnDownload.Companion.getExtensionRegex();
    }

    public OnDownloadAction(int i) {}
}
