/*
 * Holds everything needed to compose one outgoing email, with an empty default for every field.
 */
package ag.orbia.common.infrastructure.email

class Email(
    val subject: String = "",
    val body: HtmlBody = HtmlBody(),
    val from: String = "",
    val replyTo: Collection<String> = listOf(),
    val to: Collection<String> = listOf(),
    val cc: Collection<String> = listOf(),
    val bcc: Collection<String> = listOf(),
    val attachments: Collection<EmailAttachment> = listOf(),
    var configurationSetName: String? = null
)
