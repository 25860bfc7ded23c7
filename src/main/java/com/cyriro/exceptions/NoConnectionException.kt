package com.cyriro.exceptions

/**
 * Thrown when a step needs the network and the device is offline.
 */
class NoConnectionException : Exception()
