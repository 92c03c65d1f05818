/*
 * Captures fourteen values for one template row. When invoked with a recycler item and a Boolean,
 * it passes all fourteen in declaration order, followed by those two arguments, to
 * TemplateSection.TemplateViewHolder.bindItem and returns its result. Nothing is computed here,
 * and every field is final and fixed at construction.
 */
package com.dorderio.app.fragments.template;

import com.dorderio.app.model.LayoutFormat;
import com.dorderio.app.model.Project;
import com.dorderio.app.model.RestrictedTemplate;
import com.dorderio.app.model.DesignTemplate;

import kotlin.jvm.functions.Function2;

public final class TemplateSectionBinder implements Function2 {
  public final TemplateSection.TemplateViewHolder viewHolder;
  public final int position;
  public final String title;
  public final String subtitle;
  public final Function2 clickAction;
  public final LayoutFormat format;
  public final DesignTemplate template;
  /**
   * This value is forwarded by invoke as the item's selection state.
   */
  public final boolean selected;
  public final RestrictedTemplate restrictedTemplate;
  public final TemplateSection section;
  public final Project project;
  public final double ratio;
  public final Function2 primaryAction;
  public final Function2 secondaryAction;

  /**
   * Each argument is stored as given, with no null or range checks.
   */
  public TemplateSectionBinder(TemplateSection.TemplateViewHolder viewHolder, int position, String title,
      String subtitle, Function2 clickAction, LayoutFormat format, DesignTemplate template, boolean selected,
      RestrictedTemplate restrictedTemplate, TemplateSection section, Project project, double ratio,
      Function2 primaryAction, Function2 secondaryAction) {
    this.viewHolder = viewHolder;
    this.position = position;
    this.title = title;
    this.subtitle = subtitle;
    this.clickAction = clickAction;
    this.format = format;
    this.template = template;
    this.selected = selected;
    this.restrictedTemplate = restrictedTemplate;
    this.section = section;
    this.project = project;
    this.ratio = ratio;
    this.primaryAction = primaryAction;
    this.secondaryAction = secondaryAction;
  }

  @Override
  public final Object invoke(Object first, Object second) {
    // first must be a RecyclerItem and second a Boolean or null; any other type throws
    // ClassCastException before bindItem runs.
    return TemplateSection.TemplateViewHolder.bindItem(viewHolder, position, title, subtitle, clickAction, format,
        template, selected, restrictedTemplate, section, project, ratio, primaryAction, secondaryAction,
        (com.dorderio.core.base.recycler.RecyclerItem) first, (Boolean) second);
  }
}
