package com.dorderio.multiplatform.feature.core.component;

import androidx.compose.runtime.Composer;

public final class ComposerHelper {
    // Closes the current replace group, opens a new one under the given key and returns its remembered value.
    public static Object rememberValue(Composer composer, int key) {
        composer.endReplaceGroup();
        composer.startReplaceGroup(key);
        return composer.rememberedValue();
    }
}
