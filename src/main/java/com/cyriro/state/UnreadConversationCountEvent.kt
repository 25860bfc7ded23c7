/*
 * Holds a single read-only Int, named value, fixed at construction.
 */
package com.cyriro.state

class UnreadConversationCountEvent(val value: Int)
