package com.cyriro.debug

import com.cyriro.exam.QuestionsMetadata
import i.a.a_2
import io.reactivex.functions.Consumer

/**
 * Shared consumer that only logs how many metadata entries the remote query returned.
 */
internal class MetadataCountLogger private constructor() : Consumer<List<QuestionsMetadata>> {

    override fun accept(questionsMetadata: List<QuestionsMetadata>) {
        a_2.a("Number of question metadatas in remote: " + questionsMetadata.size)
    }

    companion object {

        val instance = MetadataCountLogger()
    }
}
