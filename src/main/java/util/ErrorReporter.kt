/*
 * Forwards non-fatal errors, with their message, to CrashReporter.
 */
package util

import utils.CrashReporter

object ErrorReporter {
    /** Records a non-fatal error with a message describing the state that caused it. */
    fun report(throwable: Throwable, message: String) = CrashReporter.report(throwable, message)
}
