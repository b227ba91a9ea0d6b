/*
 * Signs in, builds a session from the JSON reply, persists and publishes it, and reports the
 * result through the message and busy states.
 */
package jp.ixveno.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun login(
    serverUrl: MutableState<String>,
    loginName: MutableState<String>,
    password: MutableState<String>,
    context: Context,
    onSessionChanged: (BiodiarySession) -> Unit,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Any throw, including a missing "token" or "account" key in the reply, lands in onFailure.
    runCatching { BiodiaryApi.login(serverUrl.value, loginName.value, password.value) }
        .onSuccess { response ->
            val account = response.getJSONObject("account")
            val session = BiodiarySession(
                baseUrl = serverUrl.value.trim().trimEnd('/'),
                token = response.getString("token"),
                accountId = account.optString("accountId"),
                displayName = account.optString("displayName"),
                communityMember = account.optBoolean("communityMember", false)
            )
            BiodiarySessionStore.save(context, session.baseUrl, session.token, session.accountId, session.displayName, session.communityMember)
            onSessionChanged(session)
            message.value = "ログインしました"
        }
        .onFailure { error -> message.value = error.message ?: "ログインできませんでした" }
    // Reached after either branch, so busy is cleared on success and failure alike.
    busy.value = false
}
