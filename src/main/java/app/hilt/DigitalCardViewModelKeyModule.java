/*
 * Adds DigitalCardViewModel_HiltModules.KeyModule to Hilt's ActivityRetainedComponent so that view
 * model's key is registered there.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityRetainedComponent",
    modules = "com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel_HiltModules.KeyModule"
)
public class DigitalCardViewModelKeyModule {
}
