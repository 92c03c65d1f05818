/*
 * Holds SVG markup with optional size and dimension data, and hands the markup out once as a UTF-8
 * stream.
 */
package com.dorderio.app.model

import com.google.android.gms.common.annotation.KeepName
import java.io.ByteArrayInputStream
import java.io.InputStream

data class SvgData(
  @field:KeepName
  var svg: String,
  @field:KeepName
  val svgSize: Size?,
  @field:KeepName
  val scaledWidthPx: Float?,
  @field:KeepName
  val physicalDimensions: Dimensions?
) {
  @KeepName
  var images = 0

  /**
   * Without physicalDimensions, uses the page size, except that a px page with width or height not
   * above 1 (or NaN) uses svgSize, or 100x100.
   */
  fun resolvePhysicalDimensions(projectPage: ProjectPage): Dimensions = physicalDimensions ?: if (projectPage.unit == "px" && (!(projectPage.width > 1.0) || !(projectPage.height > 1.0)) /* Protect against invalid values */) Dimensions(svgSize ?: Size(100, 100), projectPage.unit) else Dimensions(Size(projectPage.width, projectPage.height), projectPage.unit)

  /**
   * Use only once because this will be empty after creating it.
   */
  fun toInputStream(): InputStream {
    check(svg.isNotEmpty()) { "May only use inputStream once" }

    val inputStream = ByteArrayInputStream(svg.toByteArray(Charsets.UTF_8))
    // Clearing svg makes a second call fail the check above.
    svg = ""
    return inputStream
  }
}
