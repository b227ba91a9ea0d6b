/*
 * Fetches the community members, merges each with the copy saved by CommunityMemberStore, and
 * saves the merged list back. An avatar is downloaded only when its URL is set and the saved copy
 * is outdated or its file is gone. A missing members array saves and returns an empty list.
 */
package jp.ixveno.app

import android.content.Context
import java.io.File
import org.json.JSONArray

internal suspend fun communityMembers(
    session: BiodiarySession,
    context: Context
): List<CommunityMember> {
    val payload = BiodiaryApi.request(
        session.baseUrl,
        "/api/v1/community/members",
        token = session.token
    )
    val array = payload.optJSONArray("members") ?: JSONArray()
    val cachedByIdentity = CommunityMemberStore.load(context).associateBy { it.accountId }
    // Entries that are not objects, or whose accountId is not 1 to 80 letters, digits, underscores
    // or hyphens, are dropped.
    val members = (0 until array.length()).mapNotNull { index ->
        array.optJSONObject(index)?.let { member ->
            val identity = member.optString("accountId").takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,80}")) }
                ?: return@mapNotNull null
            val updatedAt = member.optLong("avatarUpdatedAt")
            val cached = cachedByIdentity[identity]
            val remoteUrl = member.optString("avatarUrl")
            // 保存済みのアバターが最新で手元に残っていれば、ダウンロードせずに再利用する
            val reusable = remoteUrl.isNotBlank() &&
                cached != null && cached.avatarUpdatedAt == updatedAt &&
                cached.avatarPath.isNotBlank() &&
                File(cached.avatarPath).isFile
            // downloaded is null both when the saved avatar is reused and when the download
            // returns null, so the fields below use reusable to tell these cases apart.
            val downloaded = remoteUrl.takeIf(String::isNotBlank)?.let {
                if (reusable) null else BiodiaryApi.downloadAvatar(context, session, it, identity, updatedAt)
            }
            CommunityMember(
                accountId = identity,
                loginName = member.optString("loginName"),
                displayName = member.optString("displayName"),
                avatarPath = when {
                    remoteUrl.isBlank() -> ""
                    reusable || downloaded != null -> downloaded ?: cached?.avatarPath.orEmpty()
                    else -> cached?.avatarPath.orEmpty()
                },
                message = member.optString("message"),
                avatarUpdatedAt = when {
                    // If a download returns null, the saved timestamp is kept, or 0 with no saved
                    // entry, so a later call with a different server timestamp downloads again.
                    remoteUrl.isBlank() -> updatedAt
                    reusable || downloaded != null -> updatedAt
                    else -> cached?.avatarUpdatedAt ?: 0L
                },
                avatarUrl = remoteUrl,
                registeredAt = member.optLong("registeredAt")
            )
        }
    }
    CommunityMemberStore.save(context, members)
    return members
}
