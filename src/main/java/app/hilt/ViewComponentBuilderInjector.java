/*
 * Exposes Hilt's ViewComponentBuilderEntryPoint from ActivityComponent so views hosted by an
 * activity can build their ViewComponent.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityComponent",
    entryPoints = "dagger.hilt.android.internal.managers.ViewComponentManager.ViewComponentBuilderEntryPoint"
)
public class ViewComponentBuilderInjector {
}
