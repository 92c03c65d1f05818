/*
 * Stores the nineteen arguments of a titled input-field call in final fields and, when invoked
 * with a Composer and an Integer flags value, forwards them in constructor order to
 * InputFieldWithTitleKt.inputFieldWithTitleRestartable, appending those two, and returns that
 * call's result. Since the fields never change after construction, repeated invocations pass the
 * same stored references; only the Composer and flags differ between calls.
 */
package com.dorderio.multiplatform.feature.core.component;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function1;

import org.jetbrains.compose.resources.DrawableResource;
import org.jetbrains.compose.resources.StringResource;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;

public final class TextFieldContent implements Function2 {
    public final String title;
    public final float width;
    public final StringResource hint;
    public final StringResource placeholder;
    /**
     * Boxed, so it may be null; no null check happens here and the value is forwarded exactly as
     * stored.
     */
    public final Integer maxLength;
    public final boolean isError;
    public final Function1 onValueChange;
    public final Function0 onClick;
    public final int keyboardType;
    public final boolean enabled;
    public final boolean readOnly;
    public final StringResource label;
    public final DrawableResource icon;
    public final Function0 onLeadingClick;
    public final Function0 onTrailingClick;
    public final Function0 onDone;
    /**
     * The trailing three ints are not read here; they are forwarded after onDone and before the
     * Composer.
     */
    public final int changed;
    public final int changed1;
    public final int defaults;

    public TextFieldContent(String title, float width, StringResource hint, StringResource placeholder, Integer maxLength, boolean isError, Function1 onValueChange, Function0 onClick, int keyboardType, boolean enabled, boolean readOnly, StringResource label, DrawableResource icon, Function0 onLeadingClick, Function0 onTrailingClick, Function0 onDone, int changed, int changed1, int defaults) {
        this.title = title;
        this.width = width;
        this.hint = hint;
        this.placeholder = placeholder;
        this.maxLength = maxLength;
        this.isError = isError;
        this.onValueChange = onValueChange;
        this.onClick = onClick;
        this.keyboardType = keyboardType;
        this.enabled = enabled;
        this.readOnly = readOnly;
        this.label = label;
        this.icon = icon;
        this.onLeadingClick = onLeadingClick;
        this.onTrailingClick = onTrailingClick;
        this.onDone = onDone;
        this.changed = changed;
        this.changed1 = changed1;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        // A wrong-typed non-null composer or flags argument fails the casts with
        // ClassCastException.
        return InputFieldWithTitleKt.inputFieldWithTitleRestartable(this.title, this.width, this.hint, this.placeholder, this.maxLength, this.isError, this.onValueChange, this.onClick, this.keyboardType, this.enabled, this.readOnly, this.label, this.icon, this.onLeadingClick, this.onTrailingClick, this.onDone, this.changed, this.changed1, this.defaults, (Composer) composer, (Integer) flags);
    }
}
