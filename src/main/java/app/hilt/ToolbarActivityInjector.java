/*
 * Registers the core ToolbarActivity injector entry point with Hilt's ActivityComponent for
 * injection.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityComponent",
    entryPoints = "com.dorderio.core.activity.ToolbarActivity_GeneratedInjector"
)
public class ToolbarActivityInjector {
}
