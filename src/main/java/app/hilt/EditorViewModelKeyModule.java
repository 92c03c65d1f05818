/*
 * Adds EditorViewModel_HiltModules.KeyModule to Hilt's ActivityRetainedComponent so that view
 * model's key is registered.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityRetainedComponent",
    modules = "com.dorderio.app.activity.main.EditorViewModel_HiltModules.KeyModule"
)
public class EditorViewModelKeyModule {
}
