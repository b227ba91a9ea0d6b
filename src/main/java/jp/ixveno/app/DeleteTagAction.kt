/*
 * Removes one tag everywhere it appears: observations are rewritten through ObservationStore, the
 * tag leaves its group, the group's selection drops it, groups are saved, and the delete prompt is
 * cleared.
 */
package jp.ixveno.app

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

// タグ削除時に観測・タググループ・選択状態をまとめて整理する補助処理。
internal suspend fun deleteTagAction(
    context: Context,
    group: UserTagGroup,
    tag: TagDefinition,
    observations: SnapshotStateList<Observation>,
    userTagGroups: SnapshotStateList<UserTagGroup>,
    selectedGroupValues: MutableState<Map<String, Set<String>>>,
    deleteTagTarget: MutableState<Pair<UserTagGroup, TagDefinition>?>
) {
    // The list is replaced wholesale with the store's returned observations rather than edited
    // entry by entry.
    val updatedObservations = ObservationStore.removeTag(context, group.id, tag.name)
    observations.clear()
    observations.addAll(updatedObservations)

    val index = userTagGroups.indexOfFirst { it.id == group.id }
    if (index >= 0) {
        // Groups are replaced by a copy at the same index, which records a change in the state
        // list; an unknown group id is skipped.
        userTagGroups[index] = userTagGroups[index].copy(
            tags = userTagGroups[index].tags.filterNot { it.name == tag.name }
        )
    }

    // Example: selection {a, b} minus b gives {a}; removing a name not selected leaves it
    // unchanged.
    val nextGroupValues = selectedGroupValues.value[group.id].orEmpty() - tag.name
    val nextSelectedGroupValues = selectedGroupValues.value.toMutableMap()
    // An emptied selection removes the group key instead of keeping an empty set.
    if (nextGroupValues.isEmpty()) {
        nextSelectedGroupValues.remove(group.id)
    } else {
        nextSelectedGroupValues[group.id] = nextGroupValues
    }
    selectedGroupValues.value = nextSelectedGroupValues
    // Saved after the in-memory edit, so the stored groups no longer hold the tag.
    TagGroupStore.save(context, userTagGroups.toList())
    deleteTagTarget.value = null
}
