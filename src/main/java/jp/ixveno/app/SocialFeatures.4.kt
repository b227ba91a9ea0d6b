package jp.ixveno.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

private val SocialGold: Color = Color(0xFFD9D917)

@Composable
fun SocialPostHeader(
    observation: Observation,
    member: CommunityMember,
    likeState: List<SocialReactionSummary>,
    session: BiodiarySession?,
    onProfileClick: (String) -> Unit,
    onLikeToggle: () -> Unit,
    onDeleteObservation: () -> Unit,
    onCollectAllPhotos: () -> Unit,
    /** false のときは「写真をすべて集める」を出さない。 */
    enableCollectForMember: Boolean,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ProfileAvatar(member = member, onClick = { onProfileClick(member.accountId) }, size = 48.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A blank display name falls back to the login name.
            Text(member.displayName.ifBlank { member.loginName }, color = GoldText, style = MaterialTheme.typography.titleSmall)
            Text("@${member.loginName}", style = MaterialTheme.typography.bodySmall)
            Text(socialDate(observation.createdAt), style = MaterialTheme.typography.labelSmall)
        }
        Button(onClick = onLikeToggle) {
            // The count totals every reaction summary, not just a single kind.
            Text("♥ いいね ${likeState.sumOf { it.count }}")
        }
    }
    // Owner actions need a signed-in session whose account owns the post. Without a session,
    // nothing is shown.
    val isMine = session != null && session.accountId == observation.ownerAccountId
    if (isMine) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            if (enableCollectForMember) {
                TextButton(onClick = onCollectAllPhotos) { Text("写真をすべて集める") }
            }
            TextButton(onClick = onDeleteObservation) { Text("投稿を削除") }
        }
    }
    if (likeState.any { it.reactedByMe }) {
        Text("あなたはいいね済みです。", modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.End)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SocialTagEditor(
    observation: Observation,
    member: CommunityMember,
    availableTags: List<SocialCatalogTag>,
    onChange: (List<String>) -> Unit,
    onDelete: () -> Unit,
) {
    Text("投稿タグ", color = GoldText, style = MaterialTheme.typography.titleMedium)
    Text("自分で追加したタグ", style = MaterialTheme.typography.labelSmall)
    SocialTagLine("攻撃的な投稿", observation.tags.filter { it.name == "攻撃的な投稿" }, observation, member, onDelete)
    SocialTagLine("ユーザの投稿", observation.tags.filter { it.name != SOCIAL_AGGRESSIVE_TAG_NAME }, observation, member, onDelete)
    Text("HAS66に関してのタグ", style = MaterialTheme.typography.labelSmall)
    SocialTagLine("HAS66管理者", observation.managerTags, observation, member, onDelete)
    Text("昆虫と植物", modifier = Modifier.fillMaxWidth().padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
    SocialTagLine("昆虫", observation.commonNameTags.filter { it.category == "昆虫" }, observation, member, onDelete)
    SocialTagLine("植物", observation.commonNameTags.filter { it.category == "植物" }, observation, member, onDelete)
    Text("その他のタグ", style = MaterialTheme.typography.titleSmall)
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val displayed = availableTags
        // The list passed to onChange is the post's current tag names plus the tapped one, with no
        // duplicate check. Tapping a tag already on the post sends its name twice.
        displayed.forEach { tag ->
            AssistChip(
                onClick = { onChange(observation.tags.map { it.name } + tag.name) },
                label = { Text("${tag.category}: ${tag.name}") },
                modifier = Modifier.padding(horizontal = 2.dp),
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SocialTagLine(
    label: String,
    tags: List<ObservationTag>,
    observation: Observation,
    member: CommunityMember,
    onDelete: () -> Unit,
) {
    Text(label, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.labelSmall)
    if (tags.isEmpty()) {
        Text("タグなし", style = MaterialTheme.typography.bodySmall)
    } else {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            tags.forEach { tag ->
                val isProtectedName = tag.name == SOCIAL_AGGRESSIVE_TAG_NAME
                val isProtectedManager = observation.managerTags.any { t -> t.name == tag.name && t.accountId.isNotBlank() }
                // A tag counts as manager-protected when any manager tag with the same name has a
                // non-blank accountId, so a user tag sharing that name is protected too.
                val canDelete = when {
                    isProtectedName -> member.isTopManager
                    !isProtectedManager && tag.accountId == member.accountId -> true
                    member.isAdmin && !isProtectedManager -> true
                    member.isTopManager && isProtectedManager && tag.accountId != member.accountId -> true
                    else -> false
                }
                // Chips that cannot be deleted get a no-op click and no close icon, so they look
                // and act read-only.
                InputChip(
                    selected = false,
                    onClick = if (canDelete) onDelete else { {} },
                    label = { Text(tag.name) },
                    trailingIcon = if (canDelete) {
                        { Icon(Icons.Default.Close, "タグを削除") }
                    } else null,
                )
            }
        }
    }
}

@Composable
fun ObservationComments(
    observation: Observation,
    session: BiodiarySession?,
    members: List<CommunityMember>,
    onProfileClick: (String) -> Unit,
) {
    Text("コメント", modifier = Modifier.padding(top = 20.dp), color = SocialGold, style = MaterialTheme.typography.titleMedium)
    // This returns before any state is remembered. When the condition later flips to true,
    // everything below starts fresh.
    if (!observation.isShared || observation.ownerAccountId.isBlank() || session == null || !session.communityMember) {
        Text("コミュニティに共有した投稿には、自分やメンバーがコメントできます。", style = MaterialTheme.typography.bodySmall)
        return
    }
    val scope = rememberCoroutineScope()
    // Keyed by post id and session token, so switching post or signing in again resets the list,
    // drafts and paging cursor.
    val comments = remember(observation.id, session.token) { mutableStateOf<List<PostComment>>(emptyList()) }
    val draft = remember(observation.id, session.token) { mutableStateOf("") }
    val reply = remember(observation.id, session.token) { mutableStateOf<PostComment?>(null) }
    val nextBefore = remember(observation.id, session.token) { mutableStateOf<String?>(null) }
    val busy = remember(observation.id, session.token) { mutableStateOf(false) }
    val state = remember(observation.id, session.token) { mutableStateOf("") }
    // Unlike the other states, this is not keyed by post or token, so a pending delete target
    // survives a switch of post or session.
    val deleteTarget = remember { mutableStateOf<PostComment?>(null) }
    val editTarget = remember(observation.id, session.token) { mutableStateOf<PostComment?>(null) }
    val editDraft = remember(observation.id, session.token) { mutableStateOf("") }
    // busy disables every action during the first load. It is cleared after runCatching whether
    // loading succeeded or failed.
    LaunchedEffect(observation.id, session.token) {
        busy.value = true
        runCatching {
            loadComments(session, observation, comments, nextBefore)
        }.onFailure { state.value = it.message ?: "コメントを取得できませんでした" }
        busy.value = false
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        TextButton(onClick = { refreshComments(scope, busy, state, session, observation, comments, nextBefore) }, enabled = !busy.value) {
            Text("更新")
        }
    }
    if (state.value.isNotBlank()) Text(state.value, color = Color(0xFFFFAAAA), style = MaterialTheme.typography.bodySmall)

    // A non-null cursor means older comments remain. It is passed to refreshComments to fetch the
    // page before it.
    nextBefore.value?.let { next ->
        OutlinedButton(onClick = { refreshComments(scope, busy, state, session, observation, comments, nextBefore, next) }, enabled = !busy.value) {
            Text("さらに読み込む")
        }
    }
    if (comments.value.isEmpty()) Text(if (busy.value) "読み込み中…" else "まだコメントはありません。", style = MaterialTheme.typography.bodySmall)
    // Each entry pairs a comment with its nesting level. Indent is capped at level 2: level 0
    // gives 0dp, level 1 gives 10dp, and level 3 or deeper gives 20dp.
    commentThreads(comments.value).forEach { entry ->
        val comment = entry.first
        val level = entry.second
        // The member list entry is preferred over the author embedded in the comment. The embedded
        // author is the fallback when the member is not listed.
        val author = members.firstOrNull { it.accountId == comment.author.accountId } ?: comment.author
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = ((level.coerceAtMost(2) * 10).dp), top = 12.dp)
                .background(Color.White.copy(alpha = .04f), RoundedCornerShape(8.dp))
                .padding(8.dp),
                verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ProfileAvatar(author, { onProfileClick(author.accountId) })
                Column {
                    Text(author.displayName.ifBlank { author.loginName }, color = SocialGold, style = MaterialTheme.typography.labelMedium)
                    // The edited marker is shown only for comments that are edited and not
                    // deleted.
                    Text(socialDate(comment.createdAt) + if (comment.editedAt > 0 && !comment.deleted) "（編集済み）" else "", style = MaterialTheme.typography.labelSmall)
                }
            }
            // The parent is looked up only among the loaded comments. A parent on an unloaded
            // older page shows as "以前のコメント".
            comment.parentId?.let { parentId ->
                val parent = comments.value.firstOrNull { it.id == parentId }
                Text(text = "返信先：${parent?.author?.displayName?.ifBlank { parent.author.loginName } ?: "以前のコメント"}", modifier = Modifier.padding(top = 5.dp), style = MaterialTheme.typography.labelSmall)
            }
            Text(if (comment.deleted) "このコメントは削除されました" else comment.body, modifier = Modifier.padding(top = 6.dp))
            // Deleted comments stay in the thread as placeholders so replies keep their place, but
            // they offer no actions.
            if (!comment.deleted) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { startReply(comment, reply) }, enabled = !busy.value) { Text("返信") }
                    // Ownership is checked against the comment's embedded author, not the resolved
                    // member.
                    if (comment.author.accountId == session.accountId) {
                        TextButton(onClick = { startEdit(comment, editTarget, editDraft, state) }, enabled = !busy.value) { Text("編集") }
                        TextButton(onClick = { confirmDelete(comment, deleteTarget) }, enabled = !busy.value) { Text("削除") }
                    }
                }
            }
        }
    }
    reply.value?.let { target ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                (target.author.displayName.ifBlank { target.author.loginName } + "への返信"),
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { reply.value = null }, enabled = !busy.value) { Text("取消") }
        }
    }
    OutlinedTextField(
        value = draft.value,
        onValueChange = { if (it.length <= 1000) draft.value = it },
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        enabled = !busy.value,
        label = { Text(if (reply.value == null) "コメントを書く" else "返信を書く") },
        supportingText = { Text("${draft.value.length}/1000") },
        maxLines = 6,
        minLines = 2,
    )
    Button(
        onClick = {
            submitComment(scope, busy, state, session, observation, draft, reply, comments)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && draft.value.isNotBlank(),
    ) {
        Text(if (busy.value) "処理中…" else "送信")
    }

    // This captures a non-null snapshot so the dialog lambdas do not read the state again.
    val currentEdit = editTarget.value
    if (currentEdit != null) {
        // An empty dismiss handler means a tap outside never discards an edit; only Save or Cancel
        // closes the dialog.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { saveEdit(scope, busy, state, session, observation, currentEdit, editDraft, comments, editTarget) }, enabled = !busy.value && editDraft.value.isNotBlank()) { Text("保存") } },
            dismissButton = { TextButton(onClick = { editTarget.value = null; editDraft.value = ""; state.value = "" }, enabled = !busy.value) { Text("キャンセル") } },
            title = { Text("コメントを編集") },
            text = {
                Column {
                    OutlinedTextField(
                        value = editDraft.value,
                        onValueChange = { if (it.length <= 1000) editDraft.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                        supportingText = { Text("${editDraft.value.length}/1000") },
                        maxLines = 7,
                        minLines = 3,
                    )
                    // Errors from saving are shown inside the dialog, because the dialog covers
                    // the message area below the list.
                    if (state.value.isNotBlank()) Text(state.value, color = Color(0xFFFFAAAA))
                }
            },
        )
    }
    val toDelete = deleteTarget.value
    if (toDelete != null) {
        // An outside tap closes the dialog only while no request is running.
        AlertDialog(
            onDismissRequest = { if (!busy.value) deleteTarget.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        performDelete(scope, busy, state, session, observation, toDelete, comments, deleteTarget)
                    },
                    enabled = !busy.value,
                ) { Text("削除") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }, enabled = !busy.value) { Text("キャンセル") } },
            title = { Text("コメントを削除") },
            text = { Text("このコメントを削除しますか？") },
        )
    }
}
