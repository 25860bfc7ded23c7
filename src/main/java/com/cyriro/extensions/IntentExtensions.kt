/*
 * Replaces all existing intent flags with new-task plus clear-task.
 */
package com.cyriro.extensions

import android.content.Intent

fun Intent.setNewTaskFlags() {
    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
}
