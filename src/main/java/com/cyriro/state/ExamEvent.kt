package com.cyriro.state

/**
 * Posted after an exam has been graded and stored.
 */
class ExamEvent
