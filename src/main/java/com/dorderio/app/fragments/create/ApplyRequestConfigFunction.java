/*
 * Captures a viewer page, a size, a flag and a project page at construction, so that a Picasso
 * RequestCreator passed in later can be configured by ViewerPage.applyRequestConfig with all five
 * values.
 */
package com.dorderio.app.fragments.create;

import com.dorderio.app.model.ProjectPage;
import com.dorderio.app.model.Size;
import com.squareup.picasso.RequestCreator;

import kotlin.jvm.functions.Function1;

public final class ApplyRequestConfigFunction implements Function1 {
    public final ViewerPage viewerPage;
    public final Size size;
    public final boolean flag;
    public final ProjectPage projectPage;

    public ApplyRequestConfigFunction(ViewerPage viewerPage, Size size, boolean flag, ProjectPage projectPage) {
        this.viewerPage = viewerPage;
        this.size = size;
        this.flag = flag;
        this.projectPage = projectPage;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a RequestCreator, or the cast throws ClassCastException.
        return ViewerPage.applyRequestConfig(viewerPage, size, flag, projectPage, (RequestCreator) obj);
    }
}
