package jp.ixveno.app

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

/** One record: photos, date, place, category, taxonomy, tags and comment; for shared posts the community parts. */
@Composable
internal fun ObservationDetail(
    observation: Observation,
    onDevice: Boolean,
    session: BiodiarySession?,
    members: List<CommunityMember>,
    userTagGroups: List<UserTagGroup>,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    onProfileClick: (String) -> Unit,
    onReaction: (JSONObject) -> Unit,
    onCollectAllPhotos: () -> Unit,
    onTagsChange: (List<String>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val likesBusy = remember(observation.id) { mutableStateOf(false) }
    val likeError = remember(observation.id) { mutableStateOf("") }
    val likeCount = remember(observation.id) { mutableStateOf(observation.likeCount) }
    val likedByUser = remember(observation.id) { mutableStateOf(observation.likedByMe) }
    val likeAvailable = remember(observation.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("戻る") }
            Text(observation.name.ifBlank { "名称未設定" }, style = MaterialTheme.typography.titleLarge)
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            observation.photoPaths.filter { it.isNotBlank() }.forEachIndexed { index, path ->
                AsyncImage(model = File(path), contentDescription = "写真${index + 1}", modifier = Modifier.size(160.dp), contentScale = ContentScale.Crop)
            }
        }
        Text("日時：${socialDate(observation.dateMillis)}（${observation.season.label}・${TimeBand.fromDate(observation.dateMillis).label}）")
        Text(
            if (observation.locationPrivate) "場所：${observation.prefecture.ifBlank { "非公開" }}（詳しい場所は非公開）"
            else "場所：${observation.place.ifBlank { observation.prefecture }.ifBlank { "未入力" }}"
        )
        Text("分類：${observation.category.label}", color = observation.category.color)
        listOf("種" to observation.species, "学名" to observation.speciesScientificName, "属" to observation.genus, "科" to observation.family, "目" to observation.order)
            .filter { it.second.isNotBlank() }
            .forEach { (label, value) -> Text("$label：$value", style = MaterialTheme.typography.bodySmall) }
        observation.tagValues.filterValues { it.isNotEmpty() }.forEach { (groupId, values) ->
            val groupName = userTagGroups.firstOrNull { it.id == groupId }?.name
                ?: if (groupId == TagGroupStore.LEGACY_GROUP_ID) TagGroupStore.LEGACY_GROUP_NAME else "タグ"
            Text("$groupName：${values.joinToString("、")}", style = MaterialTheme.typography.bodySmall)
        }
        if (observation.comment.isNotBlank()) Text(observation.comment)
        if (onDevice) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onEdit) { Text("編集") }
                OutlinedButton(onClick = onDelete) { Text("削除") }
                if (session != null && (observation.ownerAccountId.isBlank() || observation.ownerAccountId == session.accountId)) {
                    OutlinedButton(onClick = onShare) { Text(if (observation.isShared) "共有を停止" else "共有する") }
                }
            }
        }
        if (observation.isShared && observation.ownerAccountId.isNotBlank()) {
            val owner = members.firstOrNull { it.accountId == observation.ownerAccountId }
                ?: CommunityMember(observation.ownerAccountId, loginName = observation.ownerLoginName)
            SocialPostHeader(
                observation = observation,
                member = owner,
                likeState = listOf(SocialReactionSummary(observation.likeCount, observation.likedByMe)),
                session = session,
                onProfileClick = onProfileClick,
                onLikeToggle = {
                    if (session != null) scope.launch {
                        changeObservationReaction(likesBusy, likeError, session, observation, if (observation.likedByMe) "DELETE" else "PUT", onReaction, likeCount, likedByUser, likeAvailable)
                    }
                },
                onDeleteObservation = onDelete,
                onCollectAllPhotos = onCollectAllPhotos,
                enableCollectForMember = true,
            )
            if (likeError.value.isNotBlank()) Text(likeError.value, color = Color(0xFFFFAAAA), style = MaterialTheme.typography.bodySmall)
            ObservationLikes(observation, session, onReaction)
            if (session != null) {
                SocialTagEditor(
                    observation = observation,
                    member = members.firstOrNull { it.accountId == session.accountId } ?: CommunityMember(session.accountId, displayName = session.displayName),
                    availableTags = userTagGroups.flatMap { group -> group.tags.map { SocialCatalogTag(group.name, it.name) } },
                    onChange = onTagsChange,
                    onDelete = {},
                )
            }
            ObservationComments(observation, session, members, onProfileClick)
        }
    }
}
