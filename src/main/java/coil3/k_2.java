/*
 * Implements j_2.c_2 by delegating to l_2.a, which returns the shared j_2.b whatever the request.
 */
package coil3;

import coil3.request.e_2;

public final class k_2 implements j_2.c_2 {
    public k_2() {
    }

    @Override
    public final j_2 a(e_2 request) {
        return l_2.a(request);
    }

    public k_2(int i) {
    }
}
