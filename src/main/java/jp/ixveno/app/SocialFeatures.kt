/*
 * Compose screens and helpers for the community side of observations: avatars, like buttons, post
 * headers, tag chips, threaded comments, and a member profile dialog with paged posts. Server
 * replies arrive as JSONObject from BiodiaryApi and are read with opt* defaults, so missing fields
 * become 0, false or empty rather than errors. Screen state lives in remember'd MutableState
 * holders, mostly keyed by observation id (or account id) and session token, so switching post or
 * session starts from fresh state. Network work runs in coroutines from rememberCoroutineScope,
 * with a busy flag that disables controls and a message state that shows failures. The flat
 * comment list is turned into reply threads only when it is drawn.
 */
package jp.ixveno.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Gold accent shared by names, headings, tag section titles and the like button's content.
 */
internal val SocialGold = Color(0xFFD9D917)

/**
 * Formats epoch milliseconds with the pattern yyyy/M/d HH:mm (month and day unpadded) in the
 * device's default time zone; zero or negative input, such as a missing optLong field, shows "未取得"
 * instead.
 */
internal fun socialDate(value: Long) = if (value > 0L) {
    SimpleDateFormat("yyyy/M/d HH:mm", Locale.JAPAN).format(Date(value))
} else {
    "未取得"
}

/**
 * Circular avatar that is always clickable; it shows the member's local image file when one
 * exists, otherwise a one-letter initial on a green disc.
 */
@Composable
fun ProfileAvatar(
    member: CommunityMember?,
    onClick: () -> Unit,
    size: Dp = 32.dp,
    modifier: Modifier = Modifier,
) {
    // The whole circle is the tap target, with role Button and a click label so screen readers
    // announce it as opening the profile.
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFF3B663B))
            .clickable(
                role = Role.Button,
                onClickLabel = "プロフィールを開く",
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        val path = member?.avatarPath
        // The image is used only when avatarPath is set and names a regular file; a null member, a
        // null path or a stale path falls back to the initial. A non-null path implies a non-null
        // member, which lets contentDescription read member directly.
        if (path != null && File(path).isFile) {
            AsyncImage(
                model = File(path),
                contentDescription = "${member.displayName.ifBlank { member.loginName }}のプロフィール",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Initial of the display name (or login name), "?" when unknown
            Text(
                member?.displayName?.ifBlank { member.loginName }?.firstOrNull()?.uppercase() ?: "?",
                color = Color.White,
            )
        }
    }
}

/**
 * Builds a PostComment from one server item; getString makes a missing "id" throw JSONException,
 * while every other field uses opt* defaults. parentId becomes null when blank or when a JSON null
 * arrives as the text "null". A missing author object yields a member with empty fields, which
 * ProfileAvatar shows as "?".
 */
@Throws(JSONException::class)
internal fun readComment(item: JSONObject) = PostComment(
    id = item.getString("id"),
    parentId = item.optString("parentId").takeUnless { it.isBlank() || it == "null" },
    body = item.optString("body"),
    createdAt = item.optLong("createdAt"),
    deleted = item.optBoolean("deleted"),
    editedAt = item.optLong("editedAt"),
    author = (item.optJSONObject("author") ?: JSONObject()).let {
        // Only accountId and the two names are read from the embedded author, and status is left
        // empty.
        CommunityMember(
            accountId = it.optString("accountId"),
            loginName = it.optString("loginName"),
            displayName = it.optString("displayName"),
            status = "",
        )
    },
)

// Flattens comments depth-first under their parents; comments whose parent is missing become roots.
private fun commentThreads(comments: List<PostComment>): List<Pair<PostComment, Int>> {
    // A comment counts as a root when its parentId is null or names a comment that is not in this
    // list, for example one on an older page not yet loaded.
    val ids = comments.map(PostComment::id).toSet()
    // Sorting by createdAt, with id breaking ties, puts siblings in oldest-first order before they
    // are grouped by parent.
    val sorted = comments.sortedWith(compareBy<PostComment> { it.createdAt }.thenBy { it.id })
    val children = sorted.groupBy(PostComment::parentId)
    val stack = ArrayDeque<Pair<PostComment, Int>>()
    // Roots are pushed in reverse so the oldest root is popped first from the end of the deque.
    sorted.filter { it.parentId !in ids }.reversed().forEach { stack += it to 0 }
    val result = mutableListOf<Pair<PostComment, Int>>()
    val visited = mutableSetOf<String>()
    // Example: A(t1), B(t2, parent A), C(t3, parent A), D(t4, parent X not loaded). The roots A
    // and D are pushed as D, A. Popping A emits A at depth 0 and pushes C, B. B and C are then
    // emitted at depth 1, and finally D at depth 0.
    while (stack.isNotEmpty()) {
        val (comment, depth) = stack.removeLast()
        // The visited set emits a repeated id only once. Comments whose parent chain loops back on
        // itself without reaching a root are never pushed, so they are not emitted.
        if (!visited.add(comment.id)) continue
        result += comment to depth
        children[comment.id].orEmpty().reversed().forEach { stack += it to depth + 1 }
    }
    return result
}


