/*
 * Holds one selectable profile attribute: a label, its options and the selected option's value,
 * which is mapped back to a list position.
 */
package xyz.melranor.app.pparo.model.entity

import java.util.ArrayList

import xyz.melranor.app.pparo.ui.util.Option

data class Appeal(
	var category: Int = -1,
	val label: String,
	var selected: Int,
	val items: ArrayList<Option>) {

	fun getSelectedItemPosition(): Int {
		var indexOfSelected = -1
		var index = 0
		for (item: Option in items) {
			if (selected == item.value) {
				indexOfSelected = index
				break
			}
			index++
		}

		if (indexOfSelected > -1) return indexOfSelected

		// A selected value matching no item, or an empty list, falls back to position 0.
		return 0
	}
}
