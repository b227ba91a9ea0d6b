/*
 * Replaces a comment's body with a PATCH request carrying only the body field, passing method,
 * payload and token positionally.
 */
package jp.ixveno.app

import org.json.JSONObject

internal suspend fun editComment(
    session: BiodiarySession,
    observationId: String,
    commentId: String,
    body: String
): org.json.JSONObject =
    BiodiaryApi.request(
        session.baseUrl,
        "/api/v1/observations/$observationId/comments/$commentId",
        "PATCH",
        JSONObject().put("body", body),
        session.token
    )
