package com.dorderio.app.model;

import callbacks.ViewProvider;

public final class ProjectRInvoker implements ViewProvider {
    public ProjectRInvoker() {}

    @Override
    public final Object invoke() {
        // Returns the flag from Project unchanged, with no caching here.
        return Project.isFeatureEnabledB();
    }

    public ProjectRInvoker(int i) {}
}
