/*
 * Packs equal-size circles into a view's content width one call at a time, storing each placed
 * circle in the shared circles list so later calls avoid it. fitCircle puts the first circle
 * centred at the top and the second against an existing circle at a random angle. Later circles go
 * where they touch two earlier ones, using intersections. When no candidate fits, fitCircle lets
 * circles run further past the left and right edges and retries. Circle then turns a placed result
 * into layout params.
 */
package com.dorderio.app.widget

import android.view.View
import android.view.ViewGroup
import com.dorderio.core.base.dpToPixels
import java.util.Random
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

interface Circles {
    /**
     * Finds the two centres for a circle of radius r that touches both c1 and c2, by intersecting
     * circles of radii c1.r + r and c2.r + r drawn around their centres. For example, c1 at (0,0)
     * and c2 at (2,0), all radii 1, give d = 2, a = 1 and h ≈ 1.73, so the results are (1, -1.73)
     * and (1, 1.73).
     */
    fun intersections(c1: Circle, c2: Circle, r: Double): Pair<Circle, Circle> {
        // Calculate the distance d between the two circles' centers
        val d = sqrt((c1.y - c2.y) * (c1.y - c2.y) + (c1.x - c2.x) * (c1.x - c2.x))

        // Calculate dr, the radius of the given circle
        val circleRadius = r

        // Compute the distance a from point (x1, y1) to the base of the triangle to point P2
        // Compute the height h from the base and point P2
        val a = (((c1.r + circleRadius) * (c1.r + circleRadius) - (c2.r + circleRadius) * (c2.r + circleRadius) +
                d * d) / (2 * d))
        // If the enlarged circles don't meet, the square root is of a negative number, so h and
        // both results are NaN; fits then rejects them because every comparison with NaN is false.
        val h = sqrt((c1.r + circleRadius) * (c1.r + circleRadius) - a * a)

        // Compute the x, y coordinates of point P2 (α)
        val px = c1.x + a * (c2.x - c1.x) / d
        val py = c1.y + a * (c2.y - c1.y) / d

        // Compute the two intersection points P3 and P4
        val intersectionPoint1X = px + h * (c2.y - c1.y) / d
        val intersectionPoint1Y = py - h * (c2.x - c1.x) / d

        val intersectionPoint2X = px - h * (c2.y - c1.y) / d
        val intersectionPoint2Y = py + h * (c2.x - c1.x) / d

        return Pair(
            Circle(intersectionPoint1X, intersectionPoint1Y, r),
            Circle(intersectionPoint2X, intersectionPoint2Y, r)
        )
    }

    /**
     * The diameter is factor times the content width. The result is already appended to circles
     * when returned.
     */
    fun View.fitCircle(factor: Double): Circle {
        val width = this.width - this.paddingLeft - this.paddingRight
        val d = width * factor
        val r = d / 2
        val minSpacing = dpToPixels(1f).toDouble()
        var paddingLeft = 0
        var paddingRight = 0

        // Horizontal limits widen by the current paddingLeft and paddingRight, the top is held at
        // 0, and the bottom is unbounded; neighbours may overlap by up to minSpacing.
        fun fits(circle: Circle): Boolean {
            return -paddingLeft <= (circle.x - circle.r) && (circle.x + circle.r) <= (width + paddingRight) && 0 <= (circle.y - circle.r) &&
                        circles.all { c2 ->
                            // Neighbouring circles may overlap by up to minSpacing
                            hypot(circle.x - c2.x, circle.y - c2.y) >= circle.r + c2.r - minSpacing
                        }
        }

        fun MutableList<Circle>.addIfFits(circle: Circle) {
            if (fits(circle))
                add(circle)
        }

        fun searchCircle(): Circle? {
            return if (circles.isEmpty()) {
                // The first circle is centred horizontally and touches the top edge.
                Circle(width / 2.0, r, r)
            } else if (circles.size == 1 || min(paddingLeft, paddingRight) > d) {
                // Put the circle against an existing one at a random angle, within the content width
                paddingLeft = 0
                paddingRight = 0
                var circle: Circle? = null

                while (circle == null) {
                    for (c2 in circles) {
                        val distance = c2.r + r
                        val angleInRadians = Math.toRadians(random.nextInt(360).toDouble())
                        // Truncating the offsets to whole pixels pulls the centre slightly toward
                        // c2, which minSpacing tolerates.
                        val x = c2.x + (distance * cos(angleInRadians)).toInt()
                        val y = c2.y + (distance * sin(angleInRadians)).toInt()

                        val c = Circle(x, y, r)

                        if (fits(c)) {
                            circle = c
                            break
                        }
                    }
                }

                circle
            } else {
                val combos = mutableSetOf<Pair<Circle, Circle>>()

                // Here i indexes the shortened list, so c1 is circles[i + 1] and drop(i + 2)
                // yields only later circles, giving each unordered pair once.
                for ((i, c1) in circles.drop(1/* don't use the center circle! */).withIndex()) {
                    for (c2 in circles.drop(i + 2)) {
                        combos.add(Pair(c1, c2))
                    }
                }

                val candidates = mutableListOf<Circle>()

                for (combo in combos) {
                    val newCircles = intersections(combo.first, combo.second, r)

                    candidates.addIfFits(newCircles.first)
                    candidates.addIfFits(newCircles.second)
                }

                // A null result makes the loop in fitCircle widen the paddings and search again.
                if (candidates.isNotEmpty())
                    candidates[random.nextInt(candidates.size)]
                else
                    null
            }
        }

        var circle: Circle? = null

        while (circle == null) {
            circle = searchCircle()
            // With no view padding and d = 100, a failed pair search widens each side by 101; 101
            // > 100 then sends the next search to the random-angle branch.
            paddingLeft += if (this.paddingLeft > 0) this.paddingLeft else d.toInt() + 1
            paddingRight += if (this.paddingRight > 0) this.paddingRight else d.toInt() + 1
        }

        circles.add(circle)
        return circle
    }

    /**
     * Placement order matters, because index 0 is the first circle, which the pair search skips.
     */
    val circles: MutableList<Circle>

    /**
     * Centre and radius in pixels, measured from the content's left edge and the view's top.
     */
    class Circle(val x: Double, val y: Double, val r: Double) {
        fun applySize(lp: ViewGroup.LayoutParams) {
            // r times the square root of 2 is the side of the square inscribed in the circle.
            val size = (r * sqrt2).toInt()
            lp.height = size
            lp.width = size
        }

        // Sizes the view to the circle's bounding square and places it at the circle's left and
        // top edges.
        fun applyMargins(lp: ViewGroup.MarginLayoutParams) {
            val size = (r * 2).toInt()
            lp.height = size
            lp.width = size
            lp.marginStart = (x - r).toInt()
            lp.topMargin = (y - r).toInt()
        }
    }

    companion object {
        /**
         * Shared by every implementer of Circles.
         */
        val random = Random()
        val sqrt2 = sqrt(2.0)
    }
}
