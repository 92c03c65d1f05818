/*
 * Stateless click listener that passes the clicked view to
 * TemplateSection.HeaderViewHolder.handleClick; the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.template;

import android.view.View;

public final class TemplateSectionFirstClickListener implements View.OnClickListener {
  public TemplateSectionFirstClickListener() {}

  @Override
  public final void onClick(View view) {
    TemplateSection.HeaderViewHolder.handleClick(view);
  }

  public TemplateSectionFirstClickListener(int i) {}
}
