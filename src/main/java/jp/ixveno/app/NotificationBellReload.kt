/*
 * Refreshes the bell by passing every state holder unchanged to notificationBellLoad, the same
 * path as the first load.
 */
package jp.ixveno.app

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun notificationBellReload(session: BiodiarySession, busy: MutableState<Boolean>, error: MutableState<String>, rows: MutableState<List<JSONObject>>, unread: MutableState<Int>, newest: MutableLongState, before: MutableState<Long>, loaded: MutableState<Boolean>) {
    // Identical arguments to notificationBellInitialLoad.
    notificationBellLoad(session,busy,error,rows,unread,newest,before,loaded)
}
