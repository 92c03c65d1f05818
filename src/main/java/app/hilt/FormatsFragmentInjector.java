/*
 * Registers the Formats injector entry point with Hilt's FragmentComponent so Dagger can inject
 * it.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.FragmentComponent",
    entryPoints = "com.dorderio.app.fragments.create.Formats_GeneratedInjector"
)
public class FormatsFragmentInjector {
}