// Like button for a shared observation; shown only to community members.
@Composable
fun ObservationLikes(
    observation: Observation,
    session: BiodiarySession?,
    onChanged: (JSONObject) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Nothing is drawn unless the observation is shared, has an owner, and a session exists whose
    // user is a community member.
    if (!observation.isShared || observation.ownerAccountId.isBlank() || session == null || !session.communityMember) return
    val scope = rememberCoroutineScope()
    // Every holder is keyed by observation id and session token, so another post or a new login
    // resets count, liked flag and error. The count starts from the observation's stored likeCount
    // until the server replies.
    val count = remember(observation.id, session.token) { mutableStateOf(observation.likeCount) }
    val liked = remember(observation.id, session.token) { mutableStateOf(false) }
    val available = remember(observation.id, session.token) { mutableStateOf(false) }
    // busy starts true, so the button stays disabled until the first fetch below finishes.
    val busy = remember(observation.id, session.token) { mutableStateOf(true) }
    val error = remember(observation.id, session.token) { mutableStateOf("") }
    val own = observation.ownerAccountId == session.accountId
    // Initial fetch: on success the reply sets count and liked and marks likes available; on
    // failure the message is kept and shown as a retry state.
    LaunchedEffect(observation.id, session.token) {
        busy.value = true
        runCatching { BiodiaryApi.likes(session, observation.id) }
            .onSuccess { reactions ->
                applyReaction(reactions, { count.value = it }, { liked.value = it }, onChanged)
                available.value = true
            }
            .onFailure { failure -> error.value = failure.message ?: "いいねを取得できませんでした" }
        busy.value = false
    }
    // The button is enabled when not busy and either likes loaded for someone else's post or an
    // error is shown. Example: own post, loaded, no error gives false; own post with an error
    // gives true, so a retry is possible.
    val enabled = !busy.value && ((!own && available.value) || error.value.isNotBlank())
    Button(
        onClick = {
            scope.launch {
                busy.value = true
                runCatching {
                    // With an error shown the click only re-reads the like state; otherwise it
                    // unlikes when liked and likes when not.
                    if (error.value.isNotBlank()) BiodiaryApi.likes(session, observation.id)
                    else if (liked.value) BiodiaryApi.unlike(session, observation.id) else BiodiaryApi.like(session, observation.id)
                }
                    .onSuccess { reactions ->
                        applyReaction(reactions, { count.value = it }, { liked.value = it }, onChanged)
                        available.value = true
                    }
                    .onFailure { failure -> error.value = failure.message ?: "いいねを取得できませんでした" }
                busy.value = false
            }
        },
        modifier = modifier.size(56.dp).semantics {
            contentDescription = when {
                own -> "自分の投稿には変更できません"
                error.value.isNotBlank() -> "いいねを再取得、現在${count.value}件"
                else -> if (liked.value) "いいねを取り消す、現在${count.value}件" else "いいね、現在${count.value}件"
            }
        },
        enabled = enabled,
        shape = CircleShape,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xEB181A14), contentColor = SocialGold, disabledContainerColor = Color(0xEB181A14), disabledContentColor = SocialGold),
        contentPadding = PaddingValues(0.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The glyph shows "!" on error, a filled heart when liked and an outline heart
            // otherwise; the second line shows "再取得" on error and the count otherwise.
            Text(if (error.value.isNotBlank()) "!" else if (liked.value) "♥" else "♡", fontSize = 22.sp)
            Text(if (error.value.isNotBlank()) "再取得" else count.value.toString(), fontSize = 11.sp)
        }
    }
}

/**
 * Thin getters and setters over MutableState holders for like state; the composable above writes
 * the holders directly instead.
 */
private fun countValue(count: MutableState<Int>) = count.value
private fun setCount(count: MutableState<Int>, value: Int) { count.value = value }
private fun isLiked(liked: MutableState<Boolean>) = liked.value
private fun setLiked(liked: MutableState<Boolean>, value: Boolean) { liked.value = value }

private fun isAvailable(available: MutableState<Boolean>) = available.value

fun setAvailable(available: MutableState<Boolean>, value: Boolean) { available.value = value }

private fun isBusy(busy: MutableState<Boolean>) = busy.value

fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun errorText(error: MutableState<String>) = error.value

