/*
 * Fetches one observation by id from the server on the IO dispatcher, rejects it unless the server
 * marks it shared, downloads its photos and stores it locally. The saved list is read once; its
 * entry with the same id supplies fallback photo paths and, for the user's own private post, the
 * location. The built Observation then replaces that entry or is appended, and the whole list is
 * written back.
 */
package jp.ixveno.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun sharedObservation(
    id: String,
    session: BiodiarySession,
    context: Context
): Observation = withContext(Dispatchers.IO) {
    // The id goes straight into the request path, so only 1 to 80 letters, digits, underscores or
    // hyphens pass; anything else throws IllegalArgumentException.
    require(id.matches(Regex("[A-Za-z0-9_-]{1,80}")))
    val response = BiodiaryApi.request(
        baseUrl = session.baseUrl,
        path = "/api/v1/observations/$id",
        token = session.token
    )
    val item = response.getJSONObject("observation")
    // A missing or false "shared" flag counts as not shared and throws IllegalStateException with
    // this message.
    check(item.optBoolean("shared")) { "この投稿は共有されていません" }
    val saved = ObservationStore.load(context).toMutableList()
    val existing = saved.firstOrNull { it.id == id }
    // At most four photos are taken from the shared post
    val photoUrls = item.optJSONArray("photoUrls")?.let { array ->
        List(minOf(4, array.length())) { index -> array.optString(index) }
    }.orEmpty().ifEmpty { listOf(item.optString("photoUrl")) }
    // The first photo is saved under the id itself and later ones get a suffix, so index 1 becomes
    // "id-photo2".
    val photoPaths = photoUrls.mapIndexed { index, photoUrl ->
        val fileName = if (index == 0) id else "$id-photo${index + 1}"
        BiodiaryApi.downloadPhoto(
            session = session,
            relativePath = photoUrl,
            context = context,
            observationId = fileName
        ) ?: existing?.photoPaths?.getOrNull(index).orEmpty()
    }
    // Only the main photo must exist; blank extra paths are kept as they are.
    check(photoPaths.firstOrNull().orEmpty().isNotBlank()) {
        "写真を取得できませんでした。再試行してください"
    }
    val tagValues = item.optJSONObject("tagValues")?.let { values ->
        values.keys().asSequence().associateWith { key ->
            val array = values.optJSONArray(key) ?: JSONArray()
            // Each tag becomes a list of strings, and a tag whose value is not an array becomes an
            // empty list.
            List(array.length(), array::optString)
        }
    }.orEmpty()
    val next = Observation(
        id = id,
        name = item.optString("name"),
        photoPath = photoPaths.first(),
        extraPhotoPaths = photoPaths.drop(1),
        dateMillis = item.optLong("dateMillis"),
        latitude = item.optDouble("latitude"),
        longitude = item.optDouble("longitude"),
        place = item.optString("place"),
        comment = item.optString("comment"),
        category = LifeCategory.fromStorage(item.optString("category")),
        species = item.optString("species"),
        speciesScientificName = item.optString("speciesScientificName"),
        genus = item.optString("genus"),
        family = item.optString("family"),
        order = item.optString("order"),
        tagValues = tagValues,
        isShared = true,
        ownerAccountId = item.optJSONObject("owner")?.optString("accountId").orEmpty(),
        ownerLoginName = item.optJSONObject("owner")?.optString("loginName").orEmpty(),
        locationPrivate = item.optBoolean("locationPrivate"),
        prefecture = item.optString("prefecture"),
        postedAt = item.optLong("createdAt"),
        likeCount = item.optInt("likeCount"),
        likedByMe = item.optBoolean("likedByMe")
    ).let { shared ->
        if (existing?.locationPrivate == true &&
            shared.locationPrivate &&
            shared.ownerAccountId == session.accountId
        ) {
            // Stored coordinates and place are kept only when both copies are location-private and
            // the session account owns the post.
            shared.copy(
                latitude = existing.latitude,
                longitude = existing.longitude,
                place = existing.place
            )
        } else {
            shared
        }
    }
    val replaceIndex = saved.indexOfFirst { it.id == id }
    // An existing entry is replaced in place, so list order is kept, and a new one goes to the
    // end.
    if (replaceIndex >= 0) saved[replaceIndex] = next else saved += next
    ObservationStore.replaceAll(context, saved)
    next
}
