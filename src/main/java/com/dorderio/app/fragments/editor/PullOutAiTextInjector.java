package com.dorderio.app.fragments.editor;

import q7.c_2;

/**
 * Hilt entry point for injecting PullOutAiText.
 */
@e8.e_2
@c8.a_2(topLevelClass = PullOutAiText.class)
@o7.e_2(c_2.class)
public interface PullOutAiTextInjector {
    void injectPullOutAiText(PullOutAiText pullOutAiText);
}
