/*
 * Hosts the root composable, which owns the app's shared state, loads the local stores once and
 * picks what to show on each composition. It shows the new-record form, the edit form, a record's
 * detail or one of the four tabs, with confirm and profile dialogs drawn on top. Child screens
 * receive the state holders or callbacks and change them. Server work runs in the root's coroutine
 * scope and reports through sharingMessage. syncFromServer replaces records, tag groups and, for
 * members, the member list with the sync results. updateReaction applies a like reply in memory,
 * and on disk for stored records.
 */
package jp.ixveno.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The when is exhaustive, so a new MainTab entry must get a label here.
 */
internal val MainTab.label: String
    get() = when (this) {
        MainTab.MAP -> "地図"
        MainTab.ENCYCLOPEDIA -> "図鑑"
        MainTab.COMMUNITY -> "コミュニティ"
        MainTab.PERSONAL -> "マイページ"
    }

/**
 * The root screen: holds the app's state, restored from the stores, and shows the four tabs, the
 * record form, a record's detail and the dialogs over them.
 */
@Composable
fun IxvenoRoot() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val observations = remember { mutableStateListOf<Observation>() }
    val userTagGroups = remember { mutableStateListOf<UserTagGroup>() }
    val communityMembers = remember { mutableStateListOf<CommunityMember>() }
    // The session and the profile are read from preferences during the first composition. The
    // lists start empty and are filled by the LaunchedEffect below.
    val serverSession = remember { mutableStateOf(BiodiarySessionStore.load(context)) }
    val userProfile = remember { mutableStateOf(UserProfileStore.load(context)) }
    // Id of the record shown in detail; null means no detail view.
    val selectedId = remember { mutableStateOf<String?>(null) }
    // A post opened from the community that is not kept on this device.
    val openedPost = remember { mutableStateOf<Observation?>(null) }
    val sharingMessage = remember { mutableStateOf("") }
    val tab = remember { mutableStateOf(MainTab.MAP) }
    val recording = remember { mutableStateOf(false) }
    val pendingPhoto = remember { mutableStateOf<Uri?>(null) }
    val editingObservation = remember { mutableStateOf<Observation?>(null) }
    val deleteTarget = remember { mutableStateOf<Observation?>(null) }
    val sharingTarget = remember { mutableStateOf<Observation?>(null) }
    val memberProfileId = remember { mutableStateOf<String?>(null) }
    val showReleases = remember { mutableStateOf(false) }
    val selectedSeasons = remember { mutableStateOf(emptySet<Season>()) }
    val selectedTimeBands = remember { mutableStateOf(emptySet<TimeBand>()) }
    val selectedGroupIds = remember { mutableStateOf(emptySet<String>()) }
    val selectedGroupValues = remember { mutableStateOf(emptyMap<String, Set<String>>()) }
    val manageTagGroupId = remember { mutableStateOf<String?>(null) }
    val deleteGroupTarget = remember { mutableStateOf<UserTagGroup?>(null) }
    val deleteTagTarget = remember { mutableStateOf<Pair<UserTagGroup, TagDefinition>?>(null) }

    // Runs once for the composition's lifetime. addAll appends, so this relies on the lists still
    // being empty.
    LaunchedEffect(Unit) {
        observations.addAll(ObservationStore.load(context))
        userTagGroups.addAll(TagGroupStore.load(context))
        communityMembers.addAll(CommunityMemberStore.load(context))
    }
    // Signing out clears only the member list; records and tag groups stay.
    val onSessionChanged: (BiodiarySession?) -> Unit = { session ->
        serverSession.value = session
        if (session == null) communityMembers.clear()
        else scope.launch {
            // The account's name and icon come from the server, then its records and tag groups.
            runCatching {
                // A failing account call is swallowed here. A failing avatar download only keeps
                // the old avatar.
                val account = BiodiaryApi.accountMe(session)
                val avatar = runCatching { BiodiaryApi.accountAvatar(context, session, account) }.getOrNull()
                // A blank server displayName keeps the local name.
                userProfile.value = userProfile.value.copy(
                    name = account.optString("displayName").ifBlank { userProfile.value.name },
                    avatarPath = avatar ?: userProfile.value.avatarPath,
                )
                UserProfileStore.save(context, userProfile.value)
            }
            // The sync runs even when the account request failed, because the runCatching above
            // absorbs that failure.
            syncFromServer(context, session, observations, userTagGroups, communityMembers, sharingMessage)
        }
    }
    // With a session, the tag groups as they now stand are sent to the server.
    val sendTagGroups: () -> Unit = {
        serverSession.value?.let { active ->
            scope.launch {
                // The list is copied before leaving the main thread, so later edits do not change
                // what is being sent.
                runCatching { withContext(Dispatchers.IO) { putTagGroups(active, userTagGroups.toList()) } }
                    .onFailure { sharingMessage.value = "タググループをサーバーに送れませんでした：${it.message}" }
            }
        }
    }
    // A record already on the device is shown from observations, so openedPost is cleared for it.
    // Only posts that are not stored are kept in openedPost.
    val openObservation: (Observation) -> Unit = { observation ->
        openedPost.value = observation.takeIf { item -> observations.none { it.id == item.id } }
        selectedId.value = observation.id
    }
    // Device records take priority. openedPost counts only while its id is still the selected one,
    // so a stale post is not shown after another selection.
    val viewing = observations.firstOrNull { it.id == selectedId.value } ?: openedPost.value?.takeIf { it.id == selectedId.value }
    val session = serverSession.value
    // Photos become data URLs only when the records or members change, not on every recomposition.
    val mapPins = remember(observations.toList(), communityMembers.toList()) { buildMapPins(communityMembers, observations) }

    MaterialTheme(colorScheme = darkColorScheme(primary = SocialGold, onPrimary = Color(0xFF121A00), secondary = Color(0xFF9CCC65))) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFF0D211A), contentColor = Color.White) { Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Ixveno", color = SocialGold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(onClick = { showReleases.value = true }) { Text("更新履歴") }
                NotificationBell(session, communityMembers, openObservation)
            }
            TabRow(selectedTabIndex = tab.value.ordinal) {
                // Switching tabs also closes the detail view and both forms, which would otherwise
                // take priority over the tab content.
                MainTab.entries.forEach { entry ->
                    Tab(selected = tab.value == entry, onClick = {
                        tab.value = entry
                        selectedId.value = null
                        recording.value = false
                        editingObservation.value = null
                    }, text = { Text(entry.label) })
                }
            }
            if (sharingMessage.value.isNotBlank()) {
                Row(Modifier.fillMaxWidth().background(Color(0xFF26453A)).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(sharingMessage.value, color = Color.White, modifier = Modifier.weight(1f))
                    TextButton(onClick = { sharingMessage.value = "" }) { Text("閉じる") }
                }
            }
            Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                val editing = editingObservation.value
                // Branch order sets priority: new-record form, then edit form, then detail, then
                // the selected tab.
                when {
                    recording.value -> ObservationForm(null, userTagGroups, pendingPhoto, onCancel = { recording.value = false }) { photos, draft ->
                        scope.launch {
                            savePhotoAction(context, photos, draft, observations, selectedId, pendingPhoto, sharingMessage)
                            // The form closes only when selectedId equals the draft's id after the
                            // save; otherwise it stays open.
                            if (selectedId.value == draft.id) recording.value = false
                        }
                    }
                    editing != null -> ObservationForm(editing, userTagGroups, pendingPhoto, onCancel = { editingObservation.value = null }) { photos, edited ->
                        scope.launch { saveEditedObservation(context, photos, edited, userTagGroups, serverSession, observations, selectedId, editingObservation, sharingMessage) }
                    }
                    viewing != null -> ObservationDetail(
                        observation = viewing,
                        onDevice = observations.any { it.id == viewing.id },
                        session = session,
                        members = communityMembers,
                        userTagGroups = userTagGroups,
                        onBack = { selectedId.value = null },
                        onEdit = { editingObservation.value = viewing },
                        onDelete = { deleteTarget.value = viewing },
                        onShare = { sharingTarget.value = viewing },
                        onProfileClick = { memberProfileId.value = it },
                        onReaction = { reaction -> updateReaction(context, scope, viewing, reaction, observations, openedPost) },
                        onCollectAllPhotos = {
                            if (session != null) scope.launch {
                                // Fetches the shared post into local storage off the main thread.
                                // The result replaces the record with the same id or is appended.
                                runCatching { withContext(Dispatchers.IO) { sharedObservation(viewing.id, session, context) } }
                                    .onSuccess { stored ->
                                        observations.indexOfFirst { it.id == stored.id }.let { if (it >= 0) observations[it] = stored else observations += stored }
                                        sharingMessage.value = "写真をすべて保存しました"
                                    }
                                    .onFailure { sharingMessage.value = it.message ?: "投稿を保存できませんでした" }
                            }
                        },
                        onTagsChange = { names ->
                            val edited = viewing.copy(tags = names.distinct())
                            scope.launch {
                                // Tag edits from the detail view reuse the edit save, passing the
                                // existing photo files as file Uris. distinct removes repeated tag
                                // names.
                                saveEditedObservation(context, edited.photoPaths.map { Uri.fromFile(File(it)) }, edited, userTagGroups, serverSession, observations, selectedId, editingObservation, sharingMessage)
                            }
                        },
                    )
                    // A pin tap sets selectedId, so the detail branch is shown on the next
                    // composition.
                    tab.value == MainTab.MAP -> MapTab(mapPins, onRecord = { recording.value = true }) { id ->
                        selectedId.value = id
                    }
                    tab.value == MainTab.ENCYCLOPEDIA -> EncyclopediaTab(observations, userTagGroups, selectedSeasons, selectedTimeBands, selectedGroupIds, selectedGroupValues, manageTagGroupId, deleteGroupTarget, deleteTagTarget, sendTagGroups, onRecord = { recording.value = true }) {
                        selectedId.value = it.id
                    }
                    tab.value == MainTab.COMMUNITY -> CommunityTab(session, communityMembers, observations, onSessionChanged,
                        onSync = { active -> scope.launch { syncFromServer(context, active, observations, userTagGroups, communityMembers, sharingMessage) } },
                        onMember = { memberProfileId.value = it }, onOpen = { selectedId.value = it })
                    else -> PersonalTab(userProfile, session, onSessionChanged, communityMembers, sharingMessage, serverSession)
                }
            }
        } }
        // The dialogs sit outside the content Column, so they appear above whichever screen is
        // active.
        deleteGroupTarget.value?.let { target ->
            ConfirmDialog("タググループを削除", "「${target.name}」と、記録に付いたこのグループのタグを削除しますか？", onDismiss = { deleteGroupTarget.value = null }) {
                scope.launch {
                    deleteTagGroup(context, target, observations, userTagGroups, selectedGroupIds, selectedGroupValues, manageTagGroupId, deleteGroupTarget)
                    // sendTagGroups runs after the deletion completes in the same coroutine, so
                    // the server gets the reduced list.
                    sendTagGroups()
                }
            }
        }
        deleteTagTarget.value?.let { (group, tag) ->
            ConfirmDialog("タグを削除", "タグ「${tag.name}」を削除し、記録からも外しますか？", onDismiss = { deleteTagTarget.value = null }) {
                scope.launch {
                    deleteTagAction(context, group, tag, observations, userTagGroups, selectedGroupValues, deleteTagTarget)
                    sendTagGroups()
                }
            }
        }
        deleteTarget.value?.let { target ->
            ConfirmDialog("記録を削除", "「${target.name.ifBlank { "名称未設定" }}」を削除しますか？", onDismiss = { deleteTarget.value = null }) {
                scope.launch { deleteSharedObservation(context, target, serverSession, observations, selectedId, deleteTarget, sharingMessage) }
            }
        }
        sharingTarget.value?.let { target ->
            val turningOn = !target.isShared
            ConfirmDialog(
                if (turningOn) "コミュニティに共有" else "共有を停止",
                if (turningOn) "この記録と写真をコミュニティのメンバーに公開します。" else "この記録をコミュニティから取り下げます。",
                confirmLabel = if (turningOn) "共有する" else "共有を停止",
                onDismiss = { sharingTarget.value = null },
            ) {
                // The session is read when confirm is tapped. Without a session the dialog only
                // closes.
                val active = session
                if (active == null) sharingTarget.value = null
                else scope.launch {
                    ShareObservationAction(target, turningOn, active, communityMembers, userTagGroups, context, observations, sharingMessage, selectedId, sharingTarget).run()
                }
            }
        }
        val profileId = memberProfileId.value
        // The profile dialog needs a session. The member may be null when the id is not in the
        // local list.
        if (profileId != null && session != null) {
            MemberProfileDialog(profileId, session, communityMembers.firstOrNull { it.accountId == profileId }, onDismiss = { memberProfileId.value = null }) {
                // Opening a post from the profile closes the dialog first.
                memberProfileId.value = null
                openObservation(it)
            }
        }
        if (showReleases.value) ReleaseHistoryDialog(onDismiss = { showReleases.value = false })
    }
}

