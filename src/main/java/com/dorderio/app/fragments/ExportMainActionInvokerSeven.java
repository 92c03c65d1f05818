/*
 * Exposes ExportOptions.MainAction.runSeventh as a Kotlin Function4 and returns that call's result
 * unchanged to the caller.
 */
package com.dorderio.app.fragments;

import com.dorderio.app.model.ExportFlow;
import com.dorderio.app.model.Project;

import java.util.List;

import org.json.JSONObject;

import kotlin.jvm.functions.Function4;

public final class ExportMainActionInvokerSeven implements Function4 {
    public ExportMainActionInvokerSeven() {}

    @Override // kotlin.jvm.functions.Function4
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4) {
        // Arguments must arrive as Project, JSONObject, ExportFlow and List in that order, or the
        // casts throw ClassCastException.
        return ExportOptions.MainAction.runSeventh((Project) obj, (JSONObject) obj2, (ExportFlow) obj3, (List) obj4);
    }

    public ExportMainActionInvokerSeven(int i10) {}
}
