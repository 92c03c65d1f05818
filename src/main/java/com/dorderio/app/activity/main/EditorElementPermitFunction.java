/*
 * Static helper that builds a key with String.format and asks an EditorElement whether that key is
 * permitted.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.EditorElement;

import java.util.Arrays;

public final class EditorElementPermitFunction {
    /**
     * Only the first i entries of objArr become format arguments, because copyOf trims longer
     * arrays and pads shorter ones with null. For objArr {"a","b","c"}, i of 2 and str "%s.%s",
     * the key is "a.b". A negative i throws NegativeArraySizeException.
     */
    public static boolean isPermitted$lambda$19(Object[] objArr, int i, String str, EditorElement editorElement) {
        return editorElement.permitted(String.format(str, Arrays.copyOf(objArr, i)));
    }
}
