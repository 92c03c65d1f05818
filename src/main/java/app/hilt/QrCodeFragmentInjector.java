/*
 * Registers the QrCode injector entry point with Hilt's FragmentComponent so Dagger can inject it.
 */
package app.hilt;

@dagger.hilt.processor.internal.aggregateddeps.AggregatedDeps(
    components = "dagger.hilt.android.components.FragmentComponent",
    entryPoints = "com.dorderio.app.fragments.QrCode_GeneratedInjector"
)
public class QrCodeFragmentInjector {
}
