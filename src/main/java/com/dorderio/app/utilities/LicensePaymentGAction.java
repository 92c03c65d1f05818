/*
 * No-argument action that calls handleResponse on its stored LicensePayment with its stored
 * request and response JSON objects, then returns Unit.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

import org.json.JSONObject;

public final class LicensePaymentGAction implements Function0 {
    /**
     * Set once in the constructor, so every invoke passes the same three objects and repeated
     * calls handle the same response again.
     */
    public final LicensePayment licensePayment;
    public final JSONObject request;
    public final JSONObject response;

    public LicensePaymentGAction(LicensePayment licensePayment, JSONObject request, JSONObject response) {
        this.licensePayment = licensePayment;
        this.request = request;
        this.response = response;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        LicensePayment licensePayment = this.licensePayment;
        licensePayment.handleResponse(this.request, this.response);
        return Unit.INSTANCE;
    }
}
