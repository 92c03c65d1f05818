/*
 * Captures one EditorElement and its DesignEditorActivity, so that a later no-argument invoke can
 * pass both to DesignEditorActivity.createElementAction. The pair is fixed at construction and
 * reused on every call.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.model.EditorElement;

import kotlin.jvm.functions.Function0;

public final class EditorElementAction implements Function0 {
    public final EditorElement $element;
    public final DesignEditorActivity this$0;
    
    public EditorElementAction(EditorElement element, DesignEditorActivity $receiver) {
        this.$element = element;
        this.this$0 = $receiver;
    }
    
    @Override
    public final Object invoke() {
        return DesignEditorActivity.createElementAction(this.$element, this.this$0);
    }
}
