/*
 * Deletes a comment through the API. The server's returned version of the comment replaces the
 * local entry by id, so the entry stays in the list rather than being removed. The pending delete
 * target is cleared whether the call succeeds or fails.
 */
package jp.ixveno.app

import androidx.compose.runtime.MutableState

internal suspend fun deleteObservationComment(
    commentsBusy: MutableState<Boolean>,
    session: BiodiarySession,
    observation: Observation,
    comment: PostComment,
    comments: MutableState<List<PostComment>>,
    commentDeleteTarget: MutableState<PostComment?>,
    commentError: MutableState<String>,
) {
    commentsBusy.value = true
    runCatching {
        BiodiaryApi.deleteComment(session, observation.id, comment.id)
    }.onSuccess { response ->
        // The server returns the updated comment, which replaces the local entry with the same id
        val updated = readComment(response.getJSONObject("comment"))
        // If no local entry has the returned id, the list keeps the same contents.
        comments.value = comments.value.map { if (it.id == updated.id) updated else it }
        commentDeleteTarget.value = null
    }.onFailure { error ->
        commentError.value = error.message ?: "削除できませんでした"
        commentDeleteTarget.value = null
    }
    commentsBusy.value = false
}
