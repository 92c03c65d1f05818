/*
 * A Function1 that casts its argument to AnimatedContentTransitionScope and returns what
 * ImageAiGenerationScreenKt.GenerationScreenContent.fadeTogether produces for that scope.
 */
package com.dorderio.multiplatform.feature.core.view;

import androidx.compose.animation.AnimatedContentTransitionScope;

import kotlin.jvm.functions.Function1;

public final class ImageAiTransitionSpec implements Function1 {
    public ImageAiTransitionSpec() {}

    @Override
    public final Object invoke(Object scope) {
        return ImageAiGenerationScreenKt.GenerationScreenContent.fadeTogether((AnimatedContentTransitionScope) scope);
    }

    public ImageAiTransitionSpec(int i) {}
}
