/*
 * Calls an observation's likes endpoint with the session token and returns the response's reaction
 * object.
 */
package jp.ixveno.app

import org.json.JSONObject

private suspend fun likes(
    method: String,
    session: BiodiarySession,
    observationId: String
): JSONObject {
    // Any other method throws IllegalArgumentException before a request is sent.
    require(method in listOf("GET", "PUT", "DELETE"))
    return BiodiaryApi.request(
        session.baseUrl,
        "/api/v1/observations/$observationId/likes",
        method,
        token = session.token
    ).getJSONObject("reaction")
}
