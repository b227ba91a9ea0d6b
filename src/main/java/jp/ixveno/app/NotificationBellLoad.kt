package jp.ixveno.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** First page of the bell's notifications. */
internal suspend fun notificationBellLoad(session: BiodiarySession, busy: MutableState<Boolean>, error: MutableState<String>, rows: MutableState<List<JSONObject>>, unread: MutableState<Int>, newest: MutableLongState, before: MutableState<Long>, loaded: MutableState<Boolean>) {
    notificationBellContentLoad(session, busy, error, rows, unread, newest, before, loaded, null)
}

/**
 * Loads the page before cursor (the first page when null) into rows; an older page is appended.
 * before becomes the next cursor, or 0 when no older page is left.
 */
internal suspend fun notificationBellContentLoad(session: BiodiarySession, busy: MutableState<Boolean>, error: MutableState<String>, rows: MutableState<List<JSONObject>>, unread: MutableState<Int>, newest: MutableLongState, before: MutableState<Long>, loaded: MutableState<Boolean>, cursor: Long?) {
        busy.value = true
        error.value = ""
        try {
            val response = BiodiaryApi.notifications(session, cursor)
            val array = response.optJSONArray("notifications")
            val rowsOfPage = buildList(array?.length() ?: 0) {
                for (index in 0 until (array?.length() ?: 0)) {
                    array?.optJSONObject(index)?.let(::add)
                }
            }
            val page = if (cursor == null) rowsOfPage else rows.value + rowsOfPage
            rows.value = page.distinctBy { it.getLong("id") }
            unread.value = response.optInt("unreadCount").coerceAtLeast(0)
            newest.longValue = response.optLong("newestId")
            val hasMore = response.optBoolean("hasMore")
            val next = response.optLong("nextBefore")
            before.value = if (hasMore && next > 0L) next else 0L
            loaded.value = true
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error.value = cause.message ?: "通知を取得できませんでした"
        } finally {
            busy.value = false
        }
}
