/*
 * Fetches one page of up to 20 observations by a community member, starting at the given offset.
 */
package jp.ixveno.app

import org.json.JSONObject

private suspend fun memberPosts(
    accountId: String,
    session: BiodiarySession,
    offset: Int
): JSONObject {
    // The id goes into the path, so it must be BD- plus 8 to 12 uppercase hex characters, such as
    // BD-0A1B2C3D.
    require(Regex("BD-[A-F0-9]{8,12}").matches(accountId))
    return BiodiaryApi.request(session.baseUrl, "/api/v1/community/members/$accountId/observations?limit=20&offset=$offset", token = session.token)
}
