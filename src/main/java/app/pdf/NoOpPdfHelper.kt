package app.pdf

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.internal.StabilityInferred
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.PdfHost
import java.io.File

/**
 * [PdfHost] without PDF editing support. Documents are opened with [PdfBoxDocument]; the
 * remaining members return `false` or `null`, or keep the defaults of [PdfHost].
 */
@StabilityInferred(parameters = 1)
object NoOpPdfHelper : PdfHost {

    override val isEnabled: Boolean get() = false

    override fun onResume() {}

    override val isLoading: Boolean get() = false
    override val isPdfAvailable: Boolean get() = false

    override suspend fun initPspdfKit(
        context: Context,
        publicAndroidForms: Boolean
    ): Boolean? = false

    /**
     * The receiver context is passed to the new document. The forEditing flag is ignored, so the
     * same read-only wrapper comes back either way.
     */
    override suspend fun Context.getDocument(
        pdf: File,
        password: String,
        forEditing: Boolean
    ): PdfBoxDocument = PdfBoxDocument(this, pdf, password)

    override suspend fun copyToFile(
        context: Context,
        pdf: File,
        includeBookmarks: Boolean
    ): File? = null

    /**
     * All export options, the project and the preferences are ignored.
     */
    override suspend fun exportPdf(
        context: Context,
        tempPdf: File,
        exportTempPdf: String,
        exportProject: Project?,
        exportPassword: String?,
        secure: Boolean,
        vectorize: Boolean,
        flattenAnnotations: Boolean,
        flattenRedactions: Boolean,
        flattenForms: Boolean,
        forConversion: Boolean,
        pages: IntArray?,
        userPageSizeMatchesProject: Boolean,
        usesCancellationSignal: Boolean,
        showErrors: Boolean,
        filLCompletely: Boolean,
        sharedPreferences: SharedPreferences
    ): File? = null

    override val hasPendingChanges: Boolean get() = false
}
