package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class ProjectOInvoker implements ViewProvider {
    public ProjectOInvoker() {}

    @Override
    public final Object invoke() {
        // Returns the flag from Project unchanged, with no caching here.
        return Project.isFeatureEnabledA();
    }

    public ProjectOInvoker(int i) {}
}
