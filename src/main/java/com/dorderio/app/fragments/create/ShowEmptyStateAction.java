/*
 * Holds one TemplatesOverview; when invoked, it calls TemplatesOverview.showEmptyState on it and
 * then returns Unit, as a no-argument Kotlin function must.
 */
package com.dorderio.app.fragments.create;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class ShowEmptyStateAction implements Function0 {
    public final TemplatesOverview $this;

    public ShowEmptyStateAction(TemplatesOverview templatesOverview) {
        this.$this = templatesOverview;
    }

    @Override
    public final Object invoke() {
        TemplatesOverview.showEmptyState(this.$this);
        return Unit.INSTANCE;
    }
}
