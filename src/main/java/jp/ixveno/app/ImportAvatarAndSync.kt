/*
 * Imports a cropped avatar and records its path in the local profile and in the matching community
 * member. With a session, it then uploads the avatar, and for community members it reloads the
 * member list on the IO dispatcher. An import failure sets a message and stops; a sync failure
 * keeps the local change and reports the error.
 */
package jp.ixveno.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importAvatarAndSync(
    context: Context,
    croppedUri: Uri,
    session: BiodiarySession?,
    communityMembers: SnapshotStateList<CommunityMember>,
    sharingMessage: MutableState<String>,
    serverSession: MutableState<BiodiarySession?>,
    userProfile: MutableState<UserProfile>,
) {
    val imported = UserProfileStore.importAvatar(context, croppedUri)
    if (imported == null) {
        sharingMessage.value = "アイコンを保存できませんでした。もう一度お試しください。"
        return
    }

    // Skip when the signed-in account changed while the avatar was being imported.
    if (serverSession.value?.accountId != session?.accountId) return
    userProfile.value = userProfile.value.copy(avatarPath = imported)
    UserProfileStore.save(context, userProfile.value)
    // Only the first member with the matching account is updated; with no match the index is -1
    // and nothing changes.
    communityMembers.indexOfFirst { member -> member.accountId == session?.accountId }.takeIf { it >= 0 }?.let { index ->
        communityMembers[index] = communityMembers[index].copy(avatarPath = imported)
    }

    if (session == null) return
    runCatching {
        BiodiaryApi.uploadAvatar(session, imported)
        if (session.communityMember) withContext(Dispatchers.IO) { communityMembers(session, context) } else emptyList()
    }.onSuccess { refreshed ->
        if (session.communityMember && serverSession.value?.accountId == session.accountId) {
            // This replacement runs only while the signed-in account is unchanged, so a list
            // fetched for an earlier session does not overwrite the current one.
            communityMembers.clear()
            communityMembers.addAll(refreshed)
        }
    }.onFailure { e ->
        sharingMessage.value = "アイコンは端末に保存しましたが、同期に失敗しました：${e.message}"
    }
}
