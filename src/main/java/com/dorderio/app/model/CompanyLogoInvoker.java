package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class CompanyLogoInvoker implements ViewProvider {
    public CompanyLogoInvoker() {}

    @Override
    public final Object invoke() {
        // Returns the cache directory from CompanyLogo as is; no state is involved.
        return CompanyLogo.getLogoCacheDir();
    }

    public CompanyLogoInvoker(int i) {}
}
