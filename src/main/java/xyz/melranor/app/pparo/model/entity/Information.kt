/*
 * Immutable time, title and body strings; data-class equality compares all three.
 */
package xyz.melranor.app.pparo.model.entity

data class Information(val time: String, val title: String, val body: String) {
}
