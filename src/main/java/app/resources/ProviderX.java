package app.resources;

import functions.ViewProvider;

/**
 * Unlike other letter-only providers, this one uses ResourceAccessors.
 */
public final class ProviderX implements ViewProvider {
  public ProviderX() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderX();
  }

  public ProviderX(int i) {}
}
