/*
 * Classifies a Question. isMcr needs type to be exactly "MCR", with case counting. getProductTier
 * checks isFree first, then isClassic, and otherwise gives ULTIMATE.
 */
package com.cyriro.extensions

import com.cyriro.data.Question
import com.cyriro.model.AccessTier

fun Question.isMcr(): Boolean {
    return this.type == "MCR"
}

fun Question.getProductTier(): AccessTier {
    return when {
        this.isFree -> AccessTier.FREE
        this.isClassic -> AccessTier.CLASSIC
        else -> AccessTier.ULTIMATE
    }
}
