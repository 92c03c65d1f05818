package app.dispatch

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * App-wide bindings: the dispatchers every repository runs on and the application scope.
 * Cache and AppHooks are the singletons themselves (see CacheProvider and BaseServiceProvider).
 */
@Module
@InstallIn(SingletonComponent::class)
class DependencyModule {

    @Provides
    @Singleton
    @Named("Dispatchers")
    fun provideDispatchers(): CoroutineDispatchers = CoroutineDispatchers()

    /** Work in this scope outlives every screen; one failed child does not cancel the others. */
    @Provides
    @Singleton
    @Named("ApplicationScope")
    fun provideIoScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
