// Stand-in for the renderer that joins a video project's parts into one video file (the video editor's encoder, which
// no registry here serves): it writes the parts' media files one after another into the output file, without encoding.
package videorenderer

import java.io.File

object VideoRenderer {

    /** Joins [parts], in order, into [output] and returns it. */
    fun render(parts: List<File>, output: File): File {
        output.parentFile?.mkdirs()
        output.outputStream().use { out -> parts.forEach { part -> part.inputStream().use { it.copyTo(out) } } }
        return output
    }
}
