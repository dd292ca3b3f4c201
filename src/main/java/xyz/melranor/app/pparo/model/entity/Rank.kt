package xyz.melranor.app.pparo.model.entity

import android.graphics.Bitmap
import xyz.melranor.app.pparo.enumerate.RankKind

/**
 * rank info
 */
data class Rank(

    val myself: Bitmap?,
    val description: Bitmap?,
    val currentFav: Int,
    val kind: Map<RankKind, Pair<String, Int>>)
