// Stand-in for the QR code encoder the app imports as qrcode.QRCodeEncoder (no registry serves it):
// it encodes the text with ZXing's QRCodeWriter and hands the code out as a bitmap, PNG bytes or a PNG file.
package qrcode

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.File

class QRCodeEncoder(private val content: String) {

    /** Size of the image in pixels. */
    var width: Int = 256
    var height: Int = 256

    /** ZXing encoding hints, e.g. the quiet-zone margin. */
    val hints: MutableMap<EncodeHintType, Any> = mutableMapOf(EncodeHintType.CHARACTER_SET to "UTF-8")

    /** The code drawn black on white. */
    fun toBitmap(): Bitmap {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints)
        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w)
                pixels[row + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    /** The code as PNG bytes. */
    fun toStream(): ByteArrayOutputStream =
        ByteArrayOutputStream().also { toBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }

    /** The code as a PNG in a temporary file. */
    fun toFile(): File =
        File.createTempFile("qrcode", ".png").also { file -> file.outputStream().use { toStream().writeTo(it) } }
}
