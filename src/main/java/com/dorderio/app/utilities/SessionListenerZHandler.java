/*
 * Stateless callback that casts its argument to a raw Set and returns
 * SessionListener.cacheSchedule for it; element types are not checked here.
 */
package com.dorderio.app.utilities;

import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class SessionListenerZHandler implements Function1 {
    public SessionListenerZHandler() {
    }

    public SessionListenerZHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return SessionListener.cacheSchedule((Set) obj);
    }}
