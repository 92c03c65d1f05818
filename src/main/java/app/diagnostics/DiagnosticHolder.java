package app.diagnostics;

import nullness.Nullable2;

public interface DiagnosticHolder {

    /**
     * Callers must handle a null result here.
     */
    @Nullable2
    Diagnostic getDiagnostic();

}
