package jp.ixveno.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// State accessors for the member profile dialog, the loader that fetches a page of a member's
// posts, and the refresh routine that runs that loader in a coroutine.

private fun getMember(memberState: MutableState<CommunityMember?>): CommunityMember? = memberState.value

private fun setMember(memberState: MutableState<CommunityMember?>, member: CommunityMember?) {

    memberState.value = member

}

private fun getPosts(postsState: MutableState<List<JSONObject>>): List<JSONObject> = postsState.value

private fun setPosts(postsState: MutableState<List<JSONObject>>, posts: List<JSONObject>) {

    postsState.value = posts

}

private fun getTotal(totalState: MutableState<Int?>): Int? = totalState.value

private fun setTotal(totalState: MutableState<Int?>, total: Int?) {

    totalState.value = total

}

private fun getNextOffset(nextOffsetState: MutableState<Int>): Int = nextOffsetState.value

private fun setNextOffset(nextOffsetState: MutableState<Int>, nextOffset: Int) {

    nextOffsetState.value = nextOffset

}

private fun getHasMore(hasMoreState: MutableState<Boolean>): Boolean = hasMoreState.value

private fun setHasMore(hasMoreState: MutableState<Boolean>, hasMore: Boolean) {

    hasMoreState.value = hasMore

}

private fun isBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

private fun setBusy(busyState: MutableState<Boolean>, busy: Boolean) {

    busyState.value = busy

}

private fun getError(errorState: MutableState<String>): String = errorState.value

private fun setError(errorState: MutableState<String>, error: String) {

    errorState.value = error

}

private suspend fun loadPosts(

    session: BiodiarySession,

    accountId: String,

    postsState: MutableState<List<JSONObject>>,

    totalState: MutableState<Int?>,

    nextOffsetState: MutableState<Int>,

    hasMoreState: MutableState<Boolean>,

    offset: Int

) {

    val response = BiodiaryApi.memberPosts(session, accountId, offset)

    // A response without an observations array counts as an empty page. At offset 0 that empties
    // the shown list.
    val loaded = response.optJSONArray("observations")?.let { array -> List(array.length()) { array.getJSONObject(it) } } ?: emptyList()

    // Later pages are appended to the loaded posts, dropping duplicates by id
    val merged = if (offset == 0) loaded else

        (getPosts(postsState) + loaded).distinctBy { it.optString("id") }

    setPosts(postsState, merged)

    // optInt and optBoolean fall back to 0 and false when a field is missing, so total is never
    // left null here and a missing hasMore reads as no further pages.
    setTotal(totalState, response.optInt("total"))

    setNextOffset(nextOffsetState, response.optInt("nextOffset"))

    setHasMore(hasMoreState, response.optBoolean("hasMore"))

}

private fun refresh(

    scope: CoroutineScope,

    busyState: MutableState<Boolean>,

    errorState: MutableState<String>,

    session: BiodiarySession,

    accountId: String,

    postsState: MutableState<List<JSONObject>>,

    totalState: MutableState<Int?>,

    nextOffsetState: MutableState<Int>,

    hasMoreState: MutableState<Boolean>,

    offset: Int = 0

) {

    // Only one load runs at a time. A call made while busy is dropped, not queued.
    if (isBusy(busyState)) return

    scope.launch {

        setBusy(busyState, true)

        // Cleared before each attempt so an earlier failure's message does not outlive a later
        // success.
        setError(errorState, "")

        runCatching {

            loadPosts(session, accountId, postsState, totalState, nextOffsetState, hasMoreState, offset)

        }.onFailure {

            // An exception without a message falls back to a fixed user-facing text.
            setError(errorState, it.message ?: "投稿を取得できませんでした")

        }

        // This runs after success and failure alike, since runCatching absorbs the exception, so
        // the busy flag clears either way.
        setBusy(busyState, false)

    }

}
