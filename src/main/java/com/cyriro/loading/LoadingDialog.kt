/*
 * Modal loading indicator made through its Builder, which collects a message (defaulting to the
 * loading string) and a cancelable flag that the dialog copies at construction. Showing it hides
 * the logo and text, then after 200 ms fades them in and starts an endless logo pulse that dismiss
 * cancels. When not cancelable, back presses and outside taps are ignored.
 */
package com.cyriro.loading

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.app.AppCompatDialog
import com.cyriro.R
import kotlinx.android.synthetic.main.dialog_loading.*

class LoadingDialog private constructor(builder: Builder) : AppCompatDialog(builder.context) {

  private val message: String = builder.message
  // This one flag drives both outside-touch cancellation and back-button handling.
  private val cancelable: Boolean = builder.isCancelable

  class Builder(val context: Context) {
    var message: String = context.getString(R.string.loading)
      private set
    var isCancelable: Boolean = true
      private set

    fun setMessage(message: String): Builder {
      this.message = message
      return this
    }

    fun setCancelable(cancelable: Boolean): Builder {
      isCancelable = cancelable
      return this
    }

    fun build() = LoadingDialog(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.dialog_loading)
    // Views from the synthetic import resolve only after setContentView, so this assignment must
    // follow it.
    textLoading.text = message

    setCanceledOnTouchOutside(cancelable)

    /*
     * Tints the logo with our primary color.
     */
    val color = ContextCompat.getColor(context, R.color.primary)
    val logoDrawable = iconLogo.drawable
    DrawableCompat.setTint(logoDrawable, color)
  }

  override fun show() {
    super.show()
    // Zero alpha right after show keeps both views hidden until animateIntro fades them in.
    iconLogo.alpha = 0f
    textLoading.alpha = 0f
    iconLogo.postDelayed({
      animateIntro()
    }, 200)
  }

  override fun dismiss() {
    // Cancel running animations before dismiss
    iconLogo.animate().cancel()
    textLoading.animate().cancel()
    super.dismiss()
  }

  /**
   * If the user can cancel then treat this like a normal dialog, else back button does nothing
   */
  override fun onBackPressed() {
    if (cancelable) {
      super.onBackPressed()
    }
  }

  private fun animateIntro() {
    // Starting at 0.7 scale means the first pulse grows the logo up to full size.
    iconLogo.scaleX = 0.7f
    iconLogo.scaleY = 0.7f

    iconLogo.animate()
        .alpha(1f)
        .setDuration(500L)
        .withEndAction {
          // The pivot is set to the logo's centre inside the end action, once the view has its
          // laid-out width and height.
          iconLogo.pivotX = (iconLogo.width / 2).toFloat()
          iconLogo.pivotY = (iconLogo.height / 2).toFloat()
          pulseLogo(1200L)
        }

    textLoading.animate()
        .alpha(1f)
        .setDuration(500L)
  }

  // Each call scales 0.7 to 1 over duration, then back to 0.7, then calls itself. With 1200 ms one
  // cycle takes 2.4 s, and it repeats until cancelled.
  private fun pulseLogo(duration: Long) {
    iconLogo.animate()
        .scaleX(1f)
        .scaleY(1f)
        .setDuration(duration)
        .withEndAction {
          iconLogo.animate()
              .scaleX(0.7f)
              .scaleY(0.7f)
              .setDuration(duration)
              .withEndAction {
                pulseLogo(duration)
              }
        }
  }
}
