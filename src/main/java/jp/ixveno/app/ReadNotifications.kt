/*
 * Marks notifications read by sending a PATCH on the IO dispatcher and returns the response object
 * as given.
 */
package jp.ixveno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun BiodiaryApi.readNotifications(throughId: Long?, ids: List<Long>, session: BiodiarySession): JSONObject = withContext(Dispatchers.IO) {
    // A non-null throughId takes priority: the body then carries all=true with throughId and
    // leaves out ids; only a null throughId sends the ids list.
    request(
        session.baseUrl,
        "/api/v1/notifications/read",
        "PATCH",
        if (throughId != null) JSONObject().put("all", true).put("throughId", throughId) else JSONObject().put("ids", JSONArray(ids)),
        session.token
    )
}
