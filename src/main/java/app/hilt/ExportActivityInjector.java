/*
 * Registers the ExportActivity injector entry point with Hilt's ActivityComponent so Dagger can
 * inject that activity.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityComponent",
    entryPoints = "com.dorderio.app.activity.main.ExportActivity_GeneratedInjector"
)
public class ExportActivityInjector {
}
