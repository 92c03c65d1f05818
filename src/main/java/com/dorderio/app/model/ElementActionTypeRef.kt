package com.dorderio.app.model

/**
 * Property reference to ElementAction.type, usable as a getter function.
 */
val elementActionTypeRef = ElementAction::type
