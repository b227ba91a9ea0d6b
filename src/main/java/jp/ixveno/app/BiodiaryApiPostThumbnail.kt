/*
 * Downloads the photo at an item's photoUrl through downloadPhoto, passing the item's id, and
 * returns the result.
 */
package jp.ixveno.app

import android.content.Context
import org.json.JSONObject

private suspend fun postThumbnail(
    item: JSONObject,
    session: BiodiarySession,
    context: Context
): String {
    val id = item.optString("id")
    // A missing id is an empty string and fails this check.
    require(Regex("[A-Za-z0-9_-]{1,80}").matches(id))
    // A null result throws IllegalArgumentException.
    return requireNotNull(BiodiaryApi.downloadPhoto(session, item.optString("photoUrl"), context, id))
}
