/*
 * Dagger factory for the singleton ConfigRepositoryProperties binding, which the NetworkModule
 * builds with no inputs; get calls getNetworkApi, which forwards the stored module to the static
 * provideNetworkApi.
 */
package app.dispatch;

import com.dorderio.app.network.ConfigRepositoryProperties;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata("javax.inject.Singleton")
public final class NetworkApiProvider implements Factory {
  public final NetworkModule module;

  public NetworkApiProvider(NetworkModule module) {
    this.module = module;
  }

  public static NetworkApiProvider create(NetworkModule module) {
    return new NetworkApiProvider(module);
  }

  /**
   * Returns the module's value without a Preconditions.checkNotNullFromProvides check.
   */
  public static ConfigRepositoryProperties provideNetworkApi(NetworkModule instance) {
    return instance.provideNetworkApi();
  }

  public ConfigRepositoryProperties getNetworkApi() {
    return provideNetworkApi(module);
  }

  @Override
  public Object get() {
    // The raw Factory type makes the result go out as Object, so the ConfigRepositoryProperties
    // static type is lost at this point.
    return getNetworkApi();
  }
}
