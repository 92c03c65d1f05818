/*
 * Extension helpers that add or remove RelativeLayout.LayoutParams rules one verb at a time. The
 * Id variants pass the anchor id through unchecked. The View variants read view.id and throw
 * IllegalStateException through error() when it is View.NO_ID. The clear helpers remove whole
 * horizontal groups so a later rule does not combine with a stale one. Each call changes the
 * params in place and returns nothing.
 */
package com.dorderio.core.util

import android.view.View
import android.widget.RelativeLayout
import androidx.annotation.IdRes

/**
Removes the left, right and start alignment rules
 */
fun RelativeLayout.LayoutParams.clearStartAlignments() {
  removeRule(RelativeLayout.ALIGN_LEFT)
  removeRule(RelativeLayout.ALIGN_RIGHT)
  removeRule(RelativeLayout.ALIGN_START)
}

/**
Removes the leftOf, rightOf and endOf rules
 */
fun RelativeLayout.LayoutParams.clearHorizontalAnchorsEnd() {
  removeRule(RelativeLayout.END_OF)
  removeRule(RelativeLayout.LEFT_OF)
  removeRule(RelativeLayout.RIGHT_OF)
}

/**
Removes the leftOf, rightOf and startOf rules
 */
fun RelativeLayout.LayoutParams.clearHorizontalAnchorsStart() {
  removeRule(RelativeLayout.LEFT_OF)
  removeRule(RelativeLayout.RIGHT_OF)
  removeRule(RelativeLayout.START_OF)
}

/**
 * Adding a verb again replaces its earlier anchor, since RelativeLayout keeps one subject per
 * verb.
 */
fun RelativeLayout.LayoutParams.setRightOfId(@IdRes id: Int) {
  addRule(RelativeLayout.RIGHT_OF, id)
}

fun RelativeLayout.LayoutParams.setRightOfView(view: View) {
  val id = view.id

  // A view created in code has View.NO_ID until it is given an id, for example with
  // View.generateViewId(), so it must get one before it can serve as an anchor.
  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.RIGHT_OF, id)
}

/**
 * The anchor id only takes effect when it belongs to a sibling in the same RelativeLayout.
 */
fun RelativeLayout.LayoutParams.alignBottomToId(@IdRes id: Int) {
  addRule(RelativeLayout.ALIGN_BOTTOM, id)
}

/**
 * Same check as setRightOfView; only the ALIGN_BOTTOM verb differs.
 */
fun RelativeLayout.LayoutParams.alignBottomToView(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.ALIGN_BOTTOM, id)
}

/**
 * ALIGN_END and ALIGN_START follow the layout direction, so in right-to-left layouts they map to
 * the left and right edges respectively.
 */
fun RelativeLayout.LayoutParams.alignEndToId(@IdRes id: Int) {
  addRule(RelativeLayout.ALIGN_END, id)
}

fun RelativeLayout.LayoutParams.alignEndToView(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.ALIGN_END, id)
}

/**
 * ALIGN_LEFT is absolute and ignores layout direction. clearStartAlignments removes it together
 * with ALIGN_RIGHT and ALIGN_START.
 */
fun RelativeLayout.LayoutParams.alignLeftToId(@IdRes id: Int) {
  addRule(RelativeLayout.ALIGN_LEFT, id)
}

fun RelativeLayout.LayoutParams.alignLeftToView(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.ALIGN_LEFT, id)
}

fun RelativeLayout.LayoutParams.alignRightToId(@IdRes id: Int) {
  addRule(RelativeLayout.ALIGN_RIGHT, id)
}

fun RelativeLayout.LayoutParams.alignRightToView(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.ALIGN_RIGHT, id)
}

fun RelativeLayout.LayoutParams.alignStartToId(@IdRes id: Int) {
  addRule(RelativeLayout.ALIGN_START, id)
}

fun RelativeLayout.LayoutParams.alignStartToView(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.ALIGN_START, id)
}

fun RelativeLayout.LayoutParams.alignTopToId(@IdRes id: Int) {
  addRule(RelativeLayout.ALIGN_TOP, id)
}

fun RelativeLayout.LayoutParams.alignTopToView(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.ALIGN_TOP, id)
}

/**
 * START_OF places this view before the anchor's start edge, which is to its left in left-to-right
 * layouts.
 */
fun RelativeLayout.LayoutParams.startOfId(@IdRes id: Int) {
  addRule(RelativeLayout.START_OF, id)
}

fun RelativeLayout.LayoutParams.startOfView(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.START_OF, id)
}

/**
 * setAboveId and setAboveIdRule add the identical ABOVE rule, so either one can be used. Removing
 * it needs removeRule(RelativeLayout.ABOVE).
 */
fun RelativeLayout.LayoutParams.setAboveId(@IdRes id: Int) {
  addRule(RelativeLayout.ABOVE, id)
}

fun RelativeLayout.LayoutParams.setAboveView(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.ABOVE, id)
}

