package com.cyriro.state

/**
 * Posted after the current user's details changed, such as the email.
 */
class UserUpdatedEvent
