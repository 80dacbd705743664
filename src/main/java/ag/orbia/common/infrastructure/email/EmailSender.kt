/*
 * Sender contract; callers get the Spring bean and call sendEmail.
 */
package ag.orbia.common.infrastructure.email

abstract class EmailSender {
    abstract fun sendEmail(email: Email)
}
