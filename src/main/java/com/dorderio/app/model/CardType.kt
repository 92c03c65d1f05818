package com.dorderio.app.model

/**
 * The kind of business card the user makes: a digital card shared by link and QR code, or a card
 * to print. The name is what preferences store under "prefsKeyCardType".
 */
enum class CardType {
    DIGITAL,
    PRINT;
}
