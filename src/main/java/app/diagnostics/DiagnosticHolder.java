/*
 * Contract for objects exposing one diagnostic, which may be absent (null).
 */
package app.diagnostics;

import app.rules.Nullable2;

public interface DiagnosticHolder {

    @Nullable2
    Diagnostic getDiagnostic();

}
