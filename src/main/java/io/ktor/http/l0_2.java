/*
 * Maps the key to a new empty ArrayList, replacing any earlier entry, and returns that same list
 * so later additions show in the map.
 */
package io.ktor.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class l0_2 {
    public static ArrayList a(final LinkedHashMap map, final Object key) {
        final ArrayList list = new ArrayList<>();
        map.put(key, list);
        return list;
    }
}
