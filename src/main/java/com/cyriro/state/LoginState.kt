package com.cyriro.state

import com.cyriro.events.AccountStateEvent

/**
 * Posted once a user has logged in.
 */
class LoginState : AccountStateEvent()
