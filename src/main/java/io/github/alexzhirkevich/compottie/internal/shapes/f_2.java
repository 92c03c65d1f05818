/*
 * A Function0 factory that builds a new ShapeData on every invoke, so no two calls return the same
 * instance.
 */
package io.github.alexzhirkevich.compottie.internal.shapes;

import kotlin.jvm.functions.Function0;

public final class f_2 implements Function0 {
    public f_2() {}

    @Override
    public final Object invoke() {
        return new shapedata.ShapeData();
    }

    public f_2(int i) {}
}
