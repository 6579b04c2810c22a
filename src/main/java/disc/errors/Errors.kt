/*
 * Wrap a library exception, keeping its message and cause.
 */
package disc.errors

internal fun insufficientFunds(cause: Throwable) = InsufficientFundsException(cause.message, cause)

internal fun registrationRefused(cause: Throwable) = RegistrationException(cause.message, cause)
