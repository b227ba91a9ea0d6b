/*
 * Draws a bell icon with an unread badge. Tapping it opens a dialog listing the signed-in
 * community member's notifications, with buttons to refresh, mark all as read and page to older
 * entries. All mutable data lives in remembered states that are handed to the NotificationBell
 * helpers. The composable only reads those states back to decide what to show and which buttons to
 * enable. A lifecycle-aware effect keeps the badge current by reloading in the background. Each
 * entry is drawn by NotificationRow from its raw JSONObject.
 */
package jp.ixveno.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
fun NotificationBell(
    session: BiodiarySession?,
    members: List<CommunityMember>,
    onObservation: (Observation) -> Unit,
) {
    // Everything below is remembered inside this key group, so a new session token discards the
    // list, counts, cursor and open flag. A different account never starts from the previous
    // account's notifications.
    key(session?.token) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // The helpers in NotificationBell*.kt take these states themselves.
    val openState = remember { mutableStateOf(false) }
    // Set while a request is in flight. Every load and every button checks it, so at most one
    // request started here runs at a time.
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf("") }
    val notificationsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val unreadState = remember { mutableStateOf(0) }
    // The newest notification id is needed by the mark-all-read button, which stays disabled while
    // this is 0.
    val newestIdState = remember { mutableLongStateOf(0L) }
    // A value of 0 means there is no older page. Any positive value is both the cursor for the
    // next load and the switch that shows the "さらに表示" row.
    val nextBeforeState = remember { mutableStateOf(0L) }
    // This separates "never fetched" from "fetched and empty", so the empty message cannot appear
    // before the first response.
    val loadedState = remember { mutableStateOf(false) }
    var open by openState
    val busy by busyState
    val error by errorState
    var notifications by notificationsState
    val unreadCount by unreadState
    val newestId by newestIdState
    val nextBefore by nextBeforeState
    val loaded by loadedState
    // The item action receives this State rather than the lambda, so a click runs whatever
    // callback the caller passed most recently.
    val currentOnObservation = rememberUpdatedState(onObservation)
    // The vector is built once per key group, in a 24×24 viewport, from two closed subpaths filled
    // white.
    val bellIcon = remember {
        ImageVector.Builder("通知", 24.dp, 24.dp, 24f, 24f)
            .addPath(
                pathData = PathBuilder().apply {
                    moveTo(12f, 22f)
                    curveTo(13.1f, 22f, 14f, 21.1f, 14f, 20f)
                    lineTo(10f, 20f)
                    curveTo(10f, 21.1f, 10.9f, 22f, 12f, 22f)
                    close()
                    moveTo(18f, 16f)
                    lineTo(18f, 10f)
                    curveTo(18f, 6.9f, 16.4f, 4.4f, 13.5f, 3.7f)
                    lineTo(13.5f, 3f)
                    curveTo(13.5f, 2.2f, 12.8f, 1.5f, 12f, 1.5f)
                    curveTo(11.2f, 1.5f, 10.5f, 2.2f, 10.5f, 3f)
                    lineTo(10.5f, 3.7f)
                    curveTo(7.6f, 4.4f, 6f, 6.9f, 6f, 10f)
                    lineTo(6f, 16f)
                    lineTo(4f, 18f)
                    lineTo(4f, 19f)
                    lineTo(20f, 19f)
                    lineTo(20f, 18f)
                    close()
                }.nodes,
                fill = SolidColor(Color.White),
            )
            .build()
    }

    // The call returns without loading when there is no session, the user is not a member, or a
    // load is already running. A null cursor asks for the first page; a positive cursor is
    // forwarded as is for older entries.
    suspend fun loadNotifications(cursor: Long? = null) {
        if (session == null || !session.communityMember || busy) return
        notificationBellContentLoad(session, busyState, errorState, notificationsState, unreadState, newestIdState, nextBeforeState, loadedState, cursor)
    }

    // Polls once a minute while resumed and the dialog is closed; restarts when the lifecycle state changes.
    LaunchedEffect(session?.token, session?.communityMember, lifecycleState) {
        // When lifecycleState leaves RESUMED the effect restarts and ends here, which stops
        // polling. When it returns to RESUMED the loop starts again and loads at once, before its
        // first 60-second wait.
        if (session?.communityMember != true || !lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) {
            return@LaunchedEffect
        }
        while (true) {
            // The open flag is read on every pass. While the dialog is showing, the pass only
            // waits, so loads come from the dialog's own buttons.
            if (!open) loadNotifications()
            delay(60_000)
        }
    }

    // The dialog is opened first and the load is launched after it, so the progress bar is visible
    // inside the dialog during the fetch.
    IconButton(onClick = {
        open = true
        scope.launch {
            loadNotifications()
        }
    }) {
        BadgedBox(badge = {
            if (unreadCount > 0) {
                Badge(containerColor = Color(0xFFCE4242), contentColor = Color.White) {
                    // The badge text is capped: 150 unread shows "99+", while 99 shows "99".
                    Text(if (unreadCount > 99) "99+" else unreadCount.toString())
                }
            }
        }) {
            // The spoken description carries the full, uncapped count.
            Icon(
                imageVector = bellIcon,
                contentDescription = "通知を開く・未読${unreadCount}件",
                tint = Color.White,
            )
        }
    }

    if (open) {
        // Both outside dismissal and the close button are ignored while busy, so the dialog stays
        // open until the running request finishes.
        AlertDialog(
            onDismissRequest = { if (!busy) open = false },
            confirmButton = {
                TextButton(onClick = { open = false }, enabled = !busy) { Text("閉じる") }
            },
            title = { Text("通知") },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 540.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // A missing session and a non-member each get their own message. The early
                    // return skips the counts, buttons and list.
                    if (session == null || !session.communityMember) {
                        Text(
                            if (session == null) "ログインすると通知を確認できます。"
                            else "コミュニティに参加すると、コメント・返信・いいねの通知を確認できます。",
                        )
                        return@Column
                    }
                    Text("未読${unreadCount}件", style = MaterialTheme.typography.bodySmall)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton(onClick = {
                            scope.launch {
                                // Clearing first means the reload starts from an empty list
                                // instead of showing the old entries until the response arrives.
                                notifications = emptyList()
                                loadNotifications()
                            }
                        }, enabled = !busy) { Text("更新") }
                        TextButton(onClick = {
                            scope.launch { notificationBellMarkRead(session, busyState, errorState, newestIdState, unreadState, notificationsState) }
                        }, enabled = !busy && unreadCount > 0 && newestId > 0L) {
                            Text("すべて既読")
                        }
                    }
                    if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    if (error.isNotBlank()) {
                        Text(error, color = Color(0xFFFF9B9B), style = MaterialTheme.typography.bodySmall)
                    }
                    // This needs loaded, an empty list and no request running. Right after "更新"
                    // clears the list the message is hidden, because busy is true during the
                    // reload.
                    if (loaded && notifications.isEmpty() && !busy) Text("通知はまだありません。")
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 410.dp),
                    ) {
                        // Rows are keyed by the numeric id, so entries keep their identity when
                        // another page is appended below them.
                        items(notifications, key = { it.getLong("id") }) { item ->
                            NotificationRow(
                                item = item,
                                memberById = members.associateBy { it.accountId },
                                gold = SocialGold,
                                onClick = NotificationBellItemAction(scope, context, session, item, busyState, errorState, unreadState, notificationsState, openState, currentOnObservation),
                            )
                        }
                        // The paging row is the list's last item and exists only while a cursor is
                        // known. Clicking it loads the page before that cursor.
                        if (nextBefore > 0L) {
                            item {
                                TextButton(
                                    onClick = { scope.launch { loadNotifications(nextBefore) } },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy,
                                ) { Text("さらに表示") }
                            }
                        }
                    }
                }
            },
        )
    }
    }
}

