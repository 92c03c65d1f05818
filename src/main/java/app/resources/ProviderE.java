package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderE implements ViewProvider {
  public ProviderE() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderE();
  }

  public ProviderE(int i) {}
}
