/*
 * Builds the encyclopedia screen: season, time-band and tag filters over the records, the matching
 * records grouped by life category, and an editor for tag groups. filterGroups and
 * filterObservations are pure helpers that EncyclopediaTab calls on each composition. The filter
 * selections, the group whose tag form is open and the pending delete targets are MutableStates
 * owned by the caller, which shows the delete dialogs. Edits made in TagGroupEditor go through
 * saveGroups: they are written to the store, read back into the shared list, then passed to
 * sendTagGroups.
 */
package jp.ixveno.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.launch

/** The user's tag groups, plus the "メモ" group when old records still carry its tags. */
internal fun filterGroups(userTagGroups: List<UserTagGroup>, observations: List<Observation>): List<UserTagGroup> {
    // Collects every distinct value that any record holds under the legacy group id, in first-seen
    // order.
    val legacy = observations.flatMap { it.tagValues[TagGroupStore.LEGACY_GROUP_ID].orEmpty() }.distinct()
    // The legacy group is added only when some record still has such a value and the user's list
    // has no group with that id. Otherwise the list comes back unchanged.
    if (legacy.isEmpty() || userTagGroups.any { it.id == TagGroupStore.LEGACY_GROUP_ID }) return userTagGroups
    // Each legacy value becomes a tag with the fixed default colour, the same colour the tag
    // editor starts with.
    return userTagGroups + UserTagGroup(TagGroupStore.LEGACY_GROUP_ID, TagGroupStore.LEGACY_GROUP_NAME, legacy.map { TagDefinition(it, "#719B78") })
}

/**
 * Records in the chosen seasons and time bands (none chosen: all); each chosen group keeps the records
 * with one of its chosen tags, or with any of its tags when none is chosen.
 */
internal fun filterObservations(
    observations: List<Observation>,
    seasons: Set<Season>,
    timeBands: Set<TimeBand>,
    groupIds: Set<String>,
    groupValues: Map<String, Set<String>>,
): List<Observation> = observations.filter { observation ->
    (seasons.isEmpty() || observation.season in seasons) &&
        (timeBands.isEmpty() || TimeBand.fromDate(observation.dateMillis) in timeBands) &&
        groupIds.all { groupId ->
            val values = observation.tagValues[groupId].orEmpty()
            // Only ids in groupIds are tested, and an empty groupIds passes every record. Example:
            // with group "habitat" chosen and no tags chosen, any record holding a habitat value
            // passes. With {"forest"} chosen, a record tagged ["forest","river"] passes and one
            // tagged ["river"] does not.
            val wanted = groupValues[groupId].orEmpty()
            if (wanted.isEmpty()) values.isNotEmpty() else values.any { it in wanted }
        }
}

/**
 * Draws a square of the given size in dp with rounded corners and a border in the category colour.
 * It shows the photo cropped to fill, or, without one, the first character of the name, or "?" for
 * a blank name.
 */
