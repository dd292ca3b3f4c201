/*
 * Pair of mutable Boolean flags, normal and tile, with data-class equality, hashing and copy.
 */
package xyz.melranor.app.pparo.model.entity

data class FullSearched(
    var normal: Boolean,
    var tile: Boolean
)