fun setError(error: MutableState<String>, value: String) { error.value = value }
/**
 * Applies a like reply: a negative or missing likeCount becomes 0, a missing likedByMe becomes
 * false, and the whole reply is then passed to onChanged.
 */
fun applyReaction(
    reaction: JSONObject,
    setCount: (Int) -> Unit,
    setLiked: (Boolean) -> Unit,
    onChanged: (JSONObject) -> Unit,
) {
    setCount(reaction.optInt("likeCount").coerceAtLeast(0))
    setLiked(reaction.optBoolean("likedByMe"))
    onChanged(reaction)
}

/**
 * Picks the request for a like tap and launches it; the branch order decides which case wins when
 * several hold.
 */
private fun likeClick(
    own: Boolean,
    liked: Boolean,
    available: Boolean,
    error: String,
    session: BiodiarySession,
    observation: Observation,
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setAvailable: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setCount: (Int) -> Unit,
    setLiked: (Boolean) -> Unit,
    onChanged: (JSONObject) -> Unit,
) {
    // A tap while a request is running is ignored.
    if (isBusy()) return
    // While likes are unavailable or an error is shown, a click re-fetches the state instead of toggling it.
    val method = when {
        // The re-fetch case is checked before ownership, so even the owner's own post can retry a
        // failed or missing load.
        !available || error.isNotBlank() -> "GET"
        // For an owner with loaded state and no error, the tap does nothing; returning from inside
        // the when skips the launch.
        own -> return
        liked -> "DELETE"
        else -> "PUT"
    }
    scope.launch {
        observationLikeRequest(
            session = session,
            observation = observation,
            method = method,
            isBusy = isBusy,
            setBusy = setBusy,
            setAvailable = setAvailable,
            setError = setError,
            setCount = setCount,
            setLiked = setLiked,
            onChanged = onChanged,
        )
    }
}

/**
 * Spoken text for the like control, with precedence error, then own post, then liked. Example:
 * error "" with count 3, liked and not own gives "いいね 3 件。タップして取り消し".
 */
private fun likeDescription(error: String, count: Int, liked: Boolean, own: Boolean): String {
    return when {
        error.isNotBlank() -> "$error。タップして再取得"
        own -> "いいね $count 件。自分の投稿にはいいねを付けられません"
        liked -> "いいね $count 件。タップして取り消し"
        else -> "いいね $count 件。タップしていいね"
    }
}


/**
 * Header row for a shared post: author avatar and names, posting time, and a like button showing
 * the total over all reaction summaries. The owner also gets a row of delete and optional
 * collect-photos actions.
 */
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
            Text(member.displayName.ifBlank { member.loginName }, color = SocialGold, style = MaterialTheme.typography.titleSmall)
            Text("@${member.loginName}", style = MaterialTheme.typography.bodySmall)
            Text(socialDate(observation.postedAt), style = MaterialTheme.typography.labelSmall)
        }
        Button(onClick = onLikeToggle) {
            // The shown number is the sum of count over every summary in likeState, so an empty
            // list shows 0.
            Text("♥ いいね ${likeState.sumOf { it.count }}")
        }
    }
    // The owner row needs a session whose accountId equals the post owner; without a session
    // nobody sees it.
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
    // The note appears when any one summary is marked as reacted by the current user.
    if (likeState.any { it.reactedByMe }) {
        Text("あなたはいいね済みです。", modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.End)
    }
}

