/*
 * Mutable holder for a title, a message, an Int message colour, and accept and deny labels. All
 * five properties can be reassigned after creation.
 */
package xyz.melranor.app.pparo.model.entity

data class ConfirmDialogData(
    var title: String,
    var message: String,
    var messageColor: Int,
    var acceptText: String,
    var denyText: String
)
