/*
 * Turns ul, ol and li tags into spans when used as the TagHandler for Html.fromHtml. tagStack
 * tracks the enclosing lists and orderedCounters holds the next number of each open ol. Opening an
 * li drops a zero-width marker span at the end of the text, and ol items also get "n. " appended;
 * closing the li removes the last marker of that kind and spans the item from the marker to the
 * current end with an indent, plus a BulletSpan for ul items.
 */
package com.cyriro.ui

import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.BulletSpan
import android.text.style.LeadingMarginSpan
import org.xml.sax.XMLReader
import java.util.Stack

class ListTagHandler : Html.TagHandler {
    /**
     * Every open ul or ol is pushed, so its size is the list depth and its top is the innermost
     * list.
     */
    private val tagStack = Stack<String>()
    /**
     * Pushed and popped only with ol tags, so each nested ol numbers from 1 on its own.
     */
    private val orderedCounters = Stack<Int>()

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        when {
            tag.equals("ul", ignoreCase = true) -> {
                if (opening) {
                    tagStack.push(tag)
                } else {
                    tagStack.pop()
                }
            }

            tag.equals("ol", ignoreCase = true) -> {
                if (opening) {
                    tagStack.push(tag)
                    orderedCounters.push(1)
                } else {
                    tagStack.pop()
                    orderedCounters.pop()
                }
            }

            tag.equals("li", ignoreCase = true) -> {
                if (opening) {
                    // Starts each item on a new line unless the text is empty or already ends with
                    // one.
                    if (output.isNotEmpty()) {
                        val lastCharOK = output.lastOrNull() == '\n'
                        if (!lastCharOK) {
                            output.append("\n")
                        }
                    }

                    // An li must sit inside a ul or ol; with an empty stack peek throws.
                    val parent = tagStack.peek()

                    if (parent.equals("ol", ignoreCase = true)) {
                        appendSpan(output, OrderedMarker())
                        output.append("${orderedCounters.peek()}. ")
                        // Example: an ol's first item writes "1. " and leaves 2 on top for the
                        // next item.
                        orderedCounters.push(orderedCounters.pop() + 1) // increment the counter for the next item
                    } else if (parent.equals("ul", ignoreCase = true)) {
                        appendSpan(output, UnorderedMarker())
                    }
                } else if (tagStack.peek().equals("ul", ignoreCase = true)) {
                    // The newline is added before the spans are set, so each item's spans end at a
                    // line break.
                    if (output.isNotEmpty() && output.lastOrNull() != '\n') {
                        output.append("\n")
                    }

                    // gap width of the bullet, reduced for nested lists
                    var leading = 10

                    if (tagStack.size > 1) { // only for indent if we're at least 2 levels deep
                        // From depth 2 on, the bullet gap shrinks by the leading margin of a
                        // BulletSpan(10), and from depth 3 by another 20 per extra level.
                        leading -= bulletSpan.getLeadingMargin(true)

                        if (tagStack.size > 2) {
                            leading -= (tagStack.size - 2) * 20
                        }
                    }

                    // Example: at depth 1 the indent is 0 and the gap 10; at depth 3 the indent is
                    // 40 and the gap is 10 minus that margin minus 20.
                    replaceSpans(output, UnorderedMarker::class.java, LeadingMarginSpan.Standard((tagStack.size - 1) * 20), BulletSpan(leading))
                } else if (tagStack.peek().equals("ol", ignoreCase = true)) {
                    if (output.isNotEmpty() && output.lastOrNull() != '\n') {
                        output.append("\n")
                    }

                    // For depth 2 or more this works out to 20, e.g. depth 3 gives 40 - 20, while
                    // depth 1 gives 0.
                    var leading = (tagStack.size - 1) * 20
                    if (tagStack.size > 2) {
                        leading -= (tagStack.size - 2) * 20
                    }
                    replaceSpans(output, OrderedMarker::class.java, LeadingMarginSpan.Standard(leading))
                }
            }
        }
    }

    private class OrderedMarker
    private class UnorderedMarker

    companion object {
        /**
         * Used only to read a bullet's leading margin for nested lists.
         */
        private val bulletSpan = BulletSpan(10)

        private fun findLastSpan(spanned: Spanned, type: Class<*>): Any? {
            // Takes the last element of the array getSpans returns, or null when there is none.
            return spanned.getSpans(0, spanned.length, type).run { if (isEmpty()) null else get(size - 1) }
        }

        /**
         * Removes the last span of [type] from the [Editable]. Then it sets
         * the objects in [spans] over the range the removed span covered.
         */
        private fun replaceSpans(editable: Editable, type: Class<*>, vararg spans: Any) {
            val end = editable.length
            val lastSpan = findLastSpan(editable, type)
            val start = editable.getSpanStart(lastSpan)

            editable.apply {
                removeSpan(lastSpan)

                // An empty item, where the marker sits at the current end, gets no new spans; its
                // marker is still removed.
                if (start != end) {
                    for (span in spans) {
                        setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }

        private fun appendSpan(editable: Editable, span: Any) {
            editable.run {
                val length = length
                // SPAN_MARK_MARK keeps this zero-width span at the item's start as text is
                // appended; replaceSpans reads only that start.
                setSpan(span, length, length, Spanned.SPAN_MARK_MARK)
            }
        }
    }
}
