package app.resources;

import functions.ViewProvider;

/**
 * Unlike other letter-only providers, this one uses ResourceAccessors.
 */
public final class ProviderV implements ViewProvider {
  public ProviderV() {}

  @Override
  public final Object invoke() {
    return ResourceAccessors.valueForProviderV();
  }

  public ProviderV(int i) {}
}
