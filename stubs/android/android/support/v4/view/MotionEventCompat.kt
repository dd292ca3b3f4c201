// Stand-in for android.support.v4.view.MotionEventCompat of the old Android support library
// (com.android.support:support-compat), which no package registry here serves. NOT the real
// library: only the static members that swipy 1.2.3's bytecode calls (found with javap), each
// handed on to the framework MotionEvent method of the same name.
package android.support.v4.view

import android.view.MotionEvent

object MotionEventCompat {
    @JvmStatic
    fun getActionMasked(event: MotionEvent): Int = event.actionMasked

    @JvmStatic
    fun getActionIndex(event: MotionEvent): Int = event.actionIndex

    @JvmStatic
    fun findPointerIndex(event: MotionEvent, pointerId: Int): Int = event.findPointerIndex(pointerId)

    @JvmStatic
    fun getPointerId(event: MotionEvent, pointerIndex: Int): Int = event.getPointerId(pointerIndex)

    @JvmStatic
    fun getY(event: MotionEvent, pointerIndex: Int): Float = event.getY(pointerIndex)
}
