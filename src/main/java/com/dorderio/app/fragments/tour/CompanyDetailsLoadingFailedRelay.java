/*
 * Callback holding one BrandKitCompanyDetailsFragment; invoke casts its argument to ApiResponse,
 * passes both to BrandKitCompanyDetailsFragment.onLoadingFailed and returns true whatever that
 * call did.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResponse;

import kotlin.jvm.functions.Function1;

public final class CompanyDetailsLoadingFailedRelay implements Function1 {
    public final BrandKitCompanyDetailsFragment owner;

    public CompanyDetailsLoadingFailedRelay(BrandKitCompanyDetailsFragment owner) {
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        BrandKitCompanyDetailsFragment.onLoadingFailed(this.owner, (ApiResponse) obj);
        return true;
    }
}
