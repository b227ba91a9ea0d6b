/*
 * Toggles an observation's shared flag on the server. On success it writes an updated copy to
 * ObservationStore and replaces the record in the in-memory observations list. The Compose state
 * holders passed in are written at the end. sharingMessage receives a success or failure text,
 * selectedId is set only on success, and sharingTarget is cleared after either outcome.
 */
package jp.ixveno.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// 記録の共有設定を切り替え、成功時はローカルの記録と表示状態を更新する。
class ShareObservationAction(
    private val target: Observation,                       // 共有対象記録
    private val turningOn: Boolean,                        // true=共有ON, false=共有OFF
    private val activeSession: BiodiarySession,
    private val communityMembers: SnapshotStateList<CommunityMember>,
    private val userTagGroups: SnapshotStateList<UserTagGroup>,
    private val context: Context,
    private val observations: SnapshotStateList<Observation>,
    private val sharingMessage: MutableState<String>,
    private val selectedId: MutableState<String?>,
    private val sharingTarget: MutableState<Observation?>,
) {
    suspend fun run() {
        val ownerAccountId = activeSession.accountId
        // 自分の所有者名をメンバー一覧から求め、空なら記録の所有者名を使う。
        val ownerDisplayName = communityMembers
            .firstOrNull { it.accountId == activeSession.accountId }
            ?.let { member ->
                member.displayName.ifBlank { member.loginName }
            }
            .orEmpty()
            .ifBlank { target.ownerLoginName }
        // The copy is built up front but used only on success. The server call still receives the
        // original target.
        val updated = target.copy(
            isShared = turningOn,              // 共有フラグ
            ownerAccountId = ownerAccountId,   // 所有者ID
            ownerLoginName = ownerDisplayName, // 所有者の表示名
        )
        // runCatching captures any exception from the API call, so run reports it through
        // sharingMessage instead of throwing.
        val failure = runCatching {
            BiodiaryApi.setObservationShared(
                activeSession,
                target,
                turningOn,
                userTagGroups.toList(),
            )
        }.exceptionOrNull()
        // The local store and list change only when the server call succeeded. If the record is
        // not in the list, indexOfFirst returns -1 and only the store is updated.
        if (failure == null) {
            // ローカルストアへも反映
            ObservationStore.update(context, updated)
            // ローカル一覧の対象レコードも更新する。
            observations.indexOfFirst { observation -> observation.id == target.id }
                .takeIf { index -> index >= 0 }
                ?.let { index -> observations[index] = updated }
            sharingMessage.value = if (turningOn) "コミュニティに共有しました" else "共有を停止しました"
            // 選択IDを更新した記録のIDにする。
            selectedId.value = updated.id
        } else {
            // A generic text is used when the exception carries no message.
            sharingMessage.value = failure.message ?: "共有設定を変更できませんでした"
        }
        // This runs on both paths and closes the sharing target.
        sharingTarget.value = null
    }
}
