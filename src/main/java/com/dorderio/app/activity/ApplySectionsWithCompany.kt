/*
 * Calls setSections only when company, its mlsSearchTypes and its mlsTitleFields are all non-null;
 * otherwise it clears the button and finishes the activity.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.Company
import com.dorderio.app.model.TemplatePlaceholderGroup
import com.dorderio.app.utilities.clearButton

internal fun TemplateAutomationActivity.applySectionsWithCompany(company: Company?, sections: List<TemplatePlaceholderGroup>) {
    if (company?.mlsSearchTypes != null && company.mlsTitleFields != null)
        setSections(sections, company)
    else {
        clearButton()
        finish()
    }
}
