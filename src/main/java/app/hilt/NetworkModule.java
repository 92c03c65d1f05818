/*
 * Installs com.dorderio.app.di.NetworkModule into Hilt's SingletonComponent, making its bindings
 * application-wide.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.components.SingletonComponent",
    modules = "com.dorderio.app.di.NetworkModule"
)
public class NetworkModule {
}
