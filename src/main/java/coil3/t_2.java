/*
 * Implements j_2.c_2 by returning, for every request, the j_2 passed to the constructor.
 */
package coil3;

import coil3.request.e_2;

public final class t_2 implements j_2.c_2 {
    public final j_2 c;

    public t_2(j_2 interceptor) {
        this.c = interceptor;
    }

    @Override
    public final j_2 a(e_2 request) {
        return this.c;
    }
}
