package xyz.melranor.app.pparo.ui.base

import android.app.Activity
import android.content.Context
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/**
 * DialogFragment holding a listener typed by Interface, plus the context it is attached to.
 */
abstract class CallbackDialogBase<Interface>: DialogFragment() {
    protected val htmlMimeType = "text/html"
    protected val htmlEncoding = "utf-8"
    private  val argListenerType = "listenerType"

    var myContext: Context? = null
    private set

    var myListener: Interface? = null
    set(value) {
        field = value
        val listenerType = when {
            value is Activity -> ListenerType.ACTIVITY
            value is Fragment -> ListenerType.FRAGMENT
            else -> ListenerType.OTHER
        }
        // The listener type is only stored when arguments already exist; with null arguments
        // nothing is saved. The bundle is changed in place: setting arguments again throws once
        // the host's state is saved (onDetach runs then).
        arguments?.apply {
            putSerializable(argListenerType, listenerType)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        myContext = context
    }

    override fun onDetach() {
        super.onDetach()
        // The listener is dropped on detach so the dialog holds no reference to the old host after
        // it goes.
        myListener = null
    }

    private enum class ListenerType {
        ACTIVITY, FRAGMENT, OTHER }
}
