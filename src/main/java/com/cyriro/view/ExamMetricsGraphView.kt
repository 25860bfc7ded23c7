/*
 * Draws exam scores as a black polyline over a primary-colored filled area, with points spaced
 * evenly across the width and 100 at the top. setExamScores rebuilds both paths and the points
 * list from the current width and height, so it needs a laid-out view. It then passes the live
 * points list, not a copy, to the listener from setListener, if one is set. onDraw only replays
 * the two paths.
 */
package com.cyriro.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import com.cyriro.R

class ExamMetricsGraphView : View {
  /**
   * All three constructors set up the same paints: a primary-color fill and a 1 dp round-capped
   * black stroke. Kotlin runs the property initializers before these bodies.
   */
  constructor(context: Context) : super(context) {
    fillPaint.color = ContextCompat.getColor(context, R.color.primary)
    fillPaint.style = Paint.Style.FILL
    strokePaint.color = Color.BLACK
    strokePaint.style = Paint.Style.STROKE
    strokePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    strokePaint.strokeCap = Paint.Cap.ROUND
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    fillPaint.color = ContextCompat.getColor(context, R.color.primary)
    fillPaint.style = Paint.Style.FILL
    strokePaint.color = Color.BLACK
    strokePaint.style = Paint.Style.STROKE
    strokePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    strokePaint.strokeCap = Paint.Cap.ROUND
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    fillPaint.color = ContextCompat.getColor(context, R.color.primary)
    fillPaint.style = Paint.Style.FILL
    strokePaint.color = Color.BLACK
    strokePaint.style = Paint.Style.STROKE
    strokePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    strokePaint.strokeCap = Paint.Cap.ROUND
  }

  // The graph starts and ends this far outside the view's edges.
  private val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val fillPath = Path()
  private val strokePath = Path()
  internal var points: MutableList<ScorePoint> = mutableListOf()
  private var listener: ((points: MutableList<ScorePoint>) -> Unit)? = null

  // Maps a score in percent to a y coordinate, 100 being the top of the view.
  private fun scoreToY(score: Float): Float {
    if (score == 100f) return 0f

    // With height 200, a score of 75 gives percentTop 0.25, so y is 50. A score of 0 gives y =
    // 200.
    val percentTop = 1 - (score / 100f)
    return if (percentTop > 0) height * percentTop else height.toFloat()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    canvas.drawPath(fillPath, fillPaint)
    canvas.drawPath(strokePath, strokePaint)
  }

  fun setExamScores(examScores: List<Int>) {
    points.clear()
    fillPath.reset()
    strokePath.reset()
    val startX = 0 - margin
    val bottom = height.toFloat()
    fillPath.moveTo(startX, bottom)
    // The curve enters at mid-height, margin pixels left of the view, so the first segment slopes
    // into the first point.
    fillPath.lineTo(0f - margin, (height / 2).toFloat())
    strokePath.moveTo(0f - margin, (height / 2).toFloat())
    // Each score gets an equal slice of the width and sits at its centre. A width of 300 with 3
    // scores gives interval 100 and x = 50, 150, 250. An empty list adds no points.
    val interval = width.toFloat() / examScores.size
    var start = interval / 2
    for (score in examScores) {
      val scorePoint = ScorePoint(start, scoreToY(score.toFloat()), score)
      points.add(scorePoint)

      fillPath.lineTo(scorePoint.x, scorePoint.y)
      strokePath.lineTo(scorePoint.x, scorePoint.y)
      start += interval
    }

    // The curve leaves at mid-height past the right edge. The fill then drops to the bottom and
    // runs back along it to close the area.
    fillPath.lineTo(width + margin, (height / 2).toFloat())
    strokePath.lineTo(width + margin, (height / 2).toFloat())
    fillPath.lineTo(width + margin, height.toFloat())
    fillPath.lineTo(0f - margin, height.toFloat())
    fillPath.close()
    listener?.invoke(points)
    invalidate()
  }

  fun setListener(listener: (points: MutableList<ScorePoint>) -> Unit) {
    this.listener = listener
  }

  class ScorePoint(val x: Float, val y: Float, val score: Int)
}
