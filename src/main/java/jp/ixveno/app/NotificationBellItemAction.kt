/*
 * Wraps the opening of one notification as a click callback that takes no arguments and starts a
 * coroutine on the given scope.
 */
package jp.ixveno.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class NotificationBellItemAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val session: BiodiarySession,
    private val item: JSONObject,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val unread: MutableState<Int>,
    private val rows: MutableState<List<JSONObject>>,
    private val open: MutableState<Boolean>,
    private val currentOnObservation: State<(Observation) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        // The opening work suspends, so invoke returns at once while notificationBellOpenItem runs
        // in the scope and updates the shared busy, error, unread, rows and open states.
        scope.launch {
            notificationBellOpenItem(context, session, item, busy, error, unread, rows, open, currentOnObservation)
        }
    }
}
