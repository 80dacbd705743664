/*
 * Checks the Spring-wired EmailSender against an in-memory SES client. Each test builds a fresh
 * context that has the fake client registered as "sesClient", scans the email package and takes
 * the EmailSender bean. The fake either records each SendRawEmailRequest or throws the preset
 * refusal. Tests then parse the recorded raw bytes back into a MimeMessage to check headers, parts
 * and attachments.
 */
package ag.orbia.common.infrastructure.email

import com.amazonaws.services.simpleemail.AbstractAmazonSimpleEmailService
import com.amazonaws.services.simpleemail.model.MessageRejectedException
import com.amazonaws.services.simpleemail.model.SendRawEmailRequest
import com.amazonaws.services.simpleemail.model.SendRawEmailResult
import javax.mail.internet.AddressException
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.core.env.MapPropertySource

class AmazonEmailSenderTest {
    private val requests = mutableListOf<SendRawEmailRequest>()
    private var refusal: RuntimeException? = null
    private val client = object : AbstractAmazonSimpleEmailService() {
        override fun sendRawEmail(request: SendRawEmailRequest): SendRawEmailResult {
            // A refusal is thrown before recording, so refused requests never appear in requests.
            refusal?.let { throw it }
            return SendRawEmailResult().also { requests += request }
        }
    }

    private fun sender(properties: Map<String, Any> = mapOf()) =
        AnnotationConfigApplicationContext().run {
            // addFirst gives these test properties precedence over every other property source.
            environment.propertySources.addFirst(MapPropertySource("test", properties))
            // The fake must be registered before scan and refresh so scanned components can be
            // wired with it.
            beanFactory.registerSingleton("sesClient", client)
            scan("ag.orbia.common.infrastructure.email")
            refresh()
            getBean(EmailSender::class.java)
        }

    private fun email(configurationSetName: String? = null, attachments: List<EmailAttachment> = listOf()) =
        Email(from = "f@x.test", to = listOf("t@x.test"), attachments = attachments, configurationSetName = configurationSetName)

    /**
     * single() also asserts that exactly one request reached the client.
     */
    private fun message() = MimeMessage(null, requests.single().rawMessage.data.array().inputStream())

    @Test
    fun `sends headers to the To addresses with the HTML inside alternative inside mixed`() {
        sender().sendEmail(Email(
            "Grüße", HtmlBody("<p>Grüße</p>"), "f@x.test", listOf("r@x.test"),
            listOf("t1@x.test", "t2@x.test"), listOf("c@x.test"), listOf("b@x.test")
        ))
        val message = message()
        assertEquals("Grüße", message.subject)
        assertEquals(
            listOf("f@x.test", "r@x.test", "t1@x.test, t2@x.test", "c@x.test", "b@x.test"),
            listOf("From", "Reply-To", "To", "Cc", "Bcc").map { message.getHeader(it, ",") }
        )
        // Only the To addresses become SES destinations, even though Cc and Bcc headers are
        // present.
        assertEquals(listOf("t1@x.test", "t2@x.test"), requests.single().destinations)
        val mixed = message.content as MimeMultipart
        val alternative = mixed.getBodyPart(0).content as MimeMultipart
        assertTrue(mixed.contentType.startsWith("multipart/mixed") && alternative.contentType.startsWith("multipart/alternative"))
        // The HTML is the first part of the alternative part, which is itself the first part of
        // mixed, and UTF-8 keeps "Grüße" intact.
        assertEquals("text/html; charset=UTF-8", alternative.getBodyPart(0).contentType)
        assertEquals("<p>Grüße</p>", alternative.getBodyPart(0).content)
    }

    @Test
    fun `sends each attachment as a part with its file name, type and bytes`() {
        val attachments = listOf(
            EmailAttachment("report.pdf", byteArrayOf(0, -1, 37), "application/pdf"),
            EmailAttachment("notes.txt", "notes".toByteArray(), "text/plain")
        )
        sender().sendEmail(email(attachments = attachments))
        val mixed = message().content as MimeMultipart
        // Attachments follow the alternative part, so they start at index 1.
        val parts = (1 until mixed.count).map { mixed.getBodyPart(it) }
        assertEquals(attachments.map { it.name }, parts.map { it.fileName })
        assertEquals(attachments.map { it.mime }, parts.map { it.contentType.substringBefore(";") })
        assertEquals(attachments.map { it.fileContent.toList() }, parts.map { it.inputStream.readBytes().toList() })
    }

    @Test
    fun `sends the configured set unless the email names its own`() {
        val configured = sender(mapOf("aws.ses.configuration-set" to "default-set"))
        val email = email()
        configured.sendEmail(email)
        // A set named on the email overrides the configured default, and the third sender, having
        // no property, sends null.
        configured.sendEmail(email("own-set"))
        sender().sendEmail(email())
        assertEquals(listOf("default-set", "own-set", null), requests.map { it.configurationSetName })
        // The sender writes the set it applied back onto the Email it was given.
        assertEquals("default-set", email.configurationSetName)
    }

    @Test
    fun `reports a malformed address or a refused request as not sent`() {
        val sender = sender()
        // An Email built without a from address and one with the recipient "a@@b" must both fail
        // with an AddressException as the cause.
        for (malformed in listOf(Email(to = listOf("t@x.test")), Email(from = "f@x.test", to = listOf("t@x.test", "a@@b")))) {
            assertTrue(assertThrows(EmailNotSentException::class.java) { sender.sendEmail(malformed) }.cause is AddressException)
        }
        // No request was recorded, so address errors surface before anything is sent.
        assertTrue(requests.isEmpty())
        refusal = MessageRejectedException("refused")
        // assertSame shows that the client's exception is wrapped as the cause without being
        // replaced.
        assertSame(refusal, assertThrows(EmailNotSentException::class.java) { sender.sendEmail(email()) }.cause)
    }
}
