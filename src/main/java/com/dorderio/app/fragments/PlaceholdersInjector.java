package com.dorderio.app.fragments;

import c8.a_2;

import e8.e_2;

import q7.c_2;

/**
 * Injection entry point for Placeholders, resolved from the component by the Hilt base fragment.
 */
@o7.e_2(c_2.class)
@e_2
@a_2(topLevelClass = Placeholders.class)
public abstract interface PlaceholdersInjector {
    public void inject(Placeholders placeholders);
}
