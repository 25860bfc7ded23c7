package com.cyriro.exceptions

/**
 * Thrown when a sign-in finishes without handing back a user.
 */
class NoUserException : Exception()
