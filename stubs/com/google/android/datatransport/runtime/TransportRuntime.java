// Stand-in for Google Android DataTransport (transport-api/runtime/backend-cct, not served here), used only by Play Billing for its own log events: events are encoded and dropped, nothing is sent.
package com.google.android.datatransport.runtime;

import android.content.Context;
import android.util.Log;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;

/** Holds the one runtime; its transports encode each event with the caller's transformer and drop it. */
public final class TransportRuntime {
    private static final String TAG = "TransportRuntime";
    private static volatile TransportRuntime instance;

    private final Context context;

    private TransportRuntime(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (TransportRuntime.class) {
                if (instance == null) instance = new TransportRuntime(context.getApplicationContext());
            }
        }
    }

    public static TransportRuntime getInstance() {
        TransportRuntime runtime = instance;
        if (runtime == null) throw new IllegalStateException("Not initialized!");
        return runtime;
    }

    public TransportFactory newFactory(Destination destination) {
        return new TransportFactory() {
            @Override
            public <T> Transport<T> getTransport(String name, Class<T> payloadType, com.google.android.datatransport.Encoding encoding,
                                                 com.google.android.datatransport.Transformer<T, byte[]> transformer) {
                return event -> {
                    byte[] bytes = transformer.apply(event.getPayload());
                    Log.v(TAG, name + " event dropped (" + bytes.length + " bytes " + encoding.getName() + " for " + destination.getName() + ")");
                };
            }
        };
    }
}
