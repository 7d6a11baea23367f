/*
 * onSizeChanged computes a square frame from the view size. Each onDraw then paints four dim
 * rectangles around the frame, four L-shaped corner strokes, and the scan-line bitmap at
 * linePosition. A single infinite ValueAnimator moves linePosition and invalidates the view on
 * every update; it starts on the first size change and is cancelled on detach. getFrameRect gives
 * the frame's outer edge including the corner stroke, which is the same edge where the mask stops.
 */
package com.torrodex.ghbxds.mbnbmc.rdgsds

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.hzxc.qr.ksewm.R

/**
 * Dims the area outside a square frame, outlines its corners and sweeps a scan-line bitmap down
 * through it.
 */
class ScanFrameView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Decoded once at construction and recycled in onDetachedFromWindow.
     */
    private val scanBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.mipmap.scan_line)
    /**
     * The y of the scan line's centre; only the animator's update listener changes it.
     */
    private var linePosition = 0f
    /**
     * Empty until onSizeChanged sets it, so every drawing step relies on a size change having run
     * first.
     */
    private var frame = RectF()

    /**
     * The length in pixels of each arm of a corner mark, measured from the corner point.
     */
    private val cornerLength = 60f
    private val cornerColor = Color.parseColor("#B63CFF")
    private val strokeWidth = 8f

    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Half of the 8-pixel stroke, 4 pixels, used to step between the stroke's centre line and its
     * outer edge.
     */
    private val halfStroke = strokeWidth / 2
    private var animating = false

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 3000
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.RESTART
        interpolator = LinearInterpolator()
        addUpdateListener { anim ->
            val fraction = anim.animatedValue as Float
            // Runs linearly from frame top to frame bottom in 3 seconds, then restarts at the top.
            linePosition = frame.top + frame.height() * fraction
            invalidate()
        }
    }

    init {
        // The colour is black at alpha 0x80, about half opaque, so the content outside the frame
        // stays visible but dimmed.
        maskPaint.color = Color.parseColor("#80000000")
        maskPaint.style = Paint.Style.FILL
        cornerPaint.color = cornerColor
        cornerPaint.style = Paint.Style.STROKE
        cornerPaint.strokeWidth = strokeWidth
        // Butt caps keep each corner arm exactly cornerLength long.
        cornerPaint.strokeCap = Paint.Cap.BUTT
        // Full opacity, so the scan-line bitmap is drawn with only its own alpha.
        bitmapPaint.alpha = 255
    }

    /** The scan frame grown by half the corner stroke width on every side. */
    fun getFrameRect(): RectF = RectF(
        frame.left - halfStroke,
        frame.top - halfStroke,
        frame.right + halfStroke,
        frame.bottom + halfStroke
    )

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling stops the update listener from invalidating a detached view. Resetting the
        // flag lets a later size change start the animator again.
        animator.cancel()
        animating = false
        scanBitmap.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The four mask rects border the frame grown by halfStroke, so dimming ends at the outer
        // edge of the corner strokes.
        canvas.drawRect(0f, 0f, width.toFloat(), frame.top - halfStroke, maskPaint)
        // With the frame at 154..846 across and 524..1216 down, the top band covers y 0 to 520.
        // The left band covers x 0 to 150 and the right band x 850 to the width, both between y
        // 520 and 1220.
        canvas.drawRect(
            0f, frame.top - halfStroke, frame.left - halfStroke, frame.bottom + halfStroke, maskPaint
        )
        canvas.drawRect(
            frame.right + halfStroke,
            frame.top - halfStroke,
            width.toFloat(),
            frame.bottom + halfStroke,
            maskPaint
        )
        // The bottom band spans the full width, from the frame's outer bottom edge (1220 in the
        // example) down to the view's height.
        canvas.drawRect(0f, frame.bottom + halfStroke, width.toFloat(), height.toFloat(), maskPaint)
        drawCorners(canvas)

        val visibleWidth = frame.width()
        val scanHeight = scanBitmap.height.toFloat()
        // Stretched to the frame width and centred on linePosition, so at either end of the sweep
        // half the bitmap sits outside the frame.
        val dst = RectF(
            frame.left, linePosition - scanHeight / 2, frame.left + visibleWidth, linePosition + scanHeight / 2
        )
        // A null source rect draws the whole bitmap, scaled into dst.
        canvas.drawBitmap(scanBitmap, null, dst, bitmapPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // For w=1000, h=2000: size=700, left 150, top 1300/2.5=520, so the frame sits above
        // centre; the halfStroke inset gives 154 and 524.
        val size = (Math.min(w, h) * 0.7f).toInt()
        val centerX = (w - size) / 2f
        val centerY = (h - size) / 2.5f
        // Inset by halfStroke so the stroked outline stays inside the size square.
        frame.set(
            centerX + halfStroke,
            centerY + halfStroke,
            centerX + size - halfStroke,
            centerY + size - halfStroke
        )
        // onSizeChanged can run repeatedly; the flag starts the animator only once.
        if (!animating) {
            animating = true
            animator.start()
        }
    }

    /**
     * Each corner is one open path that runs along one edge into the corner point and out along
     * the other, each arm cornerLength long. With the example frame, the top-left path goes from
     * (154, 584) to (154, 524) to (214, 524).
     */
    private fun drawCorners(canvas: Canvas) {
        val tlPath = Path()
        tlPath.moveTo(frame.left, frame.top + cornerLength)
        tlPath.lineTo(frame.left, frame.top)
        tlPath.lineTo(frame.left + cornerLength, frame.top)
        canvas.drawPath(tlPath, cornerPaint)

        val trPath = Path()
        trPath.moveTo(frame.right - cornerLength, frame.top)
        trPath.lineTo(frame.right, frame.top)
        trPath.lineTo(frame.right, frame.top + cornerLength)
        canvas.drawPath(trPath, cornerPaint)

        val blPath = Path()
        blPath.moveTo(frame.left, frame.bottom - cornerLength)
        blPath.lineTo(frame.left, frame.bottom)
        blPath.lineTo(frame.left + cornerLength, frame.bottom)
        canvas.drawPath(blPath, cornerPaint)

        val brPath = Path()
        brPath.moveTo(frame.right - cornerLength, frame.bottom)
        brPath.lineTo(frame.right, frame.bottom)
        brPath.lineTo(frame.right, frame.bottom - cornerLength)
        canvas.drawPath(brPath, cornerPaint)
    }
}
