/*
 * Registers the Create injector entry point with Hilt's FragmentComponent so Dagger can inject it.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.FragmentComponent",
    entryPoints = "com.dorderio.app.fragments.create.Create_GeneratedInjector"
)
public class CreateFragmentInjector {
}