/**
 * Tag panel for a post: user tags are split into the aggressive tag and the rest, then manager
 * tags and common-name tags by category are shown, each through SocialTagLine. A chip row offers
 * catalog tags to add.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SocialTagEditor(
    observation: Observation,
    member: CommunityMember,
    availableTags: List<SocialCatalogTag>,
    onChange: (List<String>) -> Unit,
    onDelete: () -> Unit,
) {
    // The post's plain tag names are wrapped as ObservationTag so they share the chip line used
    // for manager and common-name tags.
    val postTags = observation.tags.map { ObservationTag(it) }
    Text("投稿タグ", color = SocialGold, style = MaterialTheme.typography.titleMedium)
    Text("自分で追加したタグ", style = MaterialTheme.typography.labelSmall)
    // The aggressive tag, matched by SOCIAL_AGGRESSIVE_TAG_NAME, gets its own line, and every
    // other user tag goes to the second line.
    SocialTagLine("攻撃的な投稿", postTags.filter { it.name == SOCIAL_AGGRESSIVE_TAG_NAME }, observation, member, onDelete)
    SocialTagLine("ユーザの投稿", postTags.filter { it.name != SOCIAL_AGGRESSIVE_TAG_NAME }, observation, member, onDelete)
    Text("HAS66に関してのタグ", style = MaterialTheme.typography.labelSmall)
    SocialTagLine("HAS66管理者", observation.managerTags, observation, member, onDelete)
    Text("昆虫と植物", modifier = Modifier.fillMaxWidth().padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
    // Only the categories "昆虫" and "植物" are shown; common-name tags with any other category are
    // not drawn here.
    SocialTagLine("昆虫", observation.commonNameTags.filter { it.category == "昆虫" }, observation, member, onDelete)
    SocialTagLine("植物", observation.commonNameTags.filter { it.category == "植物" }, observation, member, onDelete)
    Text("その他のタグ", style = MaterialTheme.typography.titleSmall)
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tapping a catalog chip sends the current tag names plus that tag's name to onChange;
        // duplicates are not filtered here.
        availableTags.forEach { tag ->
            AssistChip(
                onClick = { onChange(postTags.map { it.name } + tag.name) },
                label = { Text("${tag.category}: ${tag.name}") },
                modifier = Modifier.padding(horizontal = 2.dp),
            )
        }
    }
}

/**
 * One labelled line of tag chips, or "タグなし" when empty, where each chip's deletability depends on
 * who added the tag and on the member's roles.
 */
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
                // A tag is protected when a manager tag with the same name carries a non-blank
                // accountId.
                val isProtectedManager = observation.managerTags.any { t -> t.name == tag.name && t.accountId.isNotBlank() }
                // Rules are tried in order. The aggressive tag is deletable only by a top manager.
                // An unprotected tag is deletable by the member who added it or by an admin. A
                // protected tag is deletable by a top manager who did not add it. Example: an
                // admin facing a protected tag added by someone else is not a top manager, so the
                // result is false.
                val canDelete = when {
                    isProtectedName -> member.isTopManager
                    !isProtectedManager && tag.accountId == member.accountId -> true
                    member.isAdmin && !isProtectedManager -> true
                    member.isTopManager && isProtectedManager && tag.accountId != member.accountId -> true
                    else -> false
                }
                // A chip that cannot be deleted gets a no-op click and no close icon.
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

/**
 * Comment section for a shared post: it loads a page of comments, draws them as indented threads,
 * and offers reply, edit and delete for the user's own comments. Older pages load on demand
 * through a cursor.
 */
