/*
 * Mutable holder for a dialog's optional image, message text, message color and button label.
 */
package xyz.melranor.app.pparo.model.entity

data class ImageDialogData(
        var image: Int?,
        var message: String,
        var messageColor: Int,
        var buttonText: String)
