/*
 * Pairs a body text with a button text, both non-null and reassignable.
 */
package xyz.melranor.app.pparo.model.entity

data class PopupDialogData(

    var body: String,
    var buttonText: String
)
