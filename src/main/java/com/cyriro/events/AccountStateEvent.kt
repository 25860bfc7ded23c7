package com.cyriro.events

/**
 * Posted when the signed-in account changes. LoginState and SignUpState extend it, so a
 * subscriber to this type receives both.
 */
open class AccountStateEvent
