/*
 * Posts the trimmed draft as a new comment on the observation, with the reply target's id when one
 * is set, then appends the returned comment and clears the draft and reply target.
 */
package jp.ixveno.app

internal suspend fun postObservationComment(
    session: BiodiarySession,
    observation: Observation,
    setBusy: (Boolean) -> Unit,
    setError: (String) -> Unit,
    getDraft: () -> String,
    setDraft: (String) -> Unit,
    getComments: () -> List<PostComment>,
    setComments: (List<PostComment>) -> Unit,
    getReply: () -> PostComment?,
    setReply: (PostComment?) -> Unit,
) {
    setBusy(true)
    setError("")
    runCatching {
        BiodiaryApi.postComment(
            session,
            observation.id,
            getDraft().trim(),
            getReply()?.id,
        )
    }.onSuccess { response ->
        setComments(getComments() + readComment(response.getJSONObject("comment")))
        setDraft("")
        setReply(null)
    }.onFailure { setError(it.message ?: "コメントを送信できませんでした") }
    // Reached after success or failure, since runCatching catches the thrown exception.
    setBusy(false)
}
