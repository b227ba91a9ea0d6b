/*
 * Deletes an observation from the server when it has an owner account, then from local storage,
 * and only after both succeed updates the Compose state; any thrown error becomes the sharing
 * message.
 */
package jp.ixveno.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun deleteSharedObservation(
    context: Context,
    target: Observation,
    serverSession: MutableState<BiodiarySession?>,
    observations: SnapshotStateList<Observation>,
    selectedId: MutableState<String?>,
    deleteTarget: MutableState<Observation?>,
    sharingMessage: MutableState<String>,
) {
    runCatching {
        if (target.ownerAccountId.isNotBlank()) {
            // A missing session throws here, so nothing is deleted locally or removed from the
            // list.
            val session = serverSession.value ?: error("共有中の記録を削除するには、コミュニティへ再ログインしてください。")
            BiodiaryApi.deleteObservation(session, target.id)
        }
        ObservationStore.delete(context, target.id)
    }.onSuccess {
        observations.removeAll { it.id == target.id }
        if (selectedId.value == target.id) selectedId.value = null
        deleteTarget.value = null
    }.onFailure { sharingMessage.value = it.message ?: "削除できませんでした" }
}
