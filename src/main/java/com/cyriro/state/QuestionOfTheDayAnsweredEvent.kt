/*
 * Declares a field-less class, so an instance carries only its type.
 */
package com.cyriro.state

class QuestionOfTheDayAnsweredEvent
