/*
 * Callback the message adapter uses to ask for a pending image to be loaded by message id.
 */
package xyz.melranor.app.pparo.ui.util

interface MessageLogListener {

    fun onDelayLoadImage(id: Long)
}
