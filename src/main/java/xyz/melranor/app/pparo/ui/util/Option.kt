/*
 * Pairs an integer value with a display label; two options are equal only when both fields match.
 */
package xyz.melranor.app.pparo.ui.util

data class Option (val value: Int, val label: String)
