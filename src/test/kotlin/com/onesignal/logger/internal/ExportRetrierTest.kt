/*
 * Tests ExportRetrier's retry loop under the coroutine test scheduler, where currentTime is the
 * virtual time the retrier has slept. Each test feeds execute a lambda that returns scripted
 * ExportAttempt values. It then checks the Boolean result, the number of calls and the total
 * sleep. The cases are success after retries, stopping on PERMANENT or at maxAttempts, the total
 * backoff budget, an abort signal, and a jitter factor above one.
 */
package com.onesignal.logger.internal

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class ExportRetrierTest {
    private val steady = { 0.5 } // no jitter: the sleeps are the plain backoff

    /**
     * The test policy has a first backoff of 100 ms and a cap of 1,000 ms per sleep. The arguments
     * follow RetryPolicy's order: attempts, initial, multiplier, max, total budget, jitter.
     */
    private fun policy(maxAttempts: Int = 10, budget: Long = 10_000, multiplier: Double = 2.0, jitter: Double = 0.5) =
        RetryPolicy(maxAttempts, 100, multiplier, 1_000, budget, jitter)

    @Test
    fun retriesWithGrowingBackoffUntilSuccess() = runTest {
        // Two retryable attempts are followed by success. With doubling the sleeps are 100 and 200
        // ms, 300 ms in all, and every scripted result is consumed.
        val results = ArrayDeque(listOf(ExportAttempt.RETRYABLE, ExportAttempt.RETRYABLE, ExportAttempt.SUCCESS))
        assertTrue(ExportRetrier(policy(), steady).execute { results.removeFirst() })
        assertTrue(results.isEmpty())
        assertEquals(100L + 200L, currentTime)
    }

    @Test
    fun permanentFailureAndMaxAttemptsStopTheRetries() = runTest {
        var calls = 0
        // PERMANENT ends the run after the first call, with no sleep.
        assertFalse(ExportRetrier(policy(), steady).execute { calls++; ExportAttempt.PERMANENT })
        assertEquals(1, calls)
        assertEquals(0L, currentTime)

        calls = 0
        // maxAttempts counts the first call, so there are three calls and two sleeps, then false.
        assertFalse(ExportRetrier(policy(maxAttempts = 3), steady).execute { calls++; ExportAttempt.RETRYABLE })
        assertEquals(3, calls)
    }

    @Test
    fun theBudgetCutsTheLastSleepAndThenEnds() = runTest {
        var calls = 0
        // Multiplier 1 keeps each sleep at 100 ms. After 100 + 100, only 50 ms of the 250 ms
        // budget remain, so the third sleep is cut to 50 and the fourth call is the last.
        assertFalse(ExportRetrier(policy(budget = 250, multiplier = 1.0), steady).execute { calls++; ExportAttempt.RETRYABLE })
        assertEquals(100L + 100L + 50L, currentTime)
        assertEquals(4, calls)
    }

    @Test
    fun theAbortSignalEndsASleep() = runTest {
        val abort = CompletableDeferred<Unit>()
        // Completes the abort signal 50 ms in, halfway through the first 100 ms sleep. execute
        // must then return false without a second call.
        launch { delay(50); abort.complete(Unit) }
        var calls = 0
        assertFalse(ExportRetrier(policy(), steady).execute(abort) { calls++; ExportAttempt.RETRYABLE })
        assertEquals(1, calls)
        assertEquals(50L, currentTime)
    }

    @Test
    fun aJitterFactorAboveOneSleepsNoNegativeTime() = runTest {
        // Jitter 2 with a random 0 gives a multiplier of -1; a negative sleep would widen the budget.
        val randoms = ArrayDeque(listOf(0.0, 1.0))
        // Randoms 0.0 and then 1.0 drive the first sleep below zero. The test expects it to count
        // as no time, so the second sleep is limited only by the full 250 ms budget and the run
        // ends at exactly 250.
        val retrier = ExportRetrier(policy(maxAttempts = 3, budget = 250, multiplier = 1.0, jitter = 2.0)) { randoms.removeFirst() }
        assertFalse(retrier.execute { ExportAttempt.RETRYABLE })
        assertEquals(250L, currentTime)
    }
}
