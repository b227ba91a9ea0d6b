package jp.ixveno.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun commentsOf(state: MutableState<List<PostComment>>) = state.value

private var MutableState<List<PostComment>>.comments: List<PostComment>
    get() = commentsOf(this)
    set(value) {
        this.value = value
    }

private fun draftOf(state: MutableState<String>) = state.value

private var MutableState<String>.draft: String
    get() = draftOf(this)
    set(value) {
        this.value = value
    }

private fun replyOf(state: MutableState<PostComment?>) = state.value

private var MutableState<PostComment?>.reply: PostComment?
    get() = replyOf(this)
    set(value) {
        this.value = value
    }

private fun nextBeforeOf(state: MutableState<String?>) = state.value

private var MutableState<String?>.nextBefore: String?
    get() = nextBeforeOf(this)
    set(value) {
        this.value = value
    }

/** コメントを読み込む。before を指定すると取得した古いコメントを先頭に追加する。 */
private suspend fun loadComments(
    session: BiodiarySession,
    observation: Observation,
    comments: MutableState<List<PostComment>>,
    nextBefore: MutableState<String?>,
    before: String? = null
) {
    val page = BiodiaryApi.comments(session, observation.id, before)
    val array = page.optJSONArray("comments")
    // A page without a "comments" array counts as empty. On a first load (no before), this clears
    // the list.
    val loadedComments = if (array == null) {
        emptyList<PostComment>()
    } else {
        (0 until array.length()).map {
            readComment(array.getJSONObject(it))
        }
    }
    // Without before, the page replaces the list. With before, the older page goes in front and
    // distinctBy keeps the first copy of each id, so the loaded version wins. For example, loaded
    // [a, b] and held [b, c] give [a, b, c], with b taken from the page.
    comments.comments = if (before == null) loadedComments
    else {
        (loadedComments + comments.comments).distinctBy { it.id }
    }
    val next = page.optString("nextBefore")
    // A missing key comes back as "", and a JSON null comes back as the text "null". Both become
    // null, which marks that no older page is left.
    nextBefore.nextBefore = next.takeIf { it.isNotBlank() && it != "null" }
}

/** コメント一覧を取得する。 */
private fun refresh(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    session: BiodiarySession,
    observation: Observation,
    comments: MutableState<List<PostComment>>,
    nextBefore: MutableState<String?>,
    before: String? = null
) {
    // Skips the call while a load is marked busy.
    if (busy.value) return
    scope.launch {
        busy.value = true
        error.value = ""
        // runCatching keeps any failure inside, so the next line always clears busy. A failure
        // without a message shows the default text.
        runCatching { loadComments(session, observation, comments, nextBefore, before) }
            .onFailure { error.value = it.message ?: "コメントを取得できませんでした" }
        busy.value = false
    }
}

/**
 * Same as refresh, with before moved to the front of the arguments.
 */
private fun refreshFromBefore(
    before: String?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    session: BiodiarySession,
    observation: Observation,
    comments: MutableState<List<PostComment>>,
    nextBefore: MutableState<String?>
) = refresh(scope, busy, error, session, observation, comments, nextBefore, before)

private fun targetOf(state: MutableState<PostComment?>) = state.value

private var MutableState<PostComment?>.target: PostComment?
    get() = targetOf(this)
    set(value) {
        this.value = value
    }

private fun openProfile(
    onProfileClick: (String) -> Unit,
    author: CommunityMember
) = onProfileClick(author.accountId)

private fun startReply(
    comment: PostComment,
    reply: MutableState<PostComment?>
) {
    reply.reply = comment
}

private fun startEdit(
    comment: PostComment,
    editTarget: MutableState<PostComment?>,
    editDraft: MutableState<String>,
    error: MutableState<String>
) {
    // Fills the draft with the current body and clears any earlier error before editing starts.
    editTarget.target = comment
    editDraft.draft = comment.body
    error.value = ""
}

private fun confirmDelete(
    comment: PostComment,
    deleteTarget: MutableState<PostComment?>
) {
    deleteTarget.target = comment
}

private fun submitReply(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    session: BiodiarySession,
    observation: Observation,
    draft: MutableState<String>,
    reply: MutableState<PostComment?>,
    comments: MutableState<List<PostComment>>
) {
    if (busy.value) return
    scope.launch {
        sendReply(busy, error, session, observation, draft, reply, comments)
    }
}

private fun saveEdit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    session: BiodiarySession,
    observation: Observation,
    target: PostComment,
    editDraft: MutableState<String>,
    comments: MutableState<List<PostComment>>,
    editTarget: MutableState<PostComment?>
) {
    scope.launch {
        applyEdit(busy, error, session, observation, target, editDraft, comments, editTarget)
    }
}

private fun performDelete(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    session: BiodiarySession,
    observation: Observation,
    target: PostComment,
    comments: MutableState<List<PostComment>>,
    deleteTarget: MutableState<PostComment?>,
    error: MutableState<String>
) {
    scope.launch {
        removeComment(busy, session, observation, target, comments, deleteTarget, error)
    }
}
