package com.dorderio.app.utilities

/** The error of the last Google Wallet availability check, null when it succeeded. */
fun lastWalletError(): Throwable? = error

/** The same error, as the cause to report with a wallet failure. */
val walletErrorTrace: Throwable?
    get() = error
