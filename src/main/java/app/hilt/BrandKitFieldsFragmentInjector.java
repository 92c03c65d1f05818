/*
 * Registers the BrandKitFields injector entry point with Hilt's FragmentComponent so Dagger can
 * inject that fragment.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.FragmentComponent",
    entryPoints = "com.dorderio.app.fragments.library.BrandKitFields_GeneratedInjector"
)
public class BrandKitFieldsFragmentInjector {
}
