/*
 * Saves an edited observation: photos are prepared, the record is pushed to the server when shared
 * or owned by the current account, then written locally, and only then is the Compose state
 * updated; failures become a prefixed sharing message.
 */
package jp.ixveno.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun saveEditedObservation(
    context: Context,
    photos: List<Uri>,
    edited: Observation,
    userTagGroups: SnapshotStateList<UserTagGroup>,
    serverSession: MutableState<BiodiarySession?>,
    observations: SnapshotStateList<Observation>,
    selectedId: MutableState<String?>,
    editingObservation: MutableState<Observation?>,
    sharingMessage: MutableState<String>
) {
    runCatching {
        val prepared = ObservationStore.preparePhotos(context, photos, edited)
        // Shared records and records owned by the logged-in account are synced to the server
        if (prepared.isShared || prepared.ownerAccountId == serverSession.value?.accountId) {
            val session = serverSession.value ?: error("共有中の記録を編集するには、コミュニティへ再ログインしてください。")
            BiodiaryApi.setObservationShared(session, prepared, prepared.isShared, userTagGroups.toList())
        }
        ObservationStore.update(context, prepared)
        // The prepared copy is returned so the list gets whatever preparePhotos changed.
        prepared
    }.onSuccess { saved ->
        observations.indexOfFirst { it.id == edited.id }
            .takeIf { it >= 0 }
            ?.let { observations[it] = saved }
        // With no matching id the list stays unchanged, yet the record is still selected and
        // editing ends.
        selectedId.value = edited.id
        editingObservation.value = null
    }.onFailure {
        sharingMessage.value = "変更を保存できませんでした：${it.message ?: "原因不明のエラー"}"
    }
}
