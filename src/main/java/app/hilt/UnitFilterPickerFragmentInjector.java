/*
 * Registers the UnitFilterPicker injector entry point with Hilt's FragmentComponent so Dagger can
 * inject that widget.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.FragmentComponent",
    entryPoints = "com.dorderio.app.widget.UnitFilterPicker_GeneratedInjector"
)
public class UnitFilterPickerFragmentInjector {
}
