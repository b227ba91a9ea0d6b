/*
 * Persists a snapshot copy of the current user tag groups through the tag group store.
 */
package jp.ixveno.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun saveTagGroups(context: Context, userTagGroups: SnapshotStateList<UserTagGroup>) {
    TagGroupStore.save(context, userTagGroups.toList())
}
