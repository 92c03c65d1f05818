/*
 * Factory returning the same listener for every call, after passing that listener and the call to
 * ResponseHelper.attach.
 */
package app.net.interceptors;

import okhttp3.Call;
import okhttp3.EventListener;

public final class ChainAdapter implements EventListener.Factory {
    public final EventListener response;

    public ChainAdapter(EventListener response) {
        this.response = response;
    }

    @Override
    public final EventListener create(Call chain) {
        ResponseHelper.attach(response, chain);
        return response;
    }
}
