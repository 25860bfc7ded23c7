/*
 * Holds a read-only map of String keys to String values, set at construction.
 */
package com.cyriro.state

class PriceList(val prices: Map<String, String>)
