/*
 * Adapts GetUpdatedLicensesUseCase.createMedia to a Kotlin one-argument function; the argument is
 * cast to BrandKitAsset and createMedia's result is returned unchanged.
 */
package com.dorderio.app.domain;

import com.dorderio.app.model.BrandKitAsset;

import kotlin.jvm.functions.Function1;

public final class MappedUseCaseFunction implements Function1 {
    public MappedUseCaseFunction() {}

    @Override
    public final Object invoke(Object asset) {
        return GetUpdatedLicensesUseCase.createMedia((BrandKitAsset) asset);
    }

    public MappedUseCaseFunction(int i) {}
}
