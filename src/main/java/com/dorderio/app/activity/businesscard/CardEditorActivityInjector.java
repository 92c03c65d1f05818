package com.dorderio.app.activity.businesscard;

import c8.a_2;

/**
 * Generated Hilt entry point for com.dorderio.app.activity.businesscard.CardEditorActivity.
 */
@a_2(topLevelClass = CardEditorActivity.class)
@e8.e_2
@o7.e_2(q7.a_2.class)
public interface CardEditorActivityInjector {
    /**
     * Hilt entry point declared for CardEditorActivity.
     */
    void inject(CardEditorActivity activity);
}
