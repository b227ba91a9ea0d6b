/*
 * Sends the trimmed edit draft for one comment, then replaces the listed comment whose id matches
 * the server's reply and clears the edit target and draft.
 */
package jp.ixveno.app

internal suspend fun editObservationComment(
    session: BiodiarySession,
    observation: Observation,
    comment: PostComment,
    setBusy: (Boolean) -> Unit,
    setError: (String) -> Unit,
    getEditDraft: () -> String,
    getComments: () -> List<PostComment>,
    setComments: (List<PostComment>) -> Unit,
    setEditTarget: (PostComment?) -> Unit,
    setEditDraft: (String) -> Unit,
) {
    setBusy(true)
    setError("")
    runCatching {
        BiodiaryApi.editComment(session, observation.id, comment.id, getEditDraft().trim())
    }.onSuccess { response ->
        val edited = readComment(response.getJSONObject("comment"))
        // List order is kept, and a returned id that is not in the list changes nothing.
        setComments(getComments().map { if (it.id == edited.id) edited else it })
        setEditTarget(null)
        setEditDraft("")
    }.onFailure { setError(it.message ?: "編集内容を保存できませんでした") }
    setBusy(false)
}
