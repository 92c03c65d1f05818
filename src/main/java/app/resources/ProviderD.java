package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderD implements ViewProvider {
  public ProviderD() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderD();
  }

  public ProviderD(int i) {}
}
