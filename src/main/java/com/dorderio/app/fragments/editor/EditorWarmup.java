/*
 * Offers a static warmUp method whose empty body does nothing when called.
 */
package com.dorderio.app.fragments.editor;

public final class EditorWarmup {
    public static void warmUp() {
    }
}
