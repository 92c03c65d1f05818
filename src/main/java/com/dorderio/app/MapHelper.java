package com.dorderio.app;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.j1_2;

public final class MapHelper {
    /**
     * Wraps key and value in a single Pair and hands it to j1_2.k.
     */
    public static Map createMap(String key, String value) {
        return j1_2.k(new Pair<>(key, value));
    }
}
