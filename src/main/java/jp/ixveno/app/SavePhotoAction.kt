/*
 * Stores a new photo observation, then lists and selects it and clears the pending photo, or shows
 * an error message.
 */
package jp.ixveno.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// 写真を保存し、成功時は一覧へ追加、失敗時はメッセージを表示する。
internal suspend fun savePhotoAction(
    context: Context,
    photos: List<Uri>,
    draft: Observation,
    observations: SnapshotStateList<Observation>,
    selectedId: MutableState<String?>,
    pendingPhoto: MutableState<Uri?>,
    sharingMessage: MutableState<String>
) {
    // Any exception from the store becomes a failure here, leaving the list, selection and pending
    // photo unchanged.
    runCatching {
        ObservationStore.add(context, photos, draft)
    }.onSuccess { saved ->
        observations.add(saved)
        selectedId.value = saved.id
    }.onSuccess { pendingPhoto.value = null }
        .onFailure { sharingMessage.value = "写真を保存できませんでした：${it.message}" }
}
