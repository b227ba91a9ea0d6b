/*
 * Fetches an observation's comments, adding a before query parameter only when before is non-null.
 */
package jp.ixveno.app

internal suspend fun comments(
    session: BiodiarySession,
    observationId: String,
    before: String?
): org.json.JSONObject =
    BiodiaryApi.request(
        session.baseUrl,
        "/api/v1/observations/$observationId/comments${before?.let { "?before=$it" }.orEmpty()}",
        token = session.token
    )
