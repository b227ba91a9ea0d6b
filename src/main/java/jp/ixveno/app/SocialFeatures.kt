package jp.ixveno.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

private val SocialGold = Color(0xFFD9D917)

/**
 * Missing timestamps read as 0 through optLong and show as 未取得.
 */
private fun socialDate(value: Long) = if (value > 0L) {
    SimpleDateFormat("yyyy/M/d HH:mm", Locale.JAPAN).format(Date(value))
} else {
    "未取得"
}

@Composable
fun ProfileAvatar(
    member: CommunityMember?,
    onClick: () -> Unit,
    size: Dp = 32.dp,
    modifier: Modifier = Modifier,
) {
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
        // Checks that the file exists, so a stale path falls back to the initial.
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

@Throws(JSONException::class)
internal fun readComment(item: JSONObject) = PostComment(
    id = item.getString("id"),
    parentId = item.optString("parentId").takeUnless { it.isBlank() || it == "null" },
    body = item.optString("body"),
    createdAt = item.optLong("createdAt"),
    deleted = item.optBoolean("deleted"),
    editedAt = item.optLong("editedAt"),
    author = (item.optJSONObject("author") ?: JSONObject()).let {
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
    val ids = comments.map(PostComment::id).toSet()
    // Ties on createdAt fall back to id, which keeps sibling order stable between loads.
    val sorted = comments.sortedWith(compareBy<PostComment> { it.createdAt }.thenBy { it.id })
    val children = sorted.groupBy(PostComment::parentId)
    val stack = ArrayDeque<Pair<PostComment, Int>>()
    // Pushed in reverse so the oldest root pops first. A null parentId is never in ids, so such
    // comments are roots.
    sorted.filter { it.parentId !in ids }.reversed().forEach { stack += it to 0 }
    val result = mutableListOf<Pair<PostComment, Int>>()
    val visited = mutableSetOf<String>()
    while (stack.isNotEmpty()) {
        val (comment, depth) = stack.removeLast()
        // Skips a comment id already emitted, so duplicate ids show once. Comments whose parent
        // chain loops back on itself are never reached from a root and are left out.
        if (!visited.add(comment.id)) continue
        result += comment to depth
        children[comment.id].orEmpty().reversed().forEach { stack += it to depth + 1 }
    }
    return result
}
