package app.dispatch;

import com.dorderio.app.network.ConfigRepositoryProperties;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

/**
 * Singleton binding for ConfigRepositoryProperties, which takes no dependencies.
 */
@e_2
@v_2
@w_2("javax.inject.Singleton")
public final class NetworkApiProvider implements h_2 {
  public final NetworkModule module;

  public NetworkApiProvider(NetworkModule module) {
    this.module = module;
  }

  public static NetworkApiProvider create(NetworkModule module) {
    return new NetworkApiProvider(module);
  }

  /**
   * Returns the module's value without an r_2.f check.
   */
  public static ConfigRepositoryProperties provideNetworkApi(NetworkModule instance) {
    return instance.provideNetworkApi();
  }

  public ConfigRepositoryProperties getNetworkApi() {
    return provideNetworkApi(module);
  }

  @Override
  public Object get() {
    return getNetworkApi();
  }
}
