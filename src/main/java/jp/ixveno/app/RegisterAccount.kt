/*
 * Creates an account on the server from the login name, password and display name held in Compose
 * state. On success it builds a BiodiarySession from the returned JSON, saves it through
 * BiodiarySessionStore and only then passes it to onSessionChanged. serverMessage reports the
 * outcome, and serverBusy is cleared at the end.
 */
package jp.ixveno.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// サーバにログインアカウントを作成し、返ってきた token をセッションへ保存する。
suspend fun CoroutineScope.registerAccount(
    serverUrl: MutableState<String>,
    loginName: MutableState<String>,
    password: MutableState<String>,
    serverDisplayName: MutableState<String>,
    context: Context,
    onSessionChanged: (BiodiarySession?) -> Unit,
    serverMessage: MutableState<String>,
    serverBusy: MutableState<Boolean>,
){
    val result = runCatching {
        BiodiaryApi.register(
            serverUrl.value,
            loginName.value,
            password.value,
            serverDisplayName.value,
        )
    }
    result
        .onSuccess { message ->
            val account = message.getJSONObject("account")
            val session = BiodiarySession(
                baseUrl = serverUrl.value.trim().trimEnd('/'),
                token = message.getString("token"),
                accountId = account.optString("accountId"),
                displayName = account.optString("displayName"),
                communityMember = account.optBoolean("communityMember", false),
            )
            BiodiarySessionStore.save(context, session.baseUrl, session.token, session.accountId, session.displayName, session.communityMember)
            onSessionChanged(session)
            serverMessage.value = "アカウントを作成しました"
        }
        .onFailure { error -> serverMessage.value = error.message ?: "作成できませんでした" }
    // The flag is cleared once the result has been handled, so the UI can accept another request.
    serverBusy.value = false
}
