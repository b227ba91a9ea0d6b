/*
 * Maps a millisecond timestamp to a season by its calendar month; each constant carries a display
 * label and its month span.
 */
package jp.ixveno.app

import java.util.Calendar

/** カレンダーの月から季節を判定する。 */
enum class Season(val label: String, val range: String) {
  SPRING("春", "3–5月"),
  SUMMER("夏", "6–8月"),
  AUTUMN("秋", "9–11月"),
  WINTER("冬", "12–2月"),
  ;

  companion object {
    fun fromDate(timeMillis: Long): Season {
      // The default time zone decides the month, so a timestamp near a month boundary can give
      // different seasons on different devices.
      val calendar = Calendar.getInstance()
      calendar.timeInMillis = timeMillis
      // Calendar.MONTH is zero-based, so adding 1 gives 1–12; December, January and February reach
      // else, e.g. January → 1 → WINTER.
      return when (calendar.get(Calendar.MONTH) + 1) {
        in 3..5 -> SPRING
        in 6..8 -> SUMMER
        in 9..11 -> AUTUMN
        else -> WINTER
      }
    }
  }
}
