package com.dorderio.app.fragments.tour;

/**
 * Hilt entry point through which QrFields asks the generated component to inject it.
 */
@e8.e_2
@c8.a_2(topLevelClass = QrFields.class)
@o7.e_2(q7.c_2.class)
public interface QrFieldsEntryPoint {
    void inject(QrFields qrFields);
}
