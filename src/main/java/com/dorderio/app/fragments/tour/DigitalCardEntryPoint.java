package com.dorderio.app.fragments.tour;

/**
 * Hilt entry point through which DigitalCard asks the generated component to inject it.
 */
@e8.e_2
@c8.a_2(topLevelClass = DigitalCard.class)
@o7.e_2(q7.c_2.class)
public interface DigitalCardEntryPoint {
    void inject(DigitalCard digitalCard);
}
