package com.cyriro.state

/**
 * Asks the open screen to show the upgrade bridge.
 */
class ShowBridgeEvent
