/*
 * Unchecked wrapper for the failure that stopped an email's sending.
 */
package ag.orbia.common.infrastructure.email

class EmailNotSentException(cause: Throwable) : RuntimeException(cause)
