/*
 * Lists the generic pass types used by GenericObject; GENERIC_OTHER is the only constant.
 */
package com.dorderio.app.model.wallet

enum class GenericType {
    GENERIC_OTHER,
}
