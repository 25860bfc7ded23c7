package com.cyriro.debug

import android.content.Context

object DebugHelper {

  /**
   * Accepts any context and does nothing with it, so callers get no checks.
   */
  fun requireContext(context: Context) {
    // No-op in this build
  }
}
