/*
 * Registers the UserProjects injector entry point with Hilt's FragmentComponent so Dagger can
 * inject that fragment.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.FragmentComponent",
    entryPoints = "com.dorderio.app.fragments.UserProjects_GeneratedInjector"
)
public class UserProjectsFragmentInjector {
}