@Composable
fun ObservationComments(
    observation: Observation,
    session: BiodiarySession?,
    members: List<CommunityMember>,
    onProfileClick: (String) -> Unit,
) {
    Text("コメント", modifier = Modifier.padding(top = 20.dp), color = SocialGold, style = MaterialTheme.typography.titleMedium)
    // Same gate as the like button; people who cannot comment see a short explanation in place of
    // the section.
    if (!observation.isShared || observation.ownerAccountId.isBlank() || session == null || !session.communityMember) {
        Text("コミュニティに共有した投稿には、自分やメンバーがコメントできます。", style = MaterialTheme.typography.bodySmall)
        return
    }
    val scope = rememberCoroutineScope()
    // The holders are keyed by observation id and session token, so another post or login starts
    // with an empty list and draft. state holds the error or status message shared by the list and
    // the edit dialog.
    val comments = remember(observation.id, session.token) { mutableStateOf<List<PostComment>>(emptyList()) }
    val draft = remember(observation.id, session.token) { mutableStateOf("") }
    val reply = remember(observation.id, session.token) { mutableStateOf<PostComment?>(null) }
    val nextBefore = remember(observation.id, session.token) { mutableStateOf<String?>(null) }
    val busy = remember(observation.id, session.token) { mutableStateOf(false) }
    val state = remember(observation.id, session.token) { mutableStateOf("") }
    val deleteTarget = remember { mutableStateOf<PostComment?>(null) }
    val editTarget = remember(observation.id, session.token) { mutableStateOf<PostComment?>(null) }
    val editDraft = remember(observation.id, session.token) { mutableStateOf("") }
    // First load replaces the list and sets the cursor; a failure leaves the list empty and shows
    // the message.
    LaunchedEffect(observation.id, session.token) {
        busy.value = true
        runCatching {
            loadComments(session, observation, comments, nextBefore)
        }.onFailure { state.value = it.message ?: "コメントを取得できませんでした" }
        busy.value = false
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
        // Reloading with no cursor replaces the list with the newest page.
        TextButton(onClick = { refresh(scope, busy, state, session, observation, comments, nextBefore) }, enabled = !busy.value) {
            Text("更新")
        }
    }
    if (state.value.isNotBlank()) Text(state.value, color = Color(0xFFFFAAAA), style = MaterialTheme.typography.bodySmall)

    // A non-null cursor means older comments remain. It is passed to refresh to fetch the
    // page before it.
    nextBefore.value?.let { next ->
        OutlinedButton(onClick = { refresh(scope, busy, state, session, observation, comments, nextBefore, next) }, enabled = !busy.value) {
            Text("さらに読み込む")
        }
    }
    // The empty text distinguishes loading from a thread with no comments.
    if (comments.value.isEmpty()) Text(if (busy.value) "読み込み中…" else "まだコメントはありません。", style = MaterialTheme.typography.bodySmall)
    // The author comes from the members list by accountId when present, otherwise from the thin
    // author embedded in the comment.
    commentThreads(comments.value).forEach { (comment, level) ->
        val author = members.firstOrNull { it.accountId == comment.author.accountId } ?: comment.author
        // Indentation is depth times 10 dp, capped at depth 2, so replies deeper than two levels
        // line up at 20 dp.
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
                    // "（編集済み）" is appended only when editedAt is set and the comment is not
                    // deleted.
                    Text(socialDate(comment.createdAt) + if (comment.editedAt > 0 && !comment.deleted) "（編集済み）" else "", style = MaterialTheme.typography.labelSmall)
                }
            }
            comment.parentId?.let { parentId ->
                val parent = comments.value.firstOrNull { it.id == parentId }
                // The parent's name is looked up in the loaded comments; when the parent is not
                // loaded the line reads "以前のコメント".
                Text(text = "返信先：${parent?.author?.displayName?.ifBlank { parent.author.loginName } ?: "以前のコメント"}", modifier = Modifier.padding(top = 5.dp), style = MaterialTheme.typography.labelSmall)
            }
            Text(if (comment.deleted) "このコメントは削除されました" else comment.body, modifier = Modifier.padding(top = 6.dp))
            if (!comment.deleted) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { startReply(comment, reply) }, enabled = !busy.value) { Text("返信") }
                    // Edit and delete appear only when the comment's author accountId matches the
                    // session's account.
                    if (comment.author.accountId == session.accountId) {
                        TextButton(onClick = { startEdit(comment, editTarget, editDraft, state) }, enabled = !busy.value) { Text("編集") }
                        TextButton(onClick = { confirmDelete(comment, deleteTarget) }, enabled = !busy.value) { Text("削除") }
                    }
                }
            }
        }
    }
    // While a reply target is set, this row names it and lets the user cancel back to a top-level
    // comment.
    reply.value?.let { target ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                (target.author.displayName.ifBlank { target.author.loginName } + "への返信"),
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { reply.value = null }, enabled = !busy.value) { Text("取消") }
        }
    }
    // An edit that would make the draft longer than 1000 characters is dropped whole, so a paste
    // past the limit leaves the old text unchanged.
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
    // Sending needs a non-blank draft and no running request; the label switches to "処理中…" while
    // busy.
    Button(
        onClick = {
            submitReply(scope, busy, state, session, observation, draft, reply, comments)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value && draft.value.isNotBlank(),
    ) {
        Text(if (busy.value) "処理中…" else "送信")
    }

    val currentEdit = editTarget.value
    if (currentEdit != null) {
        // The edit dialog stays up while editTarget is set. Tapping outside does nothing, and
        // Cancel clears the target, the draft and the message.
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
                    // Errors from saving are shown inside the dialog, because the same message
                    // state is used by the list.
                    if (state.value.isNotBlank()) Text(state.value, color = Color(0xFFFFAAAA))
                }
            },
        )
    }
    val toDelete = deleteTarget.value
    if (toDelete != null) {
        // Tapping outside closes the delete dialog only while no request is running.
        AlertDialog(
            onDismissRequest = { if (!busy.value) deleteTarget.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        performDelete(scope, busy, session, observation, toDelete, comments, deleteTarget, state)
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

/**
 * Extension properties over MutableState holders of specific types, used by the comment helpers
 * below to read and write the held value.
 */
private fun commentsOf(state: MutableState<List<PostComment>>) = state.value

/**
 * Applies to any MutableState<List<PostComment>>, not only the comments holder of the screen.
 */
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

/**
 * reply and target both wrap MutableState<PostComment?>, so either name works on the reply, edit
 * or delete holder.
 */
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
    // Fetches one page; a null before asks for the newest page.
    val page = BiodiaryApi.comments(session, observation.id, before)
    val array = page.optJSONArray("comments")
    // A reply without a "comments" array counts as an empty page, which on a first load clears the
    // list.
    val loadedComments = if (array == null) {
        emptyList<PostComment>()
    } else {
        (0 until array.length()).map {
            readComment(array.getJSONObject(it))
        }
    }
    // A first load replaces the list. An older page is put before the current one, and distinctBy
    // keeps the first copy, so a freshly loaded comment wins over an existing one with the same
    // id. Display order is set later by commentThreads, not by this list order.
    comments.comments = if (before == null) loadedComments
    else {
        (loadedComments + comments.comments).distinctBy { it.id }
    }
    val next = page.optString("nextBefore")
    // A blank cursor or the text "null" becomes null, which hides the load-more button.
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
    // Comment reload: a call while busy is ignored. Otherwise it clears the message, loads with
    // the optional cursor and clears busy whether or not loading failed.
    if (busy.value) return
    scope.launch {
        busy.value = true
        error.value = ""
        runCatching { loadComments(session, observation, comments, nextBefore, before) }
            .onFailure { error.value = it.message ?: "コメントを取得できませんでした" }
        busy.value = false
    }
}

/**
 * Same as refresh, with the cursor as the first argument.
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

/**
 * Passes the author's accountId to the profile callback.
 */
private fun openProfile(
    onProfileClick: (String) -> Unit,
    author: CommunityMember
) = onProfileClick(author.accountId)

/**
 * Setting the reply target switches the text field label and shows the reply row.
 */
private fun startReply(
    comment: PostComment,
    reply: MutableState<PostComment?>
) {
    reply.reply = comment
}

/**
 * Opens the edit dialog with the comment's body already filled in and clears any old message so it
 * is not shown in the dialog.
 */
private fun startEdit(
    comment: PostComment,
    editTarget: MutableState<PostComment?>,
    editDraft: MutableState<String>,
    error: MutableState<String>
) {
    editTarget.target = comment
    editDraft.draft = comment.body
    error.value = ""
}

/**
 * Setting the delete target opens the confirmation dialog.
 */
private fun confirmDelete(
    comment: PostComment,
    deleteTarget: MutableState<PostComment?>
) {
    deleteTarget.target = comment
}

/**
 * Launches the comment post, passing getter and setter lambdas so postObservationComment can read
 * and update busy, message, draft, list and reply target.
 */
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
    // A call while busy is ignored, so a double tap starts one post.
    if (busy.value) return
    scope.launch {
        postObservationComment(session, observation, { busy.value = it }, { error.value = it }, { draft.value }, { draft.value = it }, { comments.value }, { comments.value = it }, { reply.value }, { reply.value = it })
    }
}

/**
 * Launches the edit save with lambdas over the edit holders; the Save button is disabled while
 * busy or when the edit draft is blank.
 */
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
        editObservationComment(session, observation, target, { busy.value = it }, { error.value = it }, { editDraft.value }, { comments.value }, { comments.value = it }, { editTarget.value = it }, { editDraft.value = it })
    }
}

