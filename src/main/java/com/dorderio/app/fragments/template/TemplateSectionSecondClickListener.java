/*
 * Stateless click listener that passes the clicked view to
 * TemplateSection.FooterViewHolder.handleClick; the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.template;

import android.view.View;

public final class TemplateSectionSecondClickListener implements View.OnClickListener {
  public TemplateSectionSecondClickListener() {}

  @Override
  public final void onClick(View view) {
    TemplateSection.FooterViewHolder.handleClick(view);
  }

  public TemplateSectionSecondClickListener(int i) {}
}
