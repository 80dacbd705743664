/*
 * Carries the HTML markup used as an email's body.
 */
package ag.orbia.common.infrastructure.email

class HtmlBody(val html: String = "")
