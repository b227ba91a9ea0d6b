/*
 * Persists the tag groups by passing TagGroupStore a plain list copy of the state list.
 */
package jp.ixveno.app

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun saveTagGroupsChange(context: Context, userTagGroups: SnapshotStateList<UserTagGroup>) {
    TagGroupStore.save(context, userTagGroups.toList())
}
