package com.cyriro.state

/**
 * Posted when the premium status may have changed.
 */
class UpdateEvent
