/*
 * Shows the community screen in one of three states, chosen by the session: a sign-in hint without
 * a session, an invite-code form while the account has not joined, and the member view. The member
 * view has the community name with renaming, a sync button, the member list and like and comment
 * counts for the user's own shared records. Server calls run through BiodiaryApi in the
 * composition's coroutine scope, and their errors go to a single message line. Joining saves the
 * updated session and passes it up through onSessionChanged. The member list and the records come
 * from the caller.
 */
package jp.ixveno.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONArray

/** Joining with an invite code; for members the community's name, sync, the members and reactions on my posts. */
@Composable
internal fun CommunityTab(
    session: BiodiarySession?,
    communityMembers: List<CommunityMember>,
    observations: List<Observation>,
    onSessionChanged: (BiodiarySession?) -> Unit,
    onSync: (BiodiarySession) -> Unit,
    onMember: (String) -> Unit,
    onOpen: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    var communityName by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    // Holds the server's reaction summary, one JSON object per observation. It stays empty until
    // reload fills it.
    var reactions by remember { mutableStateOf(JSONArray()) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (session == null) {
            Text("マイページでサーバーにログインすると、コミュニティを利用できます。")
            // Returning from the Column lambda ends the content here, so signed-out users see only
            // the hint.
            return@Column
        }
        OutlinedButton(onClick = { onSync(session) }) { Text("同期する") }
        if (!session.communityMember) {
            Text("招待コードでコミュニティに参加できます。")
            OutlinedTextField(inviteCode, { inviteCode = it }, label = { Text("招待コード") }, modifier = Modifier.fillMaxWidth())
            Button(onClick = {
                scope.launch {
                    runCatching { BiodiaryApi.joinCommunity(session, inviteCode.trim()) }
                        .onSuccess {
                            // On success the session is copied with communityMember set,
                            // persisted, and handed to the caller. That flips this tab into the
                            // member view on the next composition.
                            val joined = session.copy(communityMember = true)
                            BiodiarySessionStore.save(context, joined.baseUrl, joined.token, joined.accountId, joined.displayName, true)
                            message = "コミュニティに参加しました"
                            onSessionChanged(joined)
                        }
                        .onFailure { message = it.message ?: "参加できませんでした" }
                }
            }, enabled = inviteCode.isNotBlank()) { Text("参加する") }
            if (message.isNotBlank()) Text(message)
            return@Column
        }
        // The name and the reactions are fetched independently. A failing settings call sets the
        // message, while a failing reaction summary is ignored and the last reactions stay.
        val reload: suspend () -> Unit = {
            runCatching { communityName = BiodiaryApi.communitySettings(session).optString("name") }
                .onFailure { message = it.message ?: "コミュニティ情報を取得できませんでした" }
            runCatching { reactions = BiodiaryApi.reactionSummary(session) }
        }
        // The effect is keyed on the token, so it reruns when another account signs in but not on
        // every recomposition.
        LaunchedEffect(session.token) { reload() }
        Text("コミュニティ：$communityName", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(newName, { newName = it }, label = { Text("新しい名前") }, modifier = Modifier.weight(1f))
            Button(onClick = {
                scope.launch {
                    // The shown name comes from the server's reply rather than from the text
                    // field, and the field is cleared only when the rename succeeds.
                    runCatching { BiodiaryApi.renameCommunity(session, newName.trim()) }
                        .onSuccess { communityName = it.optString("name"); newName = ""; message = "名前を変更しました" }
                        .onFailure { message = it.message ?: "名前を変更できませんでした" }
                }
            }, enabled = newName.isNotBlank()) { Text("名前を変更") }
        }
        OutlinedButton(onClick = { scope.launch { reload() } }) { Text("反応を更新") }
        if (message.isNotBlank()) Text(message)
        Text("メンバー（${communityMembers.size}人）", style = MaterialTheme.typography.titleSmall)
        communityMembers.forEach { member ->
            Row(Modifier.fillMaxWidth().clickable { onMember(member.accountId) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ProfileAvatar(member, onClick = { onMember(member.accountId) })
                Text(member.displayName.ifBlank { member.loginName })
            }
        }
        Text("共有した記録への反応", style = MaterialTheme.typography.titleSmall)
        // Only shared records whose owner is this account are listed.
        val mine = observations.filter { it.isShared && it.ownerAccountId == session.accountId }
        if (mine.isEmpty()) Text("共有した記録はまだありません。", style = MaterialTheme.typography.bodySmall)
        mine.forEach { observation ->
            val reaction = List(reactions.length(), reactions::getJSONObject).firstOrNull { it.optString("observationId") == observation.id }
            Row(Modifier.fillMaxWidth().clickable { onOpen(observation.id) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ObservationThumbnail(observation, 40)
                Text(observation.name.ifBlank { "名称未設定" }, modifier = Modifier.weight(1f))
                Text("♥ ${reaction?.optInt("likes") ?: 0}　コメント ${reaction?.optInt("comments") ?: 0}")
            }
        }
    }
}