/**
 * Draws one notification as a clickable card. An unread entry gets the brighter background, a gold
 * border and the "新" badge; a read entry gets muted colours and no badge.
 */
@Composable
private fun NotificationRow(
    item: JSONObject,
    memberById: Map<String, CommunityMember>,
    gold: Color,
    onClick: () -> Unit,
) {
    val read = item.optBoolean("read")
    // A blank or missing summary falls back to "通知". A blank taxon snapshot likewise falls back to
    // "投稿" on the next lines.
    val summary = item.optString("summary").ifBlank { "通知" }

    // createdAt is read twice. Here it is text for the time label; below, optLong gives
    // dateMillis, which is 0 when the value is not numeric.
    val time = notificationTime(item.optString("createdAt"))
    val taxon = item.optString("taxonSnapshot").ifBlank { "投稿" }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = if (read) Color(0xFF0D211A) else Color(0xFF173026),
        ),
        border = BorderStroke(1.dp, if (read) Color(0xFF26453A) else gold),
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Observation is assembled only from notification fields so the thumbnail has
            // something to render. Its photo path is empty and its coordinates are zero.
            ObservationThumbnail(
                observation = Observation(
                    id = item.optString("observationId"),
                    name = taxon,
                    photoPath = "",
                    dateMillis = item.optLong("createdAt"),
                    latitude = 0.0,
                    longitude = 0.0,
                    comment = summary,
                    ownerLoginName = item.optString("actorName"),
                ),
                size = 52,
            )
            // Weight 1 gives the text column all remaining width, which keeps the unread badge
            // pinned to the card's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(summary, style = MaterialTheme.typography.bodyMedium)
                Text(
                    time,
                    style = MaterialTheme.typography.labelSmall,
                    color = Color(0xFFAFC0B6),
                    maxLines = 1,
                )
            }
            if (!read) {
                Badge(containerColor = gold, contentColor = Color(0xFF07100D)) {
                    Text("新", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Returns null for an absent key, a JSON null, or any value that is not positive. For example 42
 * gives 42, while 0, -5 or a non-numeric string (optLong yields 0) give null.
 */
private fun JSONObject.optNullableLong(name: String): Long? =
    if (isNull(name)) null else optLong(name).takeIf { it > 0L }

// createdAt comes as epoch milliseconds; anything else is shown as it is.
internal fun notificationTime(createdAt: String): String = createdAt.toLongOrNull()?.let(::socialDate) ?: createdAt
