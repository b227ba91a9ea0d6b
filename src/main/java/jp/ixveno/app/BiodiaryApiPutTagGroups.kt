/*
 * Sends the full list of tag groups in one PUT with the session token and returns the response.
 */
package jp.ixveno.app

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun putTagGroups(session: BiodiarySession, groups: List<UserTagGroup>): JSONObject =
    BiodiaryApi.request(session.baseUrl, "/api/v1/tag-groups", "PUT", JSONObject().put("groups", JSONArray().apply {
        // Each group becomes an object with id, name and tags, in list order; for example, a group
        // with two tags gets a two-element tags array.
        groups.forEach { group ->
            put(JSONObject().put("id", group.id).put("name", group.name).put("tags", JSONArray().apply {
                // Each tag sends only its name and colorHex.
                group.tags.forEach { put(JSONObject().put("name", it.name).put("colorHex", it.colorHex)) }
            }))
        }
    }), session.token)
