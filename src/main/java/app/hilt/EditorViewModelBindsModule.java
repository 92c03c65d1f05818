/*
 * Adds EditorViewModel_HiltModules.BindsModule to Hilt's ViewModelComponent so its bindings join
 * that component's graph.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.ViewModelComponent",
    modules = "com.dorderio.app.activity.main.EditorViewModel_HiltModules.BindsModule"
)
public class EditorViewModelBindsModule {
}
