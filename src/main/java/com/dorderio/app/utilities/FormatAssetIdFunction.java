/*
 * Maps a BrandKitAsset through LicensePayment.DefaultImpls.formatAssetId, so the formatter can be
 * passed wherever a one-argument Kotlin function over assets is expected.
 */
package com.dorderio.app.utilities;

import com.dorderio.app.model.BrandKitAsset;

import kotlin.jvm.functions.Function1;

public final class FormatAssetIdFunction implements Function1 {
    public FormatAssetIdFunction() {
    }

    @Override
    public final Object invoke(Object arg) {
        return LicensePayment.DefaultImpls.formatAssetId((BrandKitAsset) arg);
    }

    public FormatAssetIdFunction(int i) {
    }
}
