package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderK implements ViewProvider {
  public ProviderK() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderK();
  }

  public ProviderK(int i) {}
}