/**
 * Launches deletion of the chosen comment with the list, the dialog target and the message
 * holders.
 */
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
        deleteObservationComment(busy, session, observation, target, comments, deleteTarget, error)
    }
}

/**
 * Dialog showing a member's profile and a paged grid of their posts; tapping a post opens it
 * through openSharedObservation.
 */
@Composable
fun MemberProfileDialog(
    accountId: String,
    session: BiodiarySession,
    cachedMember: CommunityMember?,
    onDismiss: () -> Unit,
    onObservation: (Observation) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The dialog starts from cachedMember so a known profile shows at once while the fresh one
    // loads.
    val member = remember(accountId) { mutableStateOf(cachedMember) }
    val posts = remember(accountId) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val total = remember(accountId) { mutableStateOf<Int?>(null) }
    val nextOffset = remember(accountId) { mutableStateOf(0) }
    val hasMore = remember(accountId) { mutableStateOf(false) }
    val busy = remember(accountId) { mutableStateOf(false) }
    val message = remember(accountId) { mutableStateOf("") }
    // Reloads the profile and the first page of posts when the account or the session token changes.
    LaunchedEffect(accountId, session.token) {
        busy.value = true
        runCatching {
            // The profile is read on Dispatchers.IO; on failure the cached member stays and the
            // message is set.
            member.value = withContext(Dispatchers.IO) { memberProfile(accountId, session, context) }
        }.onFailure { error ->
            message.value = error.message ?: "プロフィールを取得できませんでした"
        }
        // Posts load from offset 0 even when the profile failed, and a posts failure replaces any
        // profile message.
        runCatching { loadPosts(session, accountId, posts, total, nextOffset, hasMore, 0) }
            .onFailure { error -> message.value = error.message ?: "投稿を取得できませんでした" }
        busy.value = false
    }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        TextButton(onClick = onDismiss) { Text("閉じる") }
    }, title = { Text("メンバープロフィール", fontWeight = FontWeight.Bold) }, text = {
        MemberProfileDialogContent(
            accountId, busy, scope, message, session, posts, total, nextOffset, hasMore, member,
            context, onObservation,
        )
    })
}

