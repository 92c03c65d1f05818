/*
 * Dialog callback bound to a LicensePayment and a request and response JSON pair; when invoked, it
 * calls handleResponse with that pair and returns Unit.
 */
package com.dorderio.app.utilities;

import android.content.DialogInterface;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class LicensePaymentG0Function implements Function1 {
    public final LicensePayment licensePayment;
    public final JSONObject request;
    public final JSONObject response;

    public LicensePaymentG0Function(LicensePayment licensePayment, JSONObject request, JSONObject response) {
        this.licensePayment = licensePayment;
        this.request = request;
        this.response = response;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        LicensePayment licensePayment = this.licensePayment;
        JSONObject request = this.request;
        JSONObject response = this.response;
        // The dialog is only cast and never read, so the same pair is handled whichever dialog or
        // button fires this; a non-dialog argument throws ClassCastException before handleResponse
        // runs.
        final DialogInterface dialog = (DialogInterface) arg;
        licensePayment.handleResponse(request, response);
        return Unit.INSTANCE;
    }
}
