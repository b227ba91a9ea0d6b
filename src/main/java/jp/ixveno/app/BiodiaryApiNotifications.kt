/*
 * Fetches up to 30 notifications; a non-null before is appended as a before query parameter for
 * paging.
 */
package jp.ixveno.app

import org.json.JSONObject

private suspend fun notifications(session: BiodiarySession, before: Long?): JSONObject =
    BiodiaryApi.request(session.baseUrl, "/api/v1/notifications?limit=30${before?.let { "&before=$it" }.orEmpty()}", token = session.token)
