/*
 * Fetches the reaction summary with the session's token on the IO dispatcher, returning an empty
 * array when the response holds no reactions array.
 */
package jp.ixveno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun BiodiaryApi.reactionSummary(session: BiodiarySession): JSONArray = withContext(Dispatchers.IO) {
    request(
        session.baseUrl,
        "/api/v1/observations/reactions/summary",
        token = session.token
    ).optJSONArray("reactions") ?: JSONArray()
}
