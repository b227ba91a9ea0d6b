package jp.ixveno.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun countValue(count: MutableState<Int>) = count.value
private fun setCount(count: MutableState<Int>, value: Int) { count.value = value }
private fun isLiked(liked: MutableState<Boolean>) = liked.value
private fun setLiked(liked: MutableState<Boolean>, value: Boolean) { liked.value = value }

private fun isAvailable(available: MutableState<Boolean>) = available.value

fun setAvailable(available: MutableState<Boolean>, value: Boolean) { available.value = value }

private fun isBusy(busy: MutableState<Boolean>) = busy.value

fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun errorText(error: MutableState<String>) = error.value

fun setError(error: MutableState<String>, value: String) { error.value = value }
fun applyReaction(
    reaction: JSONObject,
    setCount: (Int) -> Unit,
    setLiked: (Boolean) -> Unit,
    onChanged: (JSONObject) -> Unit,
) {
    // A missing likeCount reads as 0 and a negative one is clamped to 0, so the count shown is
    // never below zero.
    setCount(reaction.optInt("likeCount").coerceAtLeast(0))
    setLiked(reaction.optBoolean("likedByMe"))
    onChanged(reaction)
}

private fun likeClick(
    own: Boolean,
    liked: Boolean,
    available: Boolean,
    error: String,
    session: BiodiarySession,
    observation: Observation,
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setAvailable: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setCount: (Int) -> Unit,
    setLiked: (Boolean) -> Unit,
    onChanged: (JSONObject) -> Unit,
) {
    // Taps made while a request is still running are dropped rather than queued.
    if (isBusy()) return
    // While likes are unavailable or an error is shown, a click re-fetches the state instead of toggling it.
    val method = when {
        !available || error.isNotBlank() -> "GET"
        // This comes after the re-fetch check, so on one's own post a tap can still retry a failed
        // load but never toggles.
        own -> return
        liked -> "DELETE"
        else -> "PUT"
    }
    scope.launch {
        observationLikeRequest(
            session = session,
            observation = observation,
            method = method,
            isBusy = isBusy,
            setBusy = setBusy,
            setAvailable = setAvailable,
            setError = setError,
            setCount = setCount,
            setLiked = setLiked,
            onChanged = onChanged,
        )
    }
}

private fun likeDescription(error: String, count: Int, liked: Boolean, own: Boolean): String {
    return when {
        // The error text takes precedence over the other states, matching likeClick, where a tap
        // in that state re-fetches.
        error.isNotBlank() -> "$error。タップして再取得"
        own -> "いいね $count 件。自分の投稿にはいいねを付けられません"
        liked -> "いいね $count 件。タップして取り消し"
        else -> "いいね $count 件。タップしていいね"
    }
}
