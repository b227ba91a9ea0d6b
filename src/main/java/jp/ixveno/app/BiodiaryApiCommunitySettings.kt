/*
 * Fetches the community settings and returns the response's community object.
 */
package jp.ixveno.app

internal suspend fun communitySettings(
    session: BiodiarySession,
): org.json.JSONObject =
    BiodiaryApi.request(session.baseUrl, "/api/v1/community", token = session.token).getJSONObject("community")
