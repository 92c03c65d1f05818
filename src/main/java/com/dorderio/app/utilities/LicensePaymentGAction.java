package com.dorderio.app.utilities;

import functions.ViewProvider;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * Deferred call that replays the captured request and response into LicensePayment.handleResponse.
 */
public final class LicensePaymentGAction implements ViewProvider {
    public final LicensePayment licensePayment;
    public final JSONObject request;
    public final JSONObject response;

    public LicensePaymentGAction(LicensePayment licensePayment, JSONObject request, JSONObject response) {
        this.licensePayment = licensePayment;
        this.request = request;
        this.response = response;
    }

    @Override // functions.ViewProvider
    public final Object invoke() {
        LicensePayment licensePayment = this.licensePayment;
        // The same request and response objects are passed on each call, so running it twice
        // handles them twice.
        licensePayment.handleResponse(this.request, this.response);
        return Unit.INSTANCE;
    }
}
