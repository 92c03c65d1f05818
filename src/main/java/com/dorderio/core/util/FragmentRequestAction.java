package com.dorderio.core.util;

/**
 * Like FragmentStringAction, but the second argument is cast to okhttp3.Call before reaching the
 * wrapped action with the captured Fragment.
 */
public final class FragmentRequestAction implements kotlin.jvm.functions.Function2 {
    public final kotlin.jvm.functions.Function2 action;
    public final androidx.fragment.app.Fragment fragment;

    public FragmentRequestAction(kotlin.jvm.functions.Function2 action, androidx.fragment.app.Fragment fragment) {
        this.action = action;
        this.fragment = fragment;
    }

    /**
     * The Context cast still runs and can throw before the action is called; the wrapped action's
     * result is dropped.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        android.content.Context ctx = (android.content.Context) obj;
        okhttp3.Call req = (okhttp3.Call) obj2;
        kotlin.jvm.functions.Function2 a = this.action;
        androidx.fragment.app.Fragment afpf = this.fragment;
        a.invoke(afpf, req);
        return kotlin.Unit.INSTANCE;
    }
}
