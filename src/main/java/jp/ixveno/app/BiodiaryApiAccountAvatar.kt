/*
 * Resolves the session account's avatar path from its avatarUrl, passing avatarUpdatedAt to the
 * download; a blank URL returns null without downloading.
 */
package jp.ixveno.app

import android.content.Context

internal suspend fun accountAvatar(
    account: org.json.JSONObject,
    context: Context,
    session: BiodiarySession
): String? {
    val remoteUrl = account.optString("avatarUrl")
    return remoteUrl.takeIf(String::isNotBlank)?.let {
        BiodiaryApi.downloadAvatar(
            context,
            session,
            it,
            session.accountId,
            account.optLong("avatarUpdatedAt")
        )
    }
}
