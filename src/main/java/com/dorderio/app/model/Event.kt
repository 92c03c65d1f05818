package com.dorderio.app.model

/**
 * An event over the default EventBus, under the name part of the code uses for [BusEvent].
 */
typealias Event = BusEvent
