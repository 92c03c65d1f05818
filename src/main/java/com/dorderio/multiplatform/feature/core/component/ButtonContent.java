/*
 * Captures every argument of a button call once, then replays them: invoke takes a Composer and an
 * Integer flags value and forwards them, after the stored fields, to
 * CustomSwitchButtonKt.animatedButtonChanged, returning that call's result.
 */
package com.dorderio.multiplatform.feature.core.component;

import androidx.compose.runtime.Composer;

import org.jetbrains.compose.resources.DrawableResource;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function0;

public final class ButtonContent implements Function2 {
    public final String text;
    public final boolean enabled;
    public final Function0 onClick;
    public final long container;
    public final long content;
    public final long border;
    public final long disabled;
    public final int size;
    public final DrawableResource icon;
    /**
     * changed and defaults are forwarded untouched as the tenth and eleventh arguments; nothing in
     * this class reads or alters them.
     */
    public final int changed;
    public final int defaults;

    public ButtonContent(String text, boolean enabled, Function0 onClick, long container, long content, long border, long disabled, int size, DrawableResource icon, int changed, int defaults) {
        this.text = text;
        this.enabled = enabled;
        this.onClick = onClick;
        this.container = container;
        this.content = content;
        this.border = border;
        this.disabled = disabled;
        this.size = size;
        this.icon = icon;
        this.changed = changed;
        this.defaults = defaults;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        // A non-null argument that is not a Composer or an Integer fails its cast with
        // ClassCastException; since the fields are final, repeated calls send the same stored
        // references.
        return CustomSwitchButtonKt.animatedButtonChanged(this.text, this.enabled, this.onClick, this.container, this.content, this.border, this.disabled, this.size, this.icon, this.changed, this.defaults, (Composer) composer, (Integer) flags);
    }
}
