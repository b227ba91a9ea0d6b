/*
 * Fetches the shared observation whose id is the item's "id" string and passes it to
 * onObservation; any failure, a missing id included, becomes an error message.
 */
package jp.ixveno.app

import android.content.Context
import org.json.JSONObject

internal suspend fun openSharedObservation(
    context: Context,
    session: BiodiarySession,
    item: JSONObject,
    onObservation: (Observation) -> Unit,
    setError: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    setBusy(true)
    setError("")
    runCatching { BiodiaryApi.sharedObservation(context, session, item.getString("id")) }
        .onSuccess(onObservation)
        .onFailure { setError(it.message ?: "投稿を開けませんでした") }
    setBusy(false)
}
