/*
 * Deletes a user tag group everywhere it appears. It removes the group from stored observations
 * and reloads the observation list from the store's result. It then drops the group from the
 * in-memory groups and both selection maps, saves the remaining groups and clears the dialog
 * state.
 */
package jp.ixveno.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun deleteTagGroup(
    context: Context,
    target: UserTagGroup,
    observations: SnapshotStateList<Observation>,
    userTagGroups: SnapshotStateList<UserTagGroup>,
    selectedGroupIds: MutableState<Set<String>>,
    selectedGroupValues: MutableState<Map<String, Set<String>>>,
    manageTagGroupId: MutableState<String?>,
    deleteGroupTarget: MutableState<UserTagGroup?>,
) {
    val updatedObservations = ObservationStore.removeTagGroup(context, target.id)
    observations.clear()
    observations.addAll(updatedObservations)
    userTagGroups.removeAll { it.id == target.id }
    selectedGroupIds.value = selectedGroupIds.value - target.id
    selectedGroupValues.value = selectedGroupValues.value - target.id
    // The groups are saved after the removal, so the persisted list no longer includes the target.
    TagGroupStore.save(context, userTagGroups.toList())
    if (manageTagGroupId.value == target.id) manageTagGroupId.value = null
    deleteGroupTarget.value = null
}
