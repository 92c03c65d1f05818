package app.resources;

import functions.ViewProvider;

/**
 * Unlike other letter-only providers, this one uses ResourceAccessors.
 */
public final class ProviderZ implements ViewProvider {
  public ProviderZ() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderZ();
  }

  public ProviderZ(int i) {}
}
