package app.net.interceptors;

import okhttp3.e_2;
import okhttp3.q_2;

public final class ChainAdapter implements q_2.c_2 {
    public final q_2 response;

    public ChainAdapter(q_2 response) {
        this.response = response;
    }

    /**
     * Always hands back the same stored response, after passing it and the chain to attach.
     */
    @Override
    public final q_2 a(e_2 chain) {
        ResponseHelper.attach(response, chain);
        return response;
    }
}
