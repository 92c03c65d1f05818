package app.resources;

import functions.ViewProvider;

/**
 * Unlike other letter-only providers, this one uses ResourceAccessors.
 */
public final class ProviderY implements ViewProvider {
  public ProviderY() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderY();
  }

  public ProviderY(int i) {}
}
