/*
 * Installs com.dorderio.app.di.UseCaseModule into FragmentComponent, so its bindings exist only at
 * fragment scope.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.FragmentComponent",
    modules = "com.dorderio.app.di.UseCaseModule"
)
public class UseCaseModule {
}
