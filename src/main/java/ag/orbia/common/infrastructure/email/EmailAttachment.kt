/*
 * Holds one attachment's file name, raw bytes and MIME type.
 */
package ag.orbia.common.infrastructure.email

class EmailAttachment(
    val name: String,
    val fileContent: ByteArray,
    val mime: String
)
