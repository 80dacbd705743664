/*
 * Spring component that yields the HTML text of an HtmlBody.
 */
package ag.orbia.common.infrastructure.email

import org.springframework.stereotype.Component

@Component
class EmailBodyResolver {
    fun resolve(body: HtmlBody): String = body.html
}
