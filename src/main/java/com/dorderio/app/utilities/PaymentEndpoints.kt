package com.dorderio.app.utilities

import com.dorderio.app.network.PaymentRepository

/** Card payments for a subscription go through the Stripe gateway (see PaymentRepository's process call). */
fun PaymentRepository.Companion.subscriptionEndpoint(): String = "payment/gateway/stripe/process"

/** Marketplace licences are paid through the same Stripe gateway. */
fun PaymentRepository.Companion.licenseEndpoint(): String = "payment/gateway/stripe/process"
