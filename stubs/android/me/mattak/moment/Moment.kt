// Stand-in for me.mattak.moment.Moment (the "moment" date library), which no package registry
// here serves. NOT the real library: only the members this app calls (Moment(), month, day,
// format(pattern)), computed from the current date with java.util.Calendar / SimpleDateFormat.
package me.mattak.moment

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class Moment(private val date: Date = Date()) {

    private val calendar: Calendar = Calendar.getInstance().apply { time = date }

    /** Month of the year, 1 (January) to 12. */
    val month: Int
        get() = calendar.get(Calendar.MONTH) + 1

    /** Day of the month, 1 to 31. */
    val day: Int
        get() = calendar.get(Calendar.DAY_OF_MONTH)

    /** The date formatted with a java.text.SimpleDateFormat pattern, e.g. "yyyy/MM/dd HH:mm:ss". */
    fun format(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(date)
}
