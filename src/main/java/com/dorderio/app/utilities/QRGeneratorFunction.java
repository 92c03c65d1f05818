/*
 * Calls QRGenerator.createBitmapCache on each invoke, so creation happens only when invoke runs.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

public final class QRGeneratorFunction implements Function0 {
    public QRGeneratorFunction() {
    }

    @Override
    public final Object invoke() {
        return QRGenerator.createBitmapCache();
    }

    public QRGeneratorFunction(int i) {
    }
}
