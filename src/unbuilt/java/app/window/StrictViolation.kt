/*
 * A SpecificationComputer whose outcome is fixed: it ignores added requirements and, when
 * computed, throws, logs or stays silent by its verification mode, returning null otherwise.
 */
package app.window

import androidx.window.core.Logger
import androidx.window.core.SpecificationComputer
import androidx.window.core.WindowStrictModeException

internal class StrictViolation(
    private val value: Any,
    private val tag: String,
    private val message: String,
    private val logger: Logger,
    private val mode: SpecificationComputer.VerificationMode,
) : SpecificationComputer() {

    /**
     * Built at construction with the first two stack frames removed, so STRICT mode throws this
     * prepared exception.
     */
    private val exception: WindowStrictModeException = WindowStrictModeException(createMessage(value, message)).apply {
        stackTrace = stackTrace.drop(2).toTypedArray()
    }

    /**
     * Conditions are never evaluated, so chaining more requirements cannot change what compute
     * does.
     */
    override fun require(message: String, condition: (Any) -> Boolean): SpecificationComputer = this

    override fun compute(): Any? {
        when (mode) {
            SpecificationComputer.VerificationMode.STRICT -> throw this.exception
            SpecificationComputer.VerificationMode.LOG -> logger.debug(tag, createMessage(value, message))
            SpecificationComputer.VerificationMode.QUIET -> {
                // Do nothing.
            }
        }
        return null
    }

}
