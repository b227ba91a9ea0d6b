package jp.ixveno.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

private val SocialGold = Color(0xFFD9D917)

// Like button for a shared observation; shown only to community members.
@Composable
fun ObservationLikes(
    observation: Observation,
    session: BiodiarySession?,
    onChanged: (JSONObject) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (!observation.isShared || observation.ownerAccountId.isBlank() || session == null || !session.communityMember) return
    val scope = rememberCoroutineScope()
    // Keyed on observation and token, so a new session or observation resets this state and reruns
    // the fetch below.
    val count = remember(observation.id, session.token) { mutableStateOf(observation.likeCount) }
    val liked = remember(observation.id, session.token) { mutableStateOf(false) }
    // Stays false until one fetch succeeds, so nobody toggles while the liked state is still
    // unknown.
    val available = remember(observation.id, session.token) { mutableStateOf(false) }
    // Starts busy so the button stays disabled until the first fetch settles.
    val busy = remember(observation.id, session.token) { mutableStateOf(true) }
    val error = remember(observation.id, session.token) { mutableStateOf("") }
    val own = observation.ownerAccountId == session.accountId
    LaunchedEffect(observation.id, session.token) {
        busy.value = true
        runCatching { BiodiaryApi.likes(session, observation.id) }
            .onSuccess { reactions ->
                applyReaction(onChanged, count, liked, reactions)
                available.value = true
            }
            .onFailure { failure -> error.value = failure.message ?: "いいねを取得できませんでした" }
        busy.value = false
    }
    // Owners can never toggle, but any error enables the button, even on their own post, so a
    // retry is possible.
    val enabled = !busy.value && ((!own && available.value) || error.value.isNotBlank())
    Button(
        onClick = {
            scope.launch {
                busy.value = true
                runCatching {
                    // While an error is showing, a tap re-fetches instead of toggling, because the
                    // current liked state may be stale.
                    if (error.value.isNotBlank()) BiodiaryApi.likes(session, observation.id)
                    else if (liked.value) BiodiaryApi.unlike(session, observation.id) else BiodiaryApi.like(session, observation.id)
                }
                    .onSuccess { reactions ->
                        applyReaction(onChanged, count, liked, reactions)
                        available.value = true
                    }
                    .onFailure { failure -> error.value = failure.message ?: "いいねを取得できませんでした" }
                busy.value = false
            }
        },
        modifier = modifier.size(56.dp).semantics {
            // The owner message takes precedence over the error message.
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
            // An error replaces both the heart and the count with a retry hint.
            Text(if (error.value.isNotBlank()) "!" else if (liked.value) "♥" else "♡", fontSize = 22.sp)
            Text(if (error.value.isNotBlank()) "再取得" else count.value.toString(), fontSize = 11.sp)
        }
    }
}
