/*
 * Deletes one comment on an observation with a DELETE request and returns the response object as
 * is.
 */
package jp.ixveno.app

internal suspend fun deleteComment(
    session: BiodiarySession,
    observationId: String,
    commentId: String
): org.json.JSONObject =
    BiodiaryApi.request(
        session.baseUrl,
        "/api/v1/observations/$observationId/comments/$commentId",
        method = "DELETE",
        token = session.token
    )
