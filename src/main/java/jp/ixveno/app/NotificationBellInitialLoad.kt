/*
 * Starts the bell's first fetch by passing the session and all seven state holders, in the same
 * order, to notificationBellLoad, adding no logic.
 */
package jp.ixveno.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun notificationBellInitialLoad(session: BiodiarySession, busy: MutableState<Boolean>, error: MutableState<String>, rows: MutableState<List<JSONObject>>, unread: MutableState<Int>, newest: MutableLongState, before: MutableState<Long>, loaded: MutableState<Boolean>) {
    // Same call notificationBellReload makes, so first load and reload behave alike.
    notificationBellLoad(session,busy,error,rows,unread,newest,before,loaded)
}
