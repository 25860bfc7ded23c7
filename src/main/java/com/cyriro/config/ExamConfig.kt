package com.cyriro.config

import com.cyriro.exam.AppUserMetadata
import com.cyriro.exam.SessionManager
import org.parceler.Parcel

/**
 * What goes into a new exam. A null includedKnowledgeAreas means every area; questionSerials, when
 * set, names the exact questions and the other filters are not applied to them.
 */
@Parcel(Parcel.Serialization.BEAN)
class ExamConfig {
    var questionCount = 10
    var includedKnowledgeAreas: List<String>? = null
    var examMode = 0
    var questionSerials: List<String>? = null
    var flaggedQuestionsOnly = false

    companion object {

        /** Ten questions from every knowledge area, answers shown at the end (mode 0). */
        fun create() = ExamConfig()

        /** Exactly these questions, as for a retake. */
        fun create(examMode: Int, questionSerials: List<String>) = ExamConfig().apply {
            this.examMode = examMode
            this.questionSerials = questionSerials
            questionCount = questionSerials.size
        }

        /**
         * The exam set up in the exam builder. As there, an empty area list means every area; an
         * unset count keeps the default.
         */
        fun fromSettings(metadata: AppUserMetadata) = ExamConfig().apply {
            metadata.examBuilderNumberOfQuestions.takeIf { it > 0 }?.let { questionCount = it }
            includedKnowledgeAreas = metadata.examBuilderKnowledgeAreas.takeIf { it.isNotEmpty() }
            examMode = metadata.examBuilderTestMode
            flaggedQuestionsOnly = metadata.examBuilderShowFlaggedQuestions
        }

        /** The signed-in user's exam builder settings, or the default exam before they are loaded. */
        fun current() = SessionManager.userAppMetadata?.let { fromSettings(it) } ?: create()
    }
}
