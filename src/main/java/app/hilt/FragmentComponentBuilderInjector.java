/*
 * Exposes Hilt's FragmentComponentBuilderEntryPoint from ActivityComponent so fragments can build
 * their FragmentComponent from the hosting activity.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityComponent",
    entryPoints = "dagger.hilt.android.internal.managers.FragmentComponentManager.FragmentComponentBuilderEntryPoint"
)
public class FragmentComponentBuilderInjector {
}
