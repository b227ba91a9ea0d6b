/*
 * Fetches up to 500 observations from the server, downloads their photos and merges the result
 * into the observations stored on the device, returning the merged list. Tag groups embedded in
 * each observation are folded into the locally stored tag groups by id. Remote items replace local
 * ones with the same id, while local entries with a non-blank ownerAccountId that the response no
 * longer lists are dropped. Photo files that the merge leaves unreferenced are deleted only after
 * both stores have been saved.
 */
package jp.ixveno.app

import android.content.Context
import java.io.File
import org.json.JSONArray

internal suspend fun syncObservations(session: BiodiarySession, context: Context): List<Observation> {
    val json = BiodiaryApi.request(session.baseUrl, "/api/v1/observations?limit=500", token = session.token)
    val observations = json.optJSONArray("observations") ?: JSONArray()
    // Keyed by id, so a server group replaces the stored group with the same id and all other
    // stored groups are kept.
    val sharedTagGroups = TagGroupStore.load(context).associateBy { it.id }.toMutableMap()
    // This snapshot serves only as the fallback source of photo paths when a download returns
    // null.
    val existing = ObservationStore.load(context).associateBy { it.id }
    val remote = mutableListOf<Observation>()

    for (index in 0 until observations.length()) {
        val item = observations.optJSONObject(index) ?: continue
        val tagGroups = item.optJSONArray("tagGroups")
        if (tagGroups != null) {
            for (groupIndex in 0 until tagGroups.length()) {
                val groupJson = tagGroups.optJSONObject(groupIndex) ?: continue
                val tags = groupJson.optJSONArray("tags") ?: JSONArray()
                val definitions = buildList {
                    for (tagIndex in 0 until tags.length()) {
                        val tag = tags.optJSONObject(tagIndex) ?: continue
                        // A tag without colorHex gets the fixed default color.
                        add(TagDefinition(tag.optString("name"), tag.optString("colorHex", "#719B78")))
                    }
                }
                val id = groupJson.optString("id")
                // Groups with a blank id are ignored. Groups are collected even when their
                // observation is later skipped for a bad id or a missing photo.
                if (id.isNotBlank()) {
                    sharedTagGroups[id] = UserTagGroup(id, groupJson.optString("name"), definitions)
                }
            }
        }
        val id = item.optString("id")
        // The id must be 1 to 80 letters, digits, underscores or hyphens; it also becomes the
        // photo file id below.
        if (!Regex("[A-Za-z0-9_-]{1,80}").matches(id)) continue
        // At most four photos; fall back to the single "photoUrl" field when the list is missing or empty.
        val remotePhotoUrls = item.optJSONArray("photoUrls")?.let { urls ->
            (0 until minOf(4, urls.length())).map { urls.optString(it) }
        }.orEmpty().ifEmpty { listOf(item.optString("photoUrl")) }
        // A null download falls back to the stored path at the same index, else an empty string.
        // For id "abc", index 0 uses file id "abc" and index 2 uses "abc-photo3".
        val downloadedPhotoPaths = remotePhotoUrls.mapIndexed { photoIndex, photoUrl ->
            val fileId = if (photoIndex == 0) id else "$id-photo${photoIndex + 1}"
            BiodiaryApi.downloadPhoto(session, photoUrl, context, fileId)
                ?: existing[id]?.photoPaths?.getOrNull(photoIndex).orEmpty()
        }
        val photoPath = downloadedPhotoPaths.firstOrNull().orEmpty()
        // Only the first photo is required, so extra paths may still be empty strings.
        if (photoPath.isBlank()) continue

        val tagValuesJson = item.optJSONObject("tagValues")
        val tagValues = buildMap {
            if (tagValuesJson != null) {
                val keys = tagValuesJson.keys()
                while (keys.hasNext()) {
                    val groupId = keys.next()
                    // A non-array value skips that group, and blank values are dropped, so a group
                    // can map to an empty list.
                    val values = tagValuesJson.optJSONArray(groupId) ?: continue
                    put(groupId, buildList {
                        for (valueIndex in 0 until values.length()) {
                            values.optString(valueIndex).takeIf { it.isNotBlank() }?.let(::add)
                        }
                    })
                }
            }
        }
        val tags = item.optJSONArray("tags")?.let { array ->
            (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList()
        remote += Observation(
            id = id,
            name = item.optString("name"),
            photoPath = photoPath,
            extraPhotoPaths = downloadedPhotoPaths.drop(1),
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
            tags = tags,
            tagValues = tagValues,
            isShared = item.optBoolean("shared"),
            ownerLoginName = item.optJSONObject("owner")?.optString("loginName").orEmpty(),
            ownerAccountId = item.optJSONObject("owner")?.optString("accountId").orEmpty(),
            locationPrivate = item.optBoolean("locationPrivate", false),
            prefecture = item.optString("prefecture"),
            postedAt = item.optLong("createdAt"),
            likeCount = item.optInt("likeCount"),
            likedByMe = item.optBoolean("likedByMe")
        )
    }

    val merged = ObservationStore.load(context).toMutableList()
    // Built from the raw response, so ids skipped above still count as present, and matching local
    // entries are neither removed nor updated.
    val remoteIds = (0 until observations.length()).mapNotNull { observations.optJSONObject(it)?.optString("id") }.toSet()
    // Entries with a blank ownerAccountId are never pruned here.
    val removedRemoteIds = merged.filter { it.ownerAccountId.isNotBlank() && it.id !in remoteIds }
    // The photos of pruned entries become candidates for deletion.
    val staleRemotePaths = removedRemoteIds.flatMap { it.photoPaths }.toMutableSet()
    merged.removeAll { it.ownerAccountId.isNotBlank() && it.id !in remoteIds }
    for (item in remote) {
        val index = merged.indexOfFirst { it.id == item.id }
        if (index >= 0) {
            val old = merged[index]
            // Old paths that the new version no longer uses are added to the deletion candidates.
            old.photoPaths.filterNotTo(staleRemotePaths) { it in item.photoPaths }
            // The user's own private observations keep the precise location stored on this device.
            val preservedLocation = item.locationPrivate && old.locationPrivate && item.ownerAccountId == session.accountId
            // If preservedLocation is false, the server's coordinates and place overwrite the
            // local ones.
            merged[index] = item.copy(
                latitude = if (preservedLocation) old.latitude else item.latitude,
                longitude = if (preservedLocation) old.longitude else item.longitude,
                place = if (preservedLocation) old.place else item.place
            )
        } else merged.add(item)
    }
    TagGroupStore.save(context, sharedTagGroups.values.toList())
    ObservationStore.replaceAll(context, merged)
    // Delete photo files no longer referenced by any stored observation.
    val activePaths = merged.flatMap { it.photoPaths }.toSet()
    // Candidates still referenced by any merged entry are kept, so a file shared by two entries
    // survives.
    staleRemotePaths.filterNot { it in activePaths }.forEach { File(it).delete() }
    return merged
}
