package com.onesignal.logger.internal

/**
 * How [ExportRetrier] backs off between attempts. maxAttempts counts the first call; the backoff
 * grows by backoffMultiplier up to maxBackoffMillis, each sleep is jittered by ±jitterFactor, and
 * the sleeps together stay within maxTotalBackoffMillis.
 */
internal data class RetryPolicy(
    val maxAttempts: Int = 5,
    val initialBackoffMillis: Long = 1_000L,
    val backoffMultiplier: Double = 2.0,
    val maxBackoffMillis: Long = 30_000L,
    val maxTotalBackoffMillis: Long = 60_000L,
    val jitterFactor: Double = 0.2,
)