// State accessors for the member profile dialog, the loader that fetches a page of a member's
// posts, and the refresh routine that runs that loader in a coroutine.

private fun getMember(memberState: MutableState<CommunityMember?>): CommunityMember? = memberState.value

/**
 * Setters and getters over the dialog's holders, used by loadPosts and the posts refresh.
 */
private fun setMember(memberState: MutableState<CommunityMember?>, member: CommunityMember?) {

    memberState.value = member

}

private fun getPosts(postsState: MutableState<List<JSONObject>>): List<JSONObject> = postsState.value

private fun setPosts(postsState: MutableState<List<JSONObject>>, posts: List<JSONObject>) {

    postsState.value = posts

}

private fun getTotal(totalState: MutableState<Int?>): Int? = totalState.value

private fun setTotal(totalState: MutableState<Int?>, total: Int?) {

    totalState.value = total

}

private fun getNextOffset(nextOffsetState: MutableState<Int>): Int = nextOffsetState.value

private fun setNextOffset(nextOffsetState: MutableState<Int>, nextOffset: Int) {

    nextOffsetState.value = nextOffset

}

private fun getHasMore(hasMoreState: MutableState<Boolean>): Boolean = hasMoreState.value

private fun setHasMore(hasMoreState: MutableState<Boolean>, hasMore: Boolean) {

    hasMoreState.value = hasMore

}

private fun getError(errorState: MutableState<String>): String = errorState.value

private suspend fun loadPosts(

    session: BiodiarySession,

    accountId: String,

    postsState: MutableState<List<JSONObject>>,

    totalState: MutableState<Int?>,

    nextOffsetState: MutableState<Int>,

    hasMoreState: MutableState<Boolean>,

    offset: Int

) {

    val response = BiodiaryApi.memberPosts(session, accountId, offset)

    // A reply without an "observations" array counts as no posts.
    val loaded = response.optJSONArray("observations")?.let { array -> List(array.length()) { array.getJSONObject(it) } } ?: emptyList()

    // Later pages are appended to the loaded posts, dropping duplicates by id
    val merged = if (offset == 0) loaded else

        (getPosts(postsState) + loaded).distinctBy { it.optString("id") }

    setPosts(postsState, merged)

    // A missing total reads as 0, so the count line shows "0件" rather than "-" once a page has
    // loaded.
    setTotal(totalState, response.optInt("total"))

    // The server's nextOffset is stored as-is and sent back when "もっと見る" is tapped; for example,
    // nextOffset 30 means the next request asks for offset 30.
    setNextOffset(nextOffsetState, response.optInt("nextOffset"))

    // A missing hasMore reads as false, which hides the more button.
    setHasMore(hasMoreState, response.optBoolean("hasMore"))

}

/**
 * Posts reload, overloading the comment refresh by parameter types; offset 0 replaces the list and
 * a later offset appends a page.
 */
private fun refresh(

    scope: CoroutineScope,

    busyState: MutableState<Boolean>,

    errorState: MutableState<String>,

    session: BiodiarySession,

    accountId: String,

    postsState: MutableState<List<JSONObject>>,

    totalState: MutableState<Int?>,

    nextOffsetState: MutableState<Int>,

    hasMoreState: MutableState<Boolean>,

    offset: Int = 0

) {

    // A call while busy is ignored.
    if (isBusy(busyState)) return

    scope.launch {

        setBusy(busyState, true)

        // The old message is cleared before loading, so a new error replaces it and success leaves
        // it empty.
        setError(errorState, "")

        runCatching {

            loadPosts(session, accountId, postsState, totalState, nextOffsetState, hasMoreState, offset)

        }.onFailure {

            setError(errorState, it.message ?: "投稿を取得できませんでした")

        }

        setBusy(busyState, false)

    }

}

/**
 * Starts opening a tapped member post in the dialog's scope.
 */
private fun openMemberPost(
    scope: CoroutineScope,
    onObservation: (Observation) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    session: BiodiarySession,
    item: JSONObject
) {
    scope.launch(block = openMemberPostBlock(onObservation, busy, error, context, session, item))
}

/**
 * Getter and setter for a tile's thumbnail path holder.
 */
private fun getThumbnail(thumbnail: MutableState<String?>): String? = thumbnail.value

private fun setThumbnail(thumbnail: MutableState<String?>, path: String?) {
    thumbnail.value = path
}


/**
 * Square tile for one remote post: a category-colored border around the thumbnail, with the post
 * name below.
 */
