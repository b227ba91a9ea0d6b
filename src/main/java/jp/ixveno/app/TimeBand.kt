/*
 * Sorts a timestamp into one of four day bands, each carrying a Japanese label.
 */
package jp.ixveno.app

import java.util.Calendar

enum class TimeBand(val label: String) {
    MORNING("朝"),
    DAY("昼"),
    EVENING("夕方"),
    NIGHT("夜");

    companion object {
        fun fromDate(timeMillis: Long): TimeBand {
            val calendar = Calendar.getInstance().apply { timeInMillis = timeMillis }
            // Uses the default time zone's hour: 5–10 morning, 11–15 day, 16–18 evening, else
            // night, so 4:59 falls in NIGHT.
            return when (calendar.get(Calendar.HOUR_OF_DAY)) {
                in 5..10 -> MORNING
                in 11..15 -> DAY
                in 16..18 -> EVENING
                else -> NIGHT
            }
        }
    }
}
