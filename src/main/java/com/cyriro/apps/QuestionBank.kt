/*
 * Models a question bank that Gson reads from JSON: the outer object holds a version string and a
 * list of questions, and each question holds its text, up to six answers and six distractors, an
 * explanation, a passage, a reference, numeric flags and an optional set of image strings.
 * @SerializedName ties each property to its JSON key, including keys with spaces such as
 * "Knowledge Area". Every property is nullable with a null default, so a key missing from the JSON
 * leaves that property null.
 */
package com.cyriro.apps

import com.google.gson.annotations.SerializedName

/**
 * Gson writes these fields by reflection even though they are declared val, so nothing in Kotlin
 * code assigns them.
 */
class QuestionBank {
    @SerializedName("version") val version: String? = null
    @SerializedName("items") val items: List<Question>? = null

    class Question {
        @SerializedName("Serial") val serial: String? = null
        @SerializedName("Type") val type: String? = null
        /**
         * These flags, like Archived, are read as Int, so the JSON must hold a number here; a JSON
         * true or false would not parse into them.
         */
        @SerializedName("Is Special") val isSpecial: Int? = null
        @SerializedName("Classic") val classic: Int? = null
        @SerializedName("Knowledge Area") val knowledgeArea: String? = null
        @SerializedName("Sub Category") val subCategory: String? = null
        @SerializedName("Question") val question: String? = null
        @SerializedName("Answer") val answer: String? = null
        @SerializedName("Answer 2") val answer2: String? = null
        @SerializedName("Answer 3") val answer3: String? = null
        @SerializedName("Answer 4") val answer4: String? = null
        @SerializedName("Answer 5") val answer5: String? = null
        @SerializedName("Answer 6") val answer6: String? = null
        @SerializedName("Explanation") val explanation: String? = null
        @SerializedName("Passage") val passage: String? = null
        @SerializedName("Reference") val reference: String? = null
        @SerializedName("Distractor 1") val distractor1: String? = null
        @SerializedName("Distractor 2") val distractor2: String? = null
        @SerializedName("Distractor 3") val distractor3: String? = null
        @SerializedName("Distractor 4") val distractor4: String? = null
        @SerializedName("Distractor 5") val distractor5: String? = null
        @SerializedName("Distractor 6") val distractor6: String? = null

        @SerializedName("Archived") val archived: Int? = null
        @SerializedName("images") val images: ImageSet? = null

        /**
         * Its JSON keys reuse the names "Question", "Explanation" and "Passage", but inside the
         * nested "images" object, so they do not clash with the question's own keys.
         */
        class ImageSet {
            @SerializedName("Question") val questionImage: String? = null
            @SerializedName("Explanation") val explanationImage: String? = null
            @SerializedName("Passage") val passageImage: String? = null

        }
    }
}
