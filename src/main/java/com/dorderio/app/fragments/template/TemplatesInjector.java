package com.dorderio.app.fragments.template;

import e8.e_2;

import q7.c_2;

/**
 * Injector entry point that Hilt uses to fill the injected fields of Templates.
 */
@c8.a_2(
        topLevelClass = Templates.class
)
@e_2
@o7.e_2(c_2.class)
public interface TemplatesInjector {
  void inject(Templates templates);
}
