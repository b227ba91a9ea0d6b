package jp.ixveno.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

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
    // Keyed on accountId, so switching accounts drops the old state. cachedMember stays shown
    // until the fetch returns.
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
            // Assigned only on success, so a failed request leaves the cached member in place.
            member.value = BiodiaryApi.memberProfile(context, session, accountId)
        }.onFailure { error ->
            message.value = error.message ?: "プロフィールを取得できませんでした"
        }
        // Runs even when the profile request failed. If both requests fail, this message replaces
        // the profile error. Offset 0 asks for the first page.
        runCatching { loadPosts(session, accountId, posts, total, nextOffset, hasMore, 0) }
            .onFailure { error -> message.value = error.message ?: "投稿を取得できませんでした" }
        // Cleared only after both requests have settled.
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
