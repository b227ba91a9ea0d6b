/*
 * Ends the session: a failing server call is ignored, then the stored session is cleared and the
 * caller told there is none.
 */
package jp.ixveno.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun logout(
    context: Context,
    onSessionChanged: (BiodiarySession?) -> Unit,
    session: BiodiarySession,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { BiodiaryApi.logout(session) }
    BiodiarySessionStore.clear(context)
    onSessionChanged(null)
    message.value = "ログアウトしました。端末内の観察記録は残っています。"
    busy.value = false
}
