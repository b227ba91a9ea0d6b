/*
 * Renames the session's community with a PATCH on the IO dispatcher.
 */
package jp.ixveno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun BiodiaryApi.renameCommunity(session: BiodiarySession, name: String): JSONObject =
    withContext(Dispatchers.IO) {
        // getJSONObject throws a JSONException if the response lacks a community object.
        request(session.baseUrl, "/api/v1/community", "PATCH", JSONObject().put("name", name.trim()), session.token).getJSONObject("community")
    }
