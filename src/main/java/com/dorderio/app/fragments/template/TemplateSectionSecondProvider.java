/*
 * Stateless no-argument function that returns TemplateSection.provideSecond() on each call; the
 * int constructor ignores its argument.
 */
package com.dorderio.app.fragments.template;

public final class TemplateSectionSecondProvider implements kotlin.jvm.functions.Function0 {
  public TemplateSectionSecondProvider() {}

  @Override
  public final Object invoke() {
    return TemplateSection.provideSecond();
  }

  public TemplateSectionSecondProvider(int i) {}
}
