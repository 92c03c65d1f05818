/*
 * Adds DigitalCardViewModel_HiltModules.BindsModule to Hilt's ViewModelComponent so its bindings
 * join that component's graph.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.ViewModelComponent",
    modules = "com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel_HiltModules.BindsModule"
)
public class DigitalCardViewModelBindsModule {
}
