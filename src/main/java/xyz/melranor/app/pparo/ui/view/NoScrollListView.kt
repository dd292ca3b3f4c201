/*
 * Measures a ListView tall enough to hold all its rows, so it can sit inside a ScrollView.
 */
package xyz.melranor.app.pparo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * スクロールしないListView
 * ScrollViewの中に置くため、全ての行が入る高さで測定する
 */
class NoScrollListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.listViewStyle
) : ListView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 高さ制限なし（AT_MOST の最大値）で測定し、全行を展開した高さにする
        val expandSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        // The size above is Int.MAX_VALUE shr 2 because a MeasureSpec keeps its size in the low 30
        // bits, and 536870911 fits there.
        super.onMeasure(widthMeasureSpec, expandSpec)
    }
}
