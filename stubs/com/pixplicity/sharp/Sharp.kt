// Stand-in for Sharp (com.pixplicity.sharp, not served here): hands SVG parsing and rendering on to the served AndroidSVG (com.caverock:androidsvg-aar).
package com.pixplicity.sharp

import com.caverock.androidsvg.SVG
import java.io.File

class Sharp private constructor(private val parse: () -> SVG) {

    /** Parses the SVG and records it into a picture; throws when the source is no valid SVG. */
    fun getSharpPicture(): SharpPicture = SharpPicture(parse().renderToPicture())

    companion object {
        @JvmStatic
        fun loadFile(file: File): Sharp = Sharp { file.inputStream().use { SVG.getFromInputStream(it) } }

        @JvmStatic
        fun loadString(svg: String): Sharp = Sharp { SVG.getFromString(svg) }
    }
}
