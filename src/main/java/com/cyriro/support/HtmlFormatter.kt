/*
 * Helpers that prepare HTML for display: removing paragraph tags, wrapping a fragment in a styled
 * page, detecting tables, and converting markup to Spanned text with one shared list tag handler.
 */
package com.cyriro.support

import android.text.Html
import android.text.Spanned
import com.cyriro.ui.ListTagHandler

object HtmlFormatter {

    val instance get() = this
    private val htmlListTagHandler by lazy { ListTagHandler() }

    /**
     * Removes paragraph tags
     * @param text Text to strip
     */
    fun stripParagraphTags(text: String): String {
        var strippedText = text
        // Only exact lowercase tags without attributes are removed, so "<P>" or "<p class=x>" stay
        // in the text.
        strippedText = strippedText.replace("<p>".toRegex(), "")
        strippedText = strippedText.replace("</p>".toRegex(), "")
        return strippedText
    }

    fun wrapWithStyle(html: String, textColor: String): String {
        return "<html>" +
                "<head>" +
                "<style type=\"text/css\">" +
                    "body{color: $textColor; font-size: small;}" +
                    "table{color: $textColor; font-size: small;}" +
                "</style>" +
                "</head>" +
                "<body>$html</body>" +
                "</html>"
    }

    fun containsTable(html: String): Boolean {
        return html.contains("<table")
    }

    fun toSpanned(html: String): Spanned {
        // The deprecated three-argument overload is used because it accepts a tag handler; the
        // lazy handler is created on the first conversion.
        @Suppress("DEPRECATION")
        return Html.fromHtml(html, null, htmlListTagHandler)
    }
}
