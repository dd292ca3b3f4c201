/*
 * Image view that draws its bitmap as a circle cut from the middle of the image. onDraw takes the
 * current BitmapDrawable, crops it to a centred square with getSquareBitmap, scales that square to
 * the canvas's smaller side and paints a circle through a clamped BitmapShader. That side is kept
 * in canvasSize, which the measure helpers return when the parent sets no constraint; it is 0
 * until the first draw.
 */
package xyz.melranor.app.pparo.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class CircleImageView @kotlin.jvm.JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : AppCompatImageView(
        context,
        attrs,
        defStyle
) {

    /**
     * Side of the square drawing area from the last onDraw; 0 before any draw.
     */
    private var canvasSize: Int = 0
    /**
     * One Paint is reused for every draw; init turns on anti-aliasing.
     */
    private val paint: Paint = Paint()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        val width = measureWidth(widthMeasureSpec)
        val height = measureHeight(heightMeasureSpec)

        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing to draw until a bitmap image is set
        val drawable = this.getDrawable() as? BitmapDrawable ?: return

        if (drawable.bitmap == null) {
            return
        }
        // A view with no width or height draws nothing.
        if (width == 0 || height == 0) {
            return
        }

        val bitmap = drawable.bitmap.let {
            getSquareBitmap(it)
        }

        // Takes the smaller canvas side so the circle fits: a 120x80 canvas gives canvasSize 80.
        if (canvas.width < canvas.height) {
            canvasSize = canvas.getWidth()
        } else {
            canvasSize = canvas.getHeight()
        }

        val bitmapShader = BitmapShader(
                Bitmap.createScaledBitmap(
                        bitmap,
                        canvasSize,
                        canvasSize,
                        false
                ),
                Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP
        )

        paint.setShader(bitmapShader)
        // Centre is half the side and the radius is one pixel less, so canvasSize 80 gives centre
        // (40, 40) and radius 39.
        canvas.drawCircle(canvasSize / 2f, canvasSize / 2f, canvasSize / 2f - 1f, paint)
    }

    private fun getSquareBitmap(src: Bitmap): Bitmap
    {
        val ret: Bitmap
        // A square source is returned as it is, with no new bitmap.
        if (src.width == src.height) {
            ret = src
        } else {
            val minSize = Math.min(src.width, src.height)
            ret = Bitmap.createBitmap(minSize, minSize, Bitmap.Config.ARGB_8888)

            // Negative offsets shift the source so its middle lands in the square: a 200x100
            // source gives minSize 100 and x offset (100 - 200) / 2 = -50, cutting 50 pixels from
            // each side.
            Canvas(ret).drawBitmap(
                    src,
                    if (src.width > minSize) (minSize - src.getWidth()) / 2f else 0f,
                    if (src.height > minSize) (minSize - src.getHeight()) / 2f else 0f,
                    null
            )
        }
        return ret
    }

    private fun measureWidth(mSpec: Int): Int {
        val mode = MeasureSpec.getMode(mSpec)
        // EXACTLY and AT_MOST both take the parent's size as given; UNSPECIFIED falls back to
        // canvasSize.
        return when (mode) {
            MeasureSpec.UNSPECIFIED -> canvasSize
            MeasureSpec.EXACTLY, MeasureSpec.AT_MOST -> MeasureSpec.getSize(mSpec)
            else -> canvasSize
        }
    }

    private fun measureHeight(mSpec: Int): Int {
        val heightMode = MeasureSpec.getMode(mSpec)
        // Same rule as measureWidth, applied to the height spec.
        return when (heightMode) {
            MeasureSpec.UNSPECIFIED -> canvasSize
            MeasureSpec.EXACTLY, MeasureSpec.AT_MOST -> MeasureSpec.getSize(mSpec)
            else -> canvasSize
        }
    }

    init {
        paint.setAntiAlias(true)
    }

}
