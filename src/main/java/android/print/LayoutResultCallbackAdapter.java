package android.print;

/**
 * Lets classes outside android.print extend PrintDocumentAdapter.LayoutResultCallback, whose
 * constructor the public SDK hides.
 */
public abstract class LayoutResultCallbackAdapter extends PrintDocumentAdapter.LayoutResultCallback {
}
