/*
 * Registers the AccountSetupActivity injector entry point with Hilt's ActivityComponent so Dagger
 * can inject it.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.ActivityComponent",
    entryPoints = "com.dorderio.app.activity.AccountSetupActivity_GeneratedInjector"
)
public class AccountSetupActivityInjector {
}
