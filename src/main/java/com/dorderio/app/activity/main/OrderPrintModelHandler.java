/*
 * Forwards a ProjectPage argument to OrderPrintActivity.handlePage and returns its result;
 * arguments of any other type fail at the cast.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.ProjectPage;

import kotlin.jvm.functions.Function1;

public final class OrderPrintModelHandler implements Function1 {
    public OrderPrintModelHandler() {}

    @Override
    public final Object invoke(Object any) {
        return OrderPrintActivity.handlePage((ProjectPage) any);
    }

    public OrderPrintModelHandler(int i) {}
}
