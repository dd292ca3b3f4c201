// Stand-in for android.support.v4.view.ViewCompat of the old Android support library
// (com.android.support:support-compat), which no package registry here serves. NOT the real
// library: only the static members that swipy 1.2.3's bytecode calls (found with javap), each
// handed on to the framework View / ViewGroup method of the same name (API 21+).
package android.support.v4.view

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup

object ViewCompat {
    @JvmStatic
    fun canScrollVertically(v: View, direction: Int): Boolean = v.canScrollVertically(direction)

    @JvmStatic
    fun getScaleX(view: View): Float = view.scaleX

    @JvmStatic
    fun setScaleX(view: View, value: Float) {
        view.scaleX = value
    }

    @JvmStatic
    fun setScaleY(view: View, value: Float) {
        view.scaleY = value
    }

    @JvmStatic
    fun setElevation(view: View, elevation: Float) {
        view.elevation = elevation
    }

    @JvmStatic
    fun setLayerType(view: View, layerType: Int, paint: Paint?) {
        view.setLayerType(layerType, paint)
    }

    @JvmStatic
    fun setChildrenDrawingOrderEnabled(viewGroup: ViewGroup, enabled: Boolean) {
        // ViewGroup.setChildrenDrawingOrderEnabled is protected; the support library also
        // reached it by reflection.
        val method = ViewGroup::class.java.getDeclaredMethod(
            "setChildrenDrawingOrderEnabled", Boolean::class.javaPrimitiveType
        )
        method.isAccessible = true
        // Reflection errors throw here; the support library catches and logs them.
        method.invoke(viewGroup, enabled)
    }
}
