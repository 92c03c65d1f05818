/*
 * Installs Hilt's SavedStateHandle wrapper module into ActivityRetainedComponent, so saved-state
 * bindings live at that scope.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityRetainedComponent",
    modules = "dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule"
)
public class SavedStateHandleModule {
}
