/*
 * Captures a Project, a parameter map, a Format, a title and a PrintOrder, and on invoke calls
 * DownloadProjectService$renderOnClient$1.renderPage with them plus the Integer argument last.
 */
package com.dorderio.app.network;

import com.dorderio.app.model.PrintOrder;
import com.dorderio.app.model.Project;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class RenderOnClientAction implements Function1 {
    public final Project project;
    /**
     * A raw Map, so key and value types are not checked here.
     */
    public final Map params;
    public final Format format;
    public final String title;
    public final PrintOrder printOrder;

    public RenderOnClientAction(Project project, Map params, Format format, String title, PrintOrder printOrder) {
        this.project = project;
        this.params = params;
        this.format = format;
        this.title = title;
        this.printOrder = printOrder;
    }

    @Override
    public final Object invoke(Object p0) {
        return DownloadProjectService$renderOnClient$1.renderPage(project, params, format, title, printOrder, (Integer) p0);
    }
}
