/*
 * Fetches the session's current account and returns the response's account object.
 */
package jp.ixveno.app

internal suspend fun accountMe(session: BiodiarySession): org.json.JSONObject =
    BiodiaryApi.request(
        session.baseUrl,
        "/api/v1/account/me",
        token = session.token
    ).getJSONObject("account")
