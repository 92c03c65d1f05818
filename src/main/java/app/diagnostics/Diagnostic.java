/*
 * Contract for a diagnostic that must supply a non-null position and message.
 */
package app.diagnostics;

import kotlin.reflect.jvm.internal.impl.incremental.components.Position;

import app.rules.NotNull;

public interface Diagnostic {

    @NotNull
    Position getPosition();

    @NotNull
    String getMessage();

}
