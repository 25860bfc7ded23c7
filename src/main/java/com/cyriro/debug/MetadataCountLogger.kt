/*
 * A stateless Consumer with one shared instance; it logs how many remote question metadata records
 * were returned.
 */
package com.cyriro.debug

import com.cyriro.exam.QuestionsMetadata
import timber.log.Timber
import io.reactivex.functions.Consumer

internal class MetadataCountLogger private constructor() : Consumer<List<QuestionsMetadata>> {

    override fun accept(questionsMetadata: List<QuestionsMetadata>) {
        Timber.d("Number of question metadatas in remote: " + questionsMetadata.size)
    }

    companion object {

        val instance = MetadataCountLogger()
    }
}
