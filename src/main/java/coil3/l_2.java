package coil3;

import coil3.request.e_2;

public final class l_2 {
    static {
        // Reading the companion loads its class.
        j_2.c_2.a_2 companion = j_2.c_2.a;
    }

    /**
     * The request is ignored; every call returns the current j_2.b.
     */
    public static j_2 a(e_2 request) {
        return j_2.b;
    }
}
