/*
 * Builds a MIME message from an Email and sends it through Amazon SES as a raw email. sendEmail
 * hands off to the private send, which fills in a default configuration set, builds the message,
 * then serializes and submits it. Building runs in a fixed chain: headers and recipients first,
 * then the resolved HTML body, nested inside a mixed part that also carries the attachments. Any
 * failure along the way surfaces as EmailNotSentException.
 */
package ag.orbia.common.infrastructure.email

import com.amazonaws.services.simpleemail.AmazonSimpleEmailService
import com.amazonaws.services.simpleemail.model.RawMessage
import com.amazonaws.services.simpleemail.model.SendRawEmailRequest
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Properties
import javax.activation.DataHandler
import javax.mail.Message
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class AmazonEmailSender
@Autowired constructor(
    private val sesClient: AmazonSimpleEmailService,
    private val emailBodyResolver: EmailBodyResolver
) : EmailSender() {

    // Resolves to null when the aws.ses.configuration-set property is absent, so requests then
    // carry no configuration set.
    @Value("\${aws.ses.configuration-set:#{null}}")
    private var configurationSet: String? = null

    override fun sendEmail(email: Email) {
        try {
            send(email)
        } catch (exception: Exception) {
            throw EmailNotSentException(exception)
        }
    }

    private fun send(email: Email) {
        // Writes the default onto the Email itself, so a name the caller already set takes
        // precedence, and the raw request later reads it from this same field.
        if (email.configurationSetName == null) email.configurationSetName = configurationSet

        val message = createMessage(email)
        send(message, email)
    }

    private fun createMessage(email: Email): MimeMessage {
        // The session only serves to construct the message and is not used for transport, since
        // SES receives the serialized bytes.
        val message = MimeMessage(Session.getDefaultInstance(Properties()))

        message.setSubject(email.subject, "UTF-8")
        message.setFrom(InternetAddress(email.from))
        message.setReplyTo(getInternetAddresses(email.replyTo))
        setRecipients(message, email)
        setBody(message, email)

        return message
    }

    private fun setRecipients(message: MimeMessage, email: Email) {
        val toAddresses = getInternetAddresses(email.to)
        val ccAddresses = getInternetAddresses(email.cc)
        val bccAddresses = getInternetAddresses(email.bcc)

        message.setRecipients(Message.RecipientType.TO, toAddresses)
        message.setRecipients(Message.RecipientType.CC, ccAddresses)
        message.setRecipients(Message.RecipientType.BCC, bccAddresses)
    }

    // Each string is parsed by InternetAddress, which throws on malformed input; an empty
    // collection yields an empty array.
    private fun getInternetAddresses(emailAddresses: Collection<String>) =
        emailAddresses
            .map { InternetAddress(it) }
            .toTypedArray()

    private fun setBody(message: MimeMessage, email: Email) {
        val textBodyContainer = setBodyText(email)
        val emailContainer = setAttachments(textBodyContainer, email)

        message.setContent(emailContainer)
    }

    private fun setBodyText(email: Email): MimeBodyPart {
        // The alternative multipart holds only the HTML part and is wrapped in a body part so it
        // can be nested as the first child of the mixed container.
        val body = MimeMultipart("alternative")
        val wrap = MimeBodyPart()
        val bodyText = MimeBodyPart()
        val bodyHtml = emailBodyResolver.resolve(email.body)

        bodyText.setContent(bodyHtml, "text/html; charset=UTF-8")
        body.addBodyPart(bodyText)
        wrap.setContent(body)

        return wrap
    }

    private fun setAttachments(emailTextBody: MimeBodyPart, email: Email): MimeMultipart {
        val emailContainer = MimeMultipart("mixed")
        emailContainer.addBodyPart(emailTextBody)

        email.attachments.forEach {
            addAttachmentToContainer(it, emailContainer)
        }

        return emailContainer
    }

    private fun addAttachmentToContainer(
        emailAttachment: EmailAttachment,
        container: MimeMultipart
    ) {
        val attachment = MimeBodyPart()
        val dataSource = ByteArrayDataSource(emailAttachment.fileContent, emailAttachment.mime)

        attachment.dataHandler = DataHandler(dataSource)
        attachment.fileName = emailAttachment.name
        container.addBodyPart(attachment)
    }

    private fun send(message: MimeMessage, email: Email) {
        val outputStream = ByteArrayOutputStream()
        // Serializes the headers and all parts to bytes, which become the raw message passed to
        // SES.
        message.writeTo(outputStream)

        val rawMessage = RawMessage(ByteBuffer.wrap(outputStream.toByteArray()))
        val rawRequest = SendRawEmailRequest(rawMessage)
        rawRequest.setDestinations(email.to)
        rawRequest.configurationSetName = email.configurationSetName

        sesClient.sendRawEmail(rawRequest)
    }
}
