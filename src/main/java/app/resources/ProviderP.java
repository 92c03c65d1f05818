package app.resources;

import functions.ViewProvider;

/**
 * Provider whose invoke defers to DrawableRegistry each time.
 */
public final class ProviderP implements ViewProvider {
  public ProviderP() {}

  @Override
  public final Object invoke() {
    return DrawableRegistry.valueForProviderP();
  }

  public ProviderP(int i) {}
}
