package com.cyriro.state

import com.cyriro.events.AccountStateEvent

/**
 * Posted once a user has created an account.
 */
class SignUpState : AccountStateEvent()
