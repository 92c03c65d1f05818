/*
 * Wraps CompanyLogo.Companion.getLogoCacheDir as a Kotlin no-argument function, returning whatever
 * that call returns on each invoke.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class CompanyLogoInvoker implements Function0 {
    public CompanyLogoInvoker() {}

    @Override
    public final Object invoke() {
        return CompanyLogo.Companion.getLogoCacheDir();
    }

    public CompanyLogoInvoker(int i) {}
}