// Records and tag groups from the server into the stores and lists; members too for community members.
internal suspend fun syncFromServer(
    context: Context,
    session: BiodiarySession,
    observations: SnapshotStateList<Observation>,
    userTagGroups: SnapshotStateList<UserTagGroup>,
    communityMembers: SnapshotStateList<CommunityMember>,
    sharingMessage: MutableState<String>,
) {
    // A failure stops the remaining steps and only sets the message. Example: if the member
    // download fails, the records and tag groups are already replaced.
    runCatching {
        val merged = withContext(Dispatchers.IO) { syncObservations(session, context) }
        // The lists change only after the IO call returns, so a failed download leaves them as
        // they were.
        observations.clear()
        observations.addAll(merged)
        userTagGroups.clear()
        // Tag groups are re-read from the store rather than returned by the sync call.
        userTagGroups.addAll(TagGroupStore.load(context))
        // Non-members keep their current member list.
        if (session.communityMember) {
            val members = withContext(Dispatchers.IO) { communityMembers(session, context) }
            communityMembers.clear()
            communityMembers.addAll(members)
        }
        sharingMessage.value = "サーバーと同期しました"
    }.onFailure { sharingMessage.value = "同期できませんでした：${it.message}" }
}

// A like reply (likeCount, likedByMe) applied to the record, kept in the store when it is on the device.
private fun updateReaction(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    observation: Observation,
    reaction: JSONObject,
    observations: SnapshotStateList<Observation>,
    openedPost: MutableState<Observation?>,
) {
    // A negative count is clamped to 0. Missing keys read as 0 and false.
    val updated = observation.copy(likeCount = reaction.optInt("likeCount").coerceAtLeast(0), likedByMe = reaction.optBoolean("likedByMe"))
    // An identical result ends here, with no write and no state change.
    if (updated == observation) return
    val index = observations.indexOfFirst { it.id == observation.id }
    if (index >= 0) {
        observations[index] = updated
        // Only records kept on the device are written to storage. A post that is not stored is
        // updated only in memory through openedPost.
        scope.launch { updateObservation(context, updated) }
    } else {
        openedPost.value = updated
    }
}

/**
 * Outside taps and the キャンセル button both call onDismiss. The confirm label defaults to 削除.
 * onConfirm does not call onDismiss, so the dialog stays until the caller's state changes.
 */
@Composable
internal fun ConfirmDialog(title: String, text: String, confirmLabel: String = "削除", onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
        title = { Text(title) },
        text = { Text(text) },
    )
}
