package disc.errors

internal fun insufficientFunds(cause: Throwable) = InsufficientFundsException(cause.message, cause)
