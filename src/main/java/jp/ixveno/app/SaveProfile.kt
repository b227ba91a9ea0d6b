/*
 * Sends the edited name and message to the server, then keeps the local profile, stored session
 * and caller's session in step with the name returned.
 */
package jp.ixveno.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun saveProfile(
    session: BiodiarySession,
    profile: UserProfile,
    onSave: (UserProfile) -> Unit,
    context: Context,
    onSessionChanged: (BiodiarySession) -> Unit,
    message: MutableState<String>,
) {
    runCatching { BiodiaryApi.updateAccount(session, profile.name, profile.message) }
        .onSuccess { response ->
            val displayName = response.optJSONObject("account")?.optString("displayName") ?: profile.name
            val updated = session.copy(displayName = displayName)
            onSave(profile.copy(name = updated.displayName))
            BiodiarySessionStore.save(context, updated.baseUrl, updated.token, updated.accountId, updated.displayName, updated.communityMember)
            onSessionChanged(updated)
            message.value = "プロフィールをサーバーにも保存しました"
        }
        .onFailure { error -> message.value = "表示名を保存できませんでした：${error.message}" }
}
