package com.dorderio.app;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class MapHelper {
    /**
     * Wraps key and value in a single Pair and hands it to MapsKt.mapOf.
     */
    public static Map createMap(String key, String value) {
        return MapsKt.mapOf(new Pair<>(key, value));
    }
}
