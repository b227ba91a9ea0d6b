/*
 * Fetches a member profile and pairs its fields with a local avatar path. The avatar copy stored
 * through CommunityMemberStore is reused when its version matches and its file still exists;
 * otherwise the avatar is downloaded again.
 */
package jp.ixveno.app

import android.content.Context
import java.io.File

internal suspend fun memberProfile(
    accountId: String,
    session: BiodiarySession,
    context: Context
): CommunityMember {
    // The id must be BD- plus 8 to 12 uppercase hex characters.
    require(Regex("BD-[A-F0-9]{8,12}").matches(accountId))
    val item = BiodiaryApi.request(session.baseUrl, "/api/v1/community/members/$accountId", token = session.token).getJSONObject("member")
    val cached = CommunityMemberStore.load(context).find { it.accountId == accountId }
    // optLong gives 0 when the field is missing, and that 0 is then the version compared.
    val avatarVersion = item.optLong("avatarUpdatedAt")
    val avatarUrl = item.optString("avatarUrl")
    // バージョンが同じでファイルが残っていればキャッシュを使い、なければ再取得する（失敗時はキャッシュのパス）
    val avatarPath = if (avatarUrl.isBlank()) {
        ""
    } else if (cached != null && cached.avatarUpdatedAt == avatarVersion && File(cached.avatarPath).isFile) {
        cached.avatarPath
    } else {
        // With no cached member, a null download result gives an empty path.
        BiodiaryApi.downloadAvatar(context, session, avatarUrl, accountId, avatarVersion) ?: cached?.avatarPath.orEmpty()
    }
    return CommunityMember(
        accountId = accountId,
        loginName = item.optString("loginName"),
        displayName = item.optString("displayName"),
        message = item.optString("message"),
        avatarPath = avatarPath,
        avatarUpdatedAt = avatarVersion,
        avatarUrl = avatarUrl,
        registeredAt = item.optLong("registeredAt")
    )
}
