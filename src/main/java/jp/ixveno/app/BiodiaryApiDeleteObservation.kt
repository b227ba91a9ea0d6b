/*
 * Deletes an observation by id and returns the response object as is.
 */
package jp.ixveno.app

internal suspend fun deleteObservation(
    session: BiodiarySession,
    id: String
): org.json.JSONObject =
    BiodiaryApi.request(session.baseUrl, "/api/v1/observations/$id", method = "DELETE", token = session.token)
