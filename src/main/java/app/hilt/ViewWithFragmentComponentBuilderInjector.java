/*
 * Exposes Hilt's ViewWithFragmentComponentBuilderEntryPoint from FragmentComponent so views inside
 * a fragment can build their component from it.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.FragmentComponent",
    entryPoints = "dagger.hilt.android.internal.managers.ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint"
)
public class ViewWithFragmentComponentBuilderInjector {
}
