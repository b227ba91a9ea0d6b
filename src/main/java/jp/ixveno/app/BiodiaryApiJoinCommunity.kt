/*
 * Joins the community with the trimmed invite code and returns the account object; cachedPiTicket
 * is cleared only after that step succeeds.
 */
package jp.ixveno.app

import org.json.JSONObject

internal suspend fun joinCommunity(
    session: BiodiarySession,
    inviteCode: String
): org.json.JSONObject =
    BiodiaryApi.request(
        session.baseUrl,
        "/api/v1/community/join",
        "POST",
        JSONObject().put("inviteCode", inviteCode.trim()),
        session.token
    ).getJSONObject("account").also { BiodiaryApi.cachedPiTicket = null }