fun RelativeLayout.LayoutParams.setAboveIdRule(@IdRes id: Int) {
  addRule(RelativeLayout.ABOVE, id)
}

fun RelativeLayout.LayoutParams.setAboveViewRule(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.ABOVE, id)
}

/**
 * Same rule as alignEndToId, with no View overload.
 */
fun RelativeLayout.LayoutParams.setAlignEndId(@IdRes id: Int) {
  addRule(RelativeLayout.ALIGN_END, id)
}

/**
 * Parent rules take no subject; the single-argument addRule stores RelativeLayout.TRUE for the
 * verb.
 */
fun RelativeLayout.LayoutParams.alignParentBottom() {
  addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
}

fun RelativeLayout.LayoutParams.alignParentEnd() {
  addRule(RelativeLayout.ALIGN_PARENT_END)
}

fun RelativeLayout.LayoutParams.alignParentLeft() {
  addRule(RelativeLayout.ALIGN_PARENT_LEFT)
}

fun RelativeLayout.LayoutParams.alignParentRight() {
  addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
}

fun RelativeLayout.LayoutParams.alignParentStart() {
  addRule(RelativeLayout.ALIGN_PARENT_START)
}

fun RelativeLayout.LayoutParams.alignParentTop() {
  addRule(RelativeLayout.ALIGN_PARENT_TOP)
}

/**
 * Same rule as alignStartToId.
 */
fun RelativeLayout.LayoutParams.setStartAlignId(@IdRes id: Int) {
  addRule(RelativeLayout.ALIGN_START, id)
}

/**
 * Lines up this view's baseline with the anchor's baseline.
 */
fun RelativeLayout.LayoutParams.alignBaselineToId(@IdRes id: Int) {
  addRule(RelativeLayout.ALIGN_BASELINE, id)
}

fun RelativeLayout.LayoutParams.alignBaselineToView(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.ALIGN_BASELINE, id)
}

/**
 * belowId and setBelowId add the same BELOW rule, and their View forms share the NO_ID check.
 */
fun RelativeLayout.LayoutParams.belowId(@IdRes id: Int) {
  addRule(RelativeLayout.BELOW, id)
}

fun RelativeLayout.LayoutParams.belowView(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.BELOW, id)
}

fun RelativeLayout.LayoutParams.setBelowId(@IdRes id: Int) {
  addRule(RelativeLayout.BELOW, id)
}

fun RelativeLayout.LayoutParams.setBelowView(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.BELOW, id)
}

/**
 * CENTER_HORIZONTAL centers within the parent only and is not relative to any sibling.
 */
fun RelativeLayout.LayoutParams.centerHorizontal() {
  addRule(RelativeLayout.CENTER_HORIZONTAL)
}

/**
 * Centers on both axes, so adding CENTER_HORIZONTAL or CENTER_VERTICAL as well changes nothing.
 */
fun RelativeLayout.LayoutParams.centerInParent() {
  addRule(RelativeLayout.CENTER_IN_PARENT)
}

fun RelativeLayout.LayoutParams.centerVertical() {
  addRule(RelativeLayout.CENTER_VERTICAL)
}

/**
 * END_OF follows layout direction, unlike the LEFT_OF and RIGHT_OF rules set by leftOfId and
 * setRightOfId.
 */
fun RelativeLayout.LayoutParams.endOfId(@IdRes id: Int) {
  addRule(RelativeLayout.END_OF, id)
}

fun RelativeLayout.LayoutParams.endOfView(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.END_OF, id)
}

fun RelativeLayout.LayoutParams.leftOfId(@IdRes id: Int) {
  addRule(RelativeLayout.LEFT_OF, id)
}

fun RelativeLayout.LayoutParams.leftOfView(view: View) {
  val id = view.id

  if (id == View.NO_ID)
    error("Id is not set for $view")
  else
    addRule(RelativeLayout.LEFT_OF, id)
}

/**
 * Unlike clearStartAlignments, this drops ALIGN_END and keeps ALIGN_START.
 */
fun RelativeLayout.LayoutParams.clearAlignLeftRightEnd() {
  removeRule(RelativeLayout.ALIGN_LEFT)
  removeRule(RelativeLayout.ALIGN_RIGHT)
  removeRule(RelativeLayout.ALIGN_END)
}

/**
 * Removes the parent-edge rules for left, right and end; ALIGN_PARENT_START and the vertical
 * parent rules stay.
 */
fun RelativeLayout.LayoutParams.clearParentLeftRightEnd() {
  removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
  removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
  removeRule(RelativeLayout.ALIGN_PARENT_END)
}

/**
 * Mirror of clearParentLeftRightEnd: ALIGN_PARENT_END and the vertical parent rules stay in place.
 */
fun RelativeLayout.LayoutParams.clearParentLeftRightStart() {
  removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
  removeRule(RelativeLayout.ALIGN_PARENT_RIGHT)
  removeRule(RelativeLayout.ALIGN_PARENT_START)
}
