/*
 * Posts a comment body to an observation. A null parentId is sent as an explicit JSON null,
 * because a plain null put would drop the key.
 */
package jp.ixveno.app

import org.json.JSONObject

private suspend fun postComment(
    session: BiodiarySession,
    observationId: String,
    body: String,
    parentId: String?
): JSONObject = BiodiaryApi.request(
    session.baseUrl, "/api/v1/observations/$observationId/comments", "POST",
    JSONObject().put("body", body).put("parentId", parentId ?: JSONObject.NULL),
    session.token
)
