/*
 * Adds MediaPickerViewModel_HiltModules.BindsModule to Hilt's ViewModelComponent so its bindings
 * join that graph.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.ViewModelComponent",
    modules = "com.dorderio.app.fragments.create.MediaPickerViewModel_HiltModules.BindsModule"
)
public class MediaPickerViewModelBindsModule {
}