@Composable
internal fun ObservationThumbnail(observation: Observation, size: Int) {
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape(6.dp)).border(2.dp, observation.category.color, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The file check runs on every composition, so a photo missing from disk falls back to the
        // letter.
        if (observation.photoPath.isNotBlank() && File(observation.photoPath).isFile) {
            AsyncImage(model = File(observation.photoPath), contentDescription = observation.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(observation.name.take(1).ifBlank { "?" }, color = observation.category.color)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EncyclopediaTab(
    observations: SnapshotStateList<Observation>,
    userTagGroups: SnapshotStateList<UserTagGroup>,
    selectedSeasons: MutableState<Set<Season>>,
    selectedTimeBands: MutableState<Set<TimeBand>>,
    selectedGroupIds: MutableState<Set<String>>,
    selectedGroupValues: MutableState<Map<String, Set<String>>>,
    manageTagGroupId: MutableState<String?>,
    deleteGroupTarget: MutableState<UserTagGroup?>,
    deleteTagTarget: MutableState<Pair<UserTagGroup, TagDefinition>?>,
    sendTagGroups: () -> Unit,
    onRecord: () -> Unit,
    onOpen: (Observation) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // groups may include the synthesized legacy group, which is not in userTagGroups. Chips and
    // the editor's list use groups.
    val groups = filterGroups(userTagGroups, observations)
    // The visible list is recomputed from the current selections on every composition; nothing is
    // cached.
    val visible = filterObservations(observations, selectedSeasons.value, selectedTimeBands.value, selectedGroupIds.value, selectedGroupValues.value)
    // Saved groups are read back, so the store's rules (blank tags dropped, unnamed groups) show at once.
    val saveGroups: (Boolean) -> Unit = { groupAdded ->
        scope.launch {
            // Which store call runs depends on whether a group was added (true) or tags changed
            // (false).
            if (groupAdded) saveTagGroups(context, userTagGroups) else saveTagGroupsChange(context, userTagGroups)
            val stored = TagGroupStore.load(context)
            // clear followed by addAll replaces the contents in place, so every holder of this
            // SnapshotStateList sees the stored groups.
            userTagGroups.clear()
            userTagGroups.addAll(stored)
            // Sending happens only after the reload, so the server receives the stored form of the
            // groups.
            sendTagGroups()
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Button(onClick = onRecord) { Text("観察を記録") }
        Text("季節", style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip toggles its season in or out of the set. An empty set means no season
            // filter; time bands below work the same way.
            Season.entries.forEach { season ->
                FilterChip(selected = season in selectedSeasons.value, onClick = {
                    selectedSeasons.value = if (season in selectedSeasons.value) selectedSeasons.value - season else selectedSeasons.value + season
                }, label = { Text("${season.label}（${season.range}）") })
            }
        }
        Text("時間帯", style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TimeBand.entries.forEach { band ->
                FilterChip(selected = band in selectedTimeBands.value, onClick = {
                    selectedTimeBands.value = if (band in selectedTimeBands.value) selectedTimeBands.value - band else selectedTimeBands.value + band
                }, label = { Text(band.label) })
            }
        }
        if (groups.isNotEmpty()) Text("タグ", style = MaterialTheme.typography.labelMedium)
        groups.forEach { group ->
            val groupSelected = group.id in selectedGroupIds.value
            // Deselecting a group hides its tag chips but keeps its chosen tags in
            // selectedGroupValues. filterObservations ignores them until the group is chosen
            // again.
            FilterChip(selected = groupSelected, onClick = {
                selectedGroupIds.value = if (groupSelected) selectedGroupIds.value - group.id else selectedGroupIds.value + group.id
            }, label = { Text(group.name) })
            if (groupSelected) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The tag name serves as both key and label, so selections are matched by name.
                group.tags.map { FilterTag(it.name, it.name, it.colorHex) }.forEach { tag ->
                    val values = selectedGroupValues.value[group.id].orEmpty()
                    // Only this group's entry is rewritten, with the tapped tag toggled; other
                    // groups keep their selections.
                    FilterChip(selected = tag.key in values, onClick = {
                        selectedGroupValues.value = selectedGroupValues.value + (group.id to if (tag.key in values) values - tag.key else values + tag.key)
                    }, label = { Text(tag.label) }, border = BorderStroke(1.dp, tagColor(tag.colorHex)))
                }
            }
        }
        if (visible.isEmpty()) Text("条件に合う記録はありません")
        // Categories are listed in enum order. A category with no visible records gets no header.
        LifeCategory.entries.forEach { category ->
            val items = visible.filter { it.category == category }
            if (items.isNotEmpty()) Text("${category.label}（${items.size}件）", color = category.color, style = MaterialTheme.typography.titleSmall)
            items.forEach { observation ->
                Row(Modifier.fillMaxWidth().clickable { onOpen(observation) }, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ObservationThumbnail(observation, 56)
                    Column {
                        Text(observation.name.ifBlank { "名称未設定" })
                        Text("${socialDate(observation.dateMillis)}・${observation.season.label}・${TimeBand.fromDate(observation.dateMillis).label}", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        // The editor receives groups for display, legacy group included, and userTagGroups as the
        // list it changes.
        TagGroupEditor(groups, userTagGroups, manageTagGroupId, deleteGroupTarget, deleteTagTarget, saveGroups)
    }
}

// Adds groups and coloured tags; a tap on a tag or "削除" asks before anything is deleted.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagGroupEditor(
    groups: List<UserTagGroup>,
    userTagGroups: SnapshotStateList<UserTagGroup>,
    manageTagGroupId: MutableState<String?>,
    deleteGroupTarget: MutableState<UserTagGroup?>,
    deleteTagTarget: MutableState<Pair<UserTagGroup, TagDefinition>?>,
    saveGroups: (Boolean) -> Unit,
) {
    // The form fields live only in this composable. newColor starts at the default colour and
    // keeps the last entry after a tag is saved.
    var newGroup by remember { mutableStateOf("") }
    var newTag by remember { mutableStateOf("") }
    var newColor by remember { mutableStateOf("#719B78") }
    Text("タググループ", style = MaterialTheme.typography.titleMedium)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(newGroup, { newGroup = it }, label = { Text("新しいグループ名") }, modifier = Modifier.weight(1f))
        // The id comes from TagGroupStore.newId and the name is trimmed. The field clears before
        // the save runs.
        Button(onClick = {
            userTagGroups.add(UserTagGroup(TagGroupStore.newId(), newGroup.trim()))
            newGroup = ""
            saveGroups(true)
        }) { Text("グループを追加") }
    }
    groups.forEach { group ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(group.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            // The legacy group gets no add-tag button. When it is synthesized it is not in
            // userTagGroups, so a tag could not be stored on it, but it can still be chosen for
            // deletion.
            if (group.id != TagGroupStore.LEGACY_GROUP_ID) {
                // Tapping the open group again closes its form and tapping another group moves the
                // form there, so at most one tag form is open.
                TextButton(onClick = { manageTagGroupId.value = group.id.takeIf { manageTagGroupId.value != it } }) { Text("タグを追加") }
            }
            TextButton(onClick = { deleteGroupTarget.value = group }) { Text("グループを削除") }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            group.tags.forEach { tag ->
                InputChip(
                    selected = false,
                    onClick = { deleteTagTarget.value = group to tag },
                    label = { Text(tag.name) },
                    trailingIcon = { Icon(Icons.Default.Close, "${tag.name}を削除") },
                    border = BorderStroke(1.dp, tagColor(tag.colorHex)),
                )
            }
        }
        if (manageTagGroupId.value == group.id) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(newTag, { newTag = it }, label = { Text("タグ名") }, modifier = Modifier.weight(1f))
                OutlinedTextField(newColor, { newColor = it }, label = { Text("色") }, modifier = Modifier.weight(0.6f))
            }
            // The tag is appended to the group with the same id in userTagGroups. If no group
            // matches, nothing is added but the save still runs. Duplicate tag names are not
            // checked here.
            Button(onClick = {
                val index = userTagGroups.indexOfFirst { it.id == group.id }
                if (index >= 0) userTagGroups[index] = userTagGroups[index].copy(tags = userTagGroups[index].tags + TagDefinition(newTag.trim(), newColor.trim()))
                newTag = ""
                saveGroups(false)
            }) { Text("タグを保存") }
        }
    }
}
