/*
 * Sends a PATCH with the new display name and message to the session's own account endpoint, on
 * the IO dispatcher, and returns the JSON that the request helper gives back.
 */
package jp.ixveno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun updateAccount(
    session: BiodiarySession,
    displayName: String,
    message: String
): JSONObject = withContext(Dispatchers.IO) {
    BiodiaryApi.request(
        baseUrl = session.baseUrl,
        path = "/api/v1/account/me",
        method = "PATCH",
        body = JSONObject()
            .put("displayName", displayName)
            .put("message", message),
        token = session.token
    )
}
