/*
 * Builds a real SES client for a configurable endpoint, wires it into the same package scan the
 * tests use, and sends one email. It prints the configuration set that was applied. On failure it
 * prints the cause and rethrows, and it always shuts the context and client down.
 */
package ag.orbia.common.infrastructure.email

import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicAWSCredentials
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClientBuilder
import java.io.File
import java.net.URLConnection
import org.springframework.context.annotation.AnnotationConfigApplicationContext

// Sends one email built from NAME=VALUE arguments; see the README.
fun main(args: Array<String>) {
    // Repeated names are grouped, so to=a to=b gives ["a", "b"]. The limit of 2 keeps any later
    // "=" inside the value.
    val values = args.map { it.split("=", limit = 2) }.groupBy({ it[0] }, { it[1] })
    val list = { name: String -> values[name].orEmpty() }
    // The content type is guessed from the file name's extension, with application/octet-stream as
    // the fallback.
    val attachments = list("attach").map(::File).map {
        EmailAttachment(it.name, it.readBytes(), URLConnection.guessContentTypeFromName(it.name) ?: "application/octet-stream")
    }
    // Single-valued fields join repeats with ", ", so subject=a subject=b becomes "a, b".
    val email = Email(
        list("subject").joinToString(), HtmlBody(list("html").joinToString()), list("from").joinToString(),
        list("reply-to"), list("to"), list("cc"), list("bcc"), attachments
    )
    // The aws.ses.endpoint system property overrides the local default endpoint.
    val endpoint = System.getProperty("aws.ses.endpoint", "http://localhost:8005")
    val sesClient = AmazonSimpleEmailServiceClientBuilder.standard()
        .withEndpointConfiguration(EndpointConfiguration(endpoint, "us-east-1"))
        .withCredentials(AWSStaticCredentialsProvider(BasicAWSCredentials("local", "local")))
        .build()
    val context = AnnotationConfigApplicationContext()
    context.beanFactory.registerSingleton("sesClient", sesClient)
    context.scan("ag.orbia.common.infrastructure.email")
    context.refresh()
    try {
        context.getBean(EmailSender::class.java).sendEmail(email)
        println("Sent with configuration set ${email.configurationSetName}")
    } catch (exception: EmailNotSentException) {
        System.err.println("Not sent: ${exception.cause}")
        // Rethrowing after the message lets the failure end the program.
        throw exception
    } finally {
        // The context and the client are closed whether or not sending succeeded.
        context.close()
        sesClient.shutdown()
    }
}
