/*
 * Loads a page of notifications by passing all its states to notificationBellContentLoad, with the
 * current before value as the cursor.
 */
package jp.ixveno.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun notificationBellLoadPage(
    session: BiodiarySession,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    rows: MutableState<List<JSONObject>>,
    unread: MutableState<Int>,
    newest: MutableLongState,
    before: MutableState<Long>,
    loaded: MutableState<Boolean>,
) {
    // The before value is read here as the cursor, and before is also passed as mutable state.
    notificationBellContentLoad(session, busy, error, rows, unread, newest, before, loaded, before.value)
}
