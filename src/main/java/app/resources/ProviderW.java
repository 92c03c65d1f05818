package app.resources;

import functions.ViewProvider;

/**
 * Unlike other letter-only providers, this one uses ResourceAccessors.
 */
public final class ProviderW implements ViewProvider {
  public ProviderW() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderW();
  }

  public ProviderW(int i) {}
}
