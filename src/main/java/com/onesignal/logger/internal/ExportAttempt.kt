package com.onesignal.logger.internal

/** The outcome of one attempt run by [ExportRetrier]. */
internal enum class ExportAttempt {
    /** The export went through. */
    SUCCESS,

    /** The export failed in a way that another attempt may mend. */
    RETRYABLE,

    /** The export failed and will never succeed: no retry. */
    PERMANENT,
}
