/*
 * Registers the Dorderio application injector entry point with Hilt's SingletonComponent for
 * app-level injection.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.components.SingletonComponent",
    entryPoints = "com.dorderio.app.Dorderio_GeneratedInjector"
)
public class ApplicationInjector {
}