@Composable
private fun RemotePostTile(
    item: JSONObject,
    session: BiodiarySession,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    // The category string from the item picks the border color through LifeCategory.fromStorage.
    val category = LifeCategory.fromStorage(item.optString("category"))
    val id = item.optString("id")
    // The path is keyed by post id, so a reused tile position does not show another post's image.
    val thumbnail = remember(id) { mutableStateOf<String?>(null) }
    // The thumbnail is fetched again when the id or session token changes; a failure stores null.
    LaunchedEffect(id, session.token) {
        val result = runCatching {
            BiodiaryApi.postThumbnail(context, session, item)
        }
        setThumbnail(thumbnail, result.getOrNull())
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .background(Color.White.copy(alpha = 0.05f))
            .padding(2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp))
                .border(2.dp, category.color, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            val imagePath = getThumbnail(thumbnail)
            // With no path, the box shows only its colored border.
            if (imagePath != null) {
                AsyncImage(
                    model = File(imagePath),
                    contentDescription = item.optString("name"),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Text(
            text = item.optString("name"),
            color = SocialGold,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// A tap on a member's post opens it through openSharedObservation, with the dialog's busy flag and message.
private fun openMemberPostBlock(
    onObservation: (Observation) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    context: Context,
    session: BiodiarySession,
    item: JSONObject
): suspend CoroutineScope.() -> Unit = {
    openSharedObservation(context, session, item, onObservation, { error.value = it }, { busy.value = it })
}

// The member's profile above a three-column grid of their posts; "もっと見る" loads the next page.
@Composable
private fun MemberProfileDialogContent(
    accountId: String,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    message: MutableState<String>,
    session: BiodiarySession,
    posts: MutableState<List<JSONObject>>,
    total: MutableState<Int?>,
    nextOffset: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    member: MutableState<CommunityMember?>,
    context: Context,
    onObservation: (Observation) -> Unit,
) {
    // The content column is capped at 520 dp and scrolls, so a long post grid stays inside the
    // dialog.
    val profile = member.value
    Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The avatar inside the profile itself does nothing when tapped.
            ProfileAvatar(profile, onClick = {}, size = 56.dp)
            Column {
                // With no profile loaded, the account id stands in for the name.
                Text(profile?.displayName?.ifBlank { profile.loginName } ?: accountId, color = SocialGold, fontWeight = FontWeight.Bold)
                if (profile != null && profile.loginName.isNotBlank()) Text("@${profile.loginName}", style = MaterialTheme.typography.bodySmall)
                // A missing profile or registration time shows "未取得" through socialDate.
                Text("登録日：${socialDate(profile?.registeredAt ?: 0L)}", style = MaterialTheme.typography.labelSmall)
            }
        }
        profile?.message?.takeIf { it.isNotBlank() }?.let { Text(it) }
        Text("投稿 ${total.value ?: "-"}件", style = MaterialTheme.typography.labelMedium)
        if (message.value.isNotBlank()) Text(message.value, color = Color(0xFFFFAAAA), style = MaterialTheme.typography.bodySmall)
        // Posts are laid out in rows of three tiles of equal weight; tiles are disabled while
        // busy.
        posts.value.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { item ->
                    RemotePostTile(item, session, !busy.value, Modifier.weight(1f)) {
                        openMemberPost(scope, onObservation, busy, message, context, session, item)
                    }
                }
                // Spacers pad a short last row; for example, seven posts give rows of 3, 3 and 1,
                // and the last row gets two spacers so its tile keeps the same width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        if (hasMore.value) {
            // Loads the next page from the stored nextOffset and appends it to the grid.
            OutlinedButton(onClick = { refresh(scope, busy, message, session, accountId, posts, total, nextOffset, hasMore, nextOffset.value) }, enabled = !busy.value) {
                Text("もっと見る")
            }
        }
    }
}

// One like request (GET re-reads, PUT likes, DELETE unlikes); the reply updates the count and state.
private suspend fun observationLikeRequest(
    session: BiodiarySession,
    observation: Observation,
    method: String,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setAvailable: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setCount: (Int) -> Unit,
    setLiked: (Boolean) -> Unit,
    onChanged: (JSONObject) -> Unit,
) {
    // Runs one like request with the given method: success applies the reply, clears the error and
    // marks likes available. Failure keeps the previous count and liked state and stores the
    // message.
    setBusy(true)
    // Busy is raised before the request and cleared after it, whether the request succeeds or
    // fails.
    runCatching { BiodiaryApi.likes(session, observation.id, method) }
        .onSuccess { applyReaction(it, setCount, setLiked, onChanged); setError(""); setAvailable(true) }
        .onFailure { setError(it.message ?: "いいねを変更できませんでした") }
    setBusy(false)
}
