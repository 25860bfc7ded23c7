/*
 * Holds question metadata together with a collection of questions.
 */
package com.cyriro.model

import com.cyriro.data.Question
import com.cyriro.exam.QuestionsMetadata

class MetadataAndQuestions(val metadata: QuestionsMetadata, val questions: Collection<Question>)
