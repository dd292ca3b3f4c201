/*
 * Mutable holder for a title, a message, an Int message colour and a single button label.
 */
package xyz.melranor.app.pparo.model.entity

data class GeneralDialogData(
    var title: String,
    var message: String,
    var messageColor: Int,
    var buttonText: String
)
