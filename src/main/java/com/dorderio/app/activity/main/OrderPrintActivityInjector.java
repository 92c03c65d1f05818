package com.dorderio.app.activity.main;

import c8.a_2;

import e8.e_2;

/**
 * Generated Hilt entry point for com.dorderio.app.activity.main.OrderPrintActivity.
 */
@a_2(topLevelClass = OrderPrintActivity.class)
@e_2
@o7.e_2(q7.a_2.class)
public interface OrderPrintActivityInjector {
    /**
     * Hilt entry point through which OrderPrintActivity receives its members.
     */
    void inject(OrderPrintActivity activity);
}
