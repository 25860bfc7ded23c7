package com.cyriro.exceptions

/**
 * Thrown when a step needs a user and none was given.
 */
class NullUserException : Exception()
