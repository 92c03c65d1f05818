/*
 * A Hilt entry point on the activity component; Hilt_OrderPrintActivity casts its component to
 * this type and passes itself to inject when a context first becomes available.
 */
package com.dorderio.app.activity.main;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Generated Hilt entry point for com.dorderio.app.activity.main.OrderPrintActivity.
 */
@OriginatingElement(topLevelClass = OrderPrintActivity.class)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
public interface OrderPrintActivityInjector {
    void inject(OrderPrintActivity activity);
}
