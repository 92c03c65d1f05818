/*
 * Callback bound to one SetupScreenPdfTools instance; each ApiResponse passed to invoke goes to
 * SetupScreenPdfTools.onOtherSelected with that instance, and invoke then returns true.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResponse;

import kotlin.jvm.functions.Function1;

public final class PdfToolsOtherSelectedRelay implements Function1 {
    public final SetupScreenPdfTools owner;

    public PdfToolsOtherSelectedRelay(SetupScreenPdfTools owner) {
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        SetupScreenPdfTools.onOtherSelected(this.owner, (ApiResponse) obj);
        return true;
    }
}
