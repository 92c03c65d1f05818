package app.diagnostics;

import kotlin.reflect.jvm.internal.impl.incremental.components.Position;

import nullness.NonNull2;

/**
 * Implementations must supply a non-null position and message.
 */
public interface Diagnostic {

    @NonNull2
    Position getPosition();

    @NonNull2
    String getMessage();

}
