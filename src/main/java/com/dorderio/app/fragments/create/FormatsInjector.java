package com.dorderio.app.fragments.create;

import e8.e_2;

/**
 * Hilt entry point through which Formats gets its fields injected.
 */
@e_2
@c8.a_2(topLevelClass = Formats.class)
@o7.e_2(q7.c_2.class)
public interface FormatsInjector {
    void injectFormats(Formats formats);
}
