package android.print;

/**
 * Lets classes outside android.print extend PrintDocumentAdapter.WriteResultCallback, whose
 * constructor the public SDK hides.
 */
public abstract class WriteResultCallbackCompat extends PrintDocumentAdapter.WriteResultCallback {
}
