/*
 * Captures the twenty arguments of one image-generation screen call in final fields and replays
 * them: invoke appends the Composer and Integer flags it receives and forwards everything, in
 * constructor order, to ImageAiGenerationScreenKt.imageAiGenerationScreenWithFlags, returning its
 * result. No field is checked or derived, so nulls and the count value arrive at the target
 * exactly as stored.
 */
package com.dorderio.multiplatform.feature.core.view;

import androidx.compose.runtime.Composer;

import handler.ActionHandler;

import app.ai.config.AspectRatio;

import options.AiOptions;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;

public final class ImageAiGenerationContent implements Function2 {
    public final boolean selected;
    public final boolean enabled;
    public final String prompt;
    /**
     * count is a plain int copied as given; zero or negative values are not rejected here.
     */
    public final int count;
    public final String subtitle;
    public final AspectRatio state;
    public final String title;
    public final String hint;
    public final String label;
    public final String negativePrompt;
    public final boolean isLoading;
    public final boolean showHeader;
    public final boolean isHeader;
    public final boolean divider;
    public final ActionHandler item;
    public final AiOptions options;
    public final Function0 onClick;
    /**
     * changed, changed1 and defaults follow onClick in the forwarded list and are otherwise
     * untouched by this class.
     */
    public final int changed;
    public final int changed1;
    public final int defaults;

    public ImageAiGenerationContent(boolean selected, boolean enabled, String prompt, int count, String subtitle, AspectRatio state, String title, String hint, String label, String negativePrompt, boolean isLoading, boolean showHeader, boolean isHeader, boolean divider, ActionHandler item, AiOptions options, Function0 onClick, int changed, int changed1, int defaults) {
        this.selected = selected;
        this.enabled = enabled;
        this.prompt = prompt;
        this.count = count;
        this.subtitle = subtitle;
        this.state = state;
        this.title = title;
        this.hint = hint;
        this.label = label;
        this.negativePrompt = negativePrompt;
        this.isLoading = isLoading;
        this.showHeader = showHeader;
        this.isHeader = isHeader;
        this.divider = divider;
        this.item = item;
        this.options = options;
        this.onClick = onClick;
        this.changed = changed;
        this.changed1 = changed1;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        // The Composer and flags casts throw ClassCastException for a non-null argument of another
        // type; a null passes the casts and reaches the target.
        return ImageAiGenerationScreenKt.imageAiGenerationScreenWithFlags(this.selected, this.enabled, this.prompt, this.count, this.subtitle, this.state, this.title, this.hint, this.label, this.negativePrompt, this.isLoading, this.showHeader, this.isHeader, this.divider, this.item, this.options, this.onClick, this.changed, this.changed1, this.defaults, (Composer) composer, (Integer) flags);
    }
}
