package app.dispatch;

import dagger.internal.e_2;
import dagger.internal.h_2;
import dagger.internal.v_2;
import dagger.internal.w_2;

import okhttp3.OkHttpClient;

/**
 * Singleton OkHttpClient from CoreModule; get returns Object because h_2 is used without a type
 * argument.
 */
@e_2
@v_2
@w_2("javax.inject.Singleton")
public final class OkHttpClientProvider implements h_2 {
  public final CoreModule module;

  public OkHttpClientProvider(CoreModule module) {
    this.module = module;
  }

  public static OkHttpClientProvider create(CoreModule module) {
    return new OkHttpClientProvider(module);
  }

  /**
   * Returns the module's client as is, with no r_2.f check.
   */
  public static OkHttpClient provideOkHttpClient(CoreModule instance) {
    return instance.provideOkHttpClient();
  }

  public OkHttpClient getOkHttpClient() {
    return provideOkHttpClient(module);
  }

  @Override
  public Object get() {
    return getOkHttpClient();
  }
}
