/*
 * Holds the full argument set of one input-field call so it can be replayed later: the constructor
 * copies sixteen values into final fields, and invoke forwards them in the same order, followed by
 * the Composer and Integer flags it receives, to InputFieldKt.updateInputField and returns that
 * result. Nothing is validated or transformed on the way, so a null modifier, resource or callback
 * reaches the target as given.
 */
package com.dorderio.multiplatform.feature.core.component;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.SoftwareKeyboardController;

import kotlin.jvm.functions.Function1;

import org.jetbrains.compose.resources.StringResource;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;

public final class InputFieldContent implements Function2 {
    public final String text;
    public final float size;
    public final Modifier modifier;
    public final StringResource resource;
    public final Function1 onValueChange;
    public final Function0 onClick;
    public final int keyboardType;
    public final SoftwareKeyboardController keyboardController;
    public final boolean enabled;
    public final boolean readOnly;
    public final float padding;
    public final Function0 onLeadingClick;
    public final Function0 onTrailingClick;
    /**
     * changed, changed1 and defaults are not read here; they travel straight through as the last
     * three stored arguments, just before the Composer.
     */
    public final int changed;
    public final int changed1;
    public final int defaults;

    public InputFieldContent(String text, float size, Modifier modifier, StringResource resource, Function1 onValueChange, Function0 onClick, int keyboardType, SoftwareKeyboardController keyboardController, boolean enabled, boolean readOnly, float padding, Function0 onLeadingClick, Function0 onTrailingClick, int changed, int changed1, int defaults) {
        this.text = text;
        this.size = size;
        this.modifier = modifier;
        this.resource = resource;
        this.onValueChange = onValueChange;
        this.onClick = onClick;
        this.keyboardType = keyboardType;
        this.keyboardController = keyboardController;
        this.enabled = enabled;
        this.readOnly = readOnly;
        this.padding = padding;
        this.onLeadingClick = onLeadingClick;
        this.onTrailingClick = onTrailingClick;
        this.changed = changed;
        this.changed1 = changed1;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        // Casting a non-null argument of the wrong type throws ClassCastException before the
        // target runs.
        return InputFieldKt.updateInputField(this.text, this.size, this.modifier, this.resource, this.onValueChange, this.onClick, this.keyboardType, this.keyboardController, this.enabled, this.readOnly, this.padding, this.onLeadingClick, this.onTrailingClick, this.changed, this.changed1, this.defaults, (Composer) composer, (Integer) flags);
    }
}
