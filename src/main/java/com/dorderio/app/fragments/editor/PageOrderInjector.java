package com.dorderio.app.fragments.editor;

import q7.c_2;

/**
 * Hilt entry point for injecting PageOrder.
 */
@e8.e_2
@c8.a_2(topLevelClass = PageOrder.class)
@o7.e_2(c_2.class)
public interface PageOrderInjector {
    void injectPageOrder(PageOrder pageOrder);
}
