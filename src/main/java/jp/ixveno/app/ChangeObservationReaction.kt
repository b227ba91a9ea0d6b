/*
 * Sends the reaction action for an observation to the API while marking the UI busy. On success it
 * applies the returned stats to the count, the liked flag and the caller's callback, and marks
 * likes as available.
 */
package jp.ixveno.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun changeObservationReaction(
    likesBusy: MutableState<Boolean>,
    likeError: MutableState<String>,
    session: BiodiarySession,
    observation: Observation,
    action: String,
    onStatsChanged: (JSONObject) -> Unit,
    likeCount: MutableState<Int>,
    likedByUser: MutableState<Boolean>,
    likeAvailable: MutableState<Boolean>,
) {
    likesBusy.value = true
    likeError.value = ""
    runCatching { BiodiaryApi.likes(session, observation.id, action) }
        .onSuccess { stats -> applyReaction(stats, { likeCount.value = it }, { likedByUser.value = it }, onStatsChanged); likeAvailable.value = true }
        .onFailure { error -> likeError.value = error.message ?: "いいねを変更できませんでした" }
    // Busy is cleared after either outcome, because runCatching keeps failures from escaping.
    likesBusy.value = false
}
