package com.onesignal.logger.internal

import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

internal class ExportRetrier(
    private val policy: RetryPolicy = RetryPolicy(),
    private val nextRandom: () -> Double = { Random.nextDouble() },
) {
    /**
     * Runs [attempt] with exponential backoff until it returns [ExportAttempt.SUCCESS], returns
     * [ExportAttempt.PERMANENT], [RetryPolicy.maxAttempts] is reached, the cumulative backoff budget
     * is spent, or a sleep is interrupted by [abortSignal].
     *
     * @return true if the export eventually succeeded.
     */
    suspend fun execute(
        abortSignal: Deferred<Unit> = CompletableDeferred(),
        attempt: suspend () -> ExportAttempt,
    ): Boolean {
        // The count includes the first call, so a maxAttempts of 1 means no retry.
        var attemptNumber = 0
        var backoffMillis = policy.initialBackoffMillis
        var totalBackoffSpentMillis = 0L

        while (true) {
            attemptNumber++

            // Breaks out when the attempt succeeded or will never succeed, so the caller knows
            // whether the export eventually worked.
            when (attempt()) {
                ExportAttempt.SUCCESS -> return true
                ExportAttempt.PERMANENT -> return false
                ExportAttempt.RETRYABLE -> Unit
            }

            // Breaks out of the loop if no further attempt should be made.
            if (attemptNumber >= policy.maxAttempts) {
                return false
            }

            // Breaks out of the loop if the abort signal stopped any further attempts.
            if (abortSignal.isCompleted) {
                return false
            }

            // Breaks out of the loop if there's no backoff budget left.
            val remainingBudgetMillis = policy.maxTotalBackoffMillis - totalBackoffSpentMillis
            if (remainingBudgetMillis <= 0) {
                return false
            }

            // The last sleep is cut to what remains of the budget. For example, with a budget of
            // 1000, 800 already spent and a jittered 500, it sleeps 200.
            val sleepMillis = jittered(backoffMillis).coerceAtMost(remainingBudgetMillis)
            totalBackoffSpentMillis += sleepMillis
            // Growth uses the unjittered value: 100 with a multiplier of 2 gives 200, then 400,
            // until maxBackoffMillis caps it.
            backoffMillis =
                (backoffMillis * policy.backoffMultiplier).toLong().coerceAtMost(policy.maxBackoffMillis)

            // Breaks out with false if the sleep was interrupted by the passed abort signal.
            val aborted = withTimeoutOrNull(sleepMillis) {
                abortSignal.await()
                true
            }
            if (aborted != null) {
                return false
            }
        }
    }

    private fun jittered(backoffMillis: Long): Long {
        val jitterMultiplier =
            1.0 - policy.jitterFactor + (2.0 * policy.jitterFactor * nextRandom())
        // Keeps the delay non-negative when jitterFactor exceeds 1.
        return (backoffMillis * jitterMultiplier).toLong().coerceAtLeast(0L)
    }
}
