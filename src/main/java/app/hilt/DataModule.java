/*
 * Installs com.dorderio.app.di.DataModule into Hilt's SingletonComponent, making its bindings
 * application-wide.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.components.SingletonComponent",
    modules = "com.dorderio.app.di.DataModule"
)
public class DataModule {
}
