/*
 * Keeps every observation in one JSON array file in app storage and keeps photo files in a
 * separate photos folder. Each change reads the whole list through load, changes it in memory and
 * hands the full result to write, which replaces the file. preparePhotos turns the picked images
 * into JPEG files. add uses it before saving the new entry. update and delete remove photo files
 * only after the new list has been written.
 */
package jp.ixveno.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 観察データをアプリ内部ストレージに「ファイルベース」で保存する。
 *
 * - 写真は `filesDir/photos/<id>-<uuid>.jpg` に圧縮して保存する（1件につき1〜4枚）
 * - 一覧 = `filesDir/observations.json` に全件を配列で保存
 * - 読み込みに失敗した場合は空の一覧を返す。
 *
 * すべての I/O を `Dispatchers.IO` で行い、UI スレッドを止めない。
 */
object ObservationStore {

    /**
     * Base name for the data file and also for its ".broken" and ".tmp" companions in the same
     * folder.
     */
    private const val DATA_FILE = "observations.json"

    suspend fun load(context: Context): List<Observation> = withContext(Dispatchers.IO) {
        val file = File(context.filesDir, DATA_FILE)
        // A missing file is a normal first run, so no broken copy is made.
        if (!file.exists()) return@withContext emptyList()
        // An entry missing id, photoPath, dateMillis, latitude or longitude is skipped. When such an
        // entry or the whole file can't be read, the file is first copied to observations.json.broken,
        // so the next write, which holds only what was read, loses nothing for good.
        val broken = File(context.filesDir, "$DATA_FILE.broken")
        runCatching {
            val array = JSONArray(file.readText())
            val result = ArrayList<Observation>()
            for (i in 0 until array.length()) {
                // Array elements that are not objects are dropped silently, without copying the
                // file to the broken copy.
                val obj = array.optJSONObject(i) ?: continue
                // Blank strings are dropped, so ["a", " "] becomes ["a"].
                val legacyTags = obj.optJSONArray("tags")?.let { tagsJson ->
                    (0 until tagsJson.length()).mapNotNull {
                        tagsJson.optString(it).takeIf { text -> text.isNotBlank() }
                    }
                }.orEmpty()
                // tagValues が無い古いデータは、旧タグを "legacy-notes" グループとして扱う
                val tagValues = obj.optJSONObject("tagValues")?.let { valuesJson ->
                    buildMap {
                        // A present tagValues object wins over the old tags, even when it is
                        // empty. A group whose value is not an array is skipped, and blank values
                        // inside a group are dropped.
                        valuesJson.keys().forEach { groupId ->
                            val values = valuesJson.optJSONArray(groupId) ?: return@forEach
                            put(
                                groupId,
                                (0 until values.length()).mapNotNull {
                                    values.optString(it).takeIf(String::isNotBlank)
                                }
                            )
                        }
                    }
                } ?: if (legacyTags.isEmpty()) emptyMap() else mapOf(TagGroupStore.LEGACY_GROUP_ID to legacyTags)
                // At most three extra paths are read, so together with photoPath an entry holds no
                // more than four photos. This matches the limit in preparePhotos.
                val extraPhotoPaths = obj.optJSONArray("extraPhotoPaths")?.let { paths ->
                    (0 until minOf(3, paths.length())).map { paths.optString(it) }
                }.orEmpty()
                // postedAt falls back to dateMillis when absent, and a negative likeCount is
                // clamped to 0.
                result += runCatching { Observation(
                    id = obj.getString("id"),
                    name = obj.optString("name"),
                    photoPath = obj.getString("photoPath"),
                    dateMillis = obj.getLong("dateMillis"),
                    latitude = obj.getDouble("latitude"),
                    longitude = obj.getDouble("longitude"),
                    place = obj.optString("place"),
                    comment = obj.optString("comment"),
                    category = LifeCategory.fromStorage(obj.optString("category", "OTHER")),
                    species = obj.optString("species"),
                    speciesScientificName = obj.optString("speciesScientificName"),
                    genus = obj.optString("genus"),
                    family = obj.optString("family"),
                    order = obj.optString("order"),
                    tags = legacyTags,
                    tagValues = tagValues,
                    isShared = obj.optBoolean("isShared", false),
                    ownerAccountId = obj.optString("ownerAccountId"),
                    ownerLoginName = obj.optString("ownerLoginName"),
                    localAccountId = obj.optString("localAccountId"),
                    locationPrivate = obj.optBoolean("locationPrivate", false),
                    prefecture = obj.optString("prefecture"),
                    extraPhotoPaths = extraPhotoPaths,
                    postedAt = obj.optLong("postedAt", obj.getLong("dateMillis")),
                    likeCount = obj.optInt("likeCount", 0).coerceAtLeast(0),
                    likedByMe = obj.optBoolean("likedByMe", false)
                ) }.onFailure { file.copyTo(broken, overwrite = true) }.getOrNull() ?: continue
            }
            result
        }.onFailure { file.copyTo(broken, overwrite = true) }.getOrDefault(emptyList())
    }

    /**
     * Returns a copy of the observation whose first photo is photoPath and whose other photos are
     * extraPhotoPaths, in source order. It does not touch the JSON list.
     */
    suspend fun preparePhotos(context: Context, sources: List<Uri>, observation: Observation): Observation = withContext(Dispatchers.IO) {
        // The count is checked first, so a bad count throws IllegalArgumentException before any
        // image is read.
        require(sources.size in 1..4) { "写真は1件につき1〜4枚で登録してください" }
        val directory = File(context.filesDir, "photos").apply { mkdirs() }
        val createdFiles = mutableListOf<File>()
        val paths = mutableListOf<String>()
        try {
            sources.forEach { source ->
                // 既にアプリ内部に保存済みの写真はそのまま使う
                val localPhoto = source.takeIf { it.scheme == "file" }
                    ?.path
                    ?.let(::File)
                    ?.takeIf {
                        // The separator is appended so that a sibling folder whose name only
                        // starts with filesDir's name does not count as inside it. A matching file
                        // is reused as is, without a copy.
                        it.isFile && it.canonicalPath.startsWith(context.filesDir.canonicalPath + File.separator)
                    }
                if (localPhoto != null) {
                    paths += localPhoto.absolutePath
                    return@forEach
                }
                // A null decode throws IllegalArgumentException here. The outer catch then removes
                // any files already written in this call.
                val decoded = requireNotNull(decodeOrientedBitmap(context, source)) { "写真を読み込めませんでした" }
                try {
                    // The long side is capped at 1800 px. For example, 4000×3000 gives scale 0.45
                    // and 1800×1350. A 1200×900 image gives 1.5, which is capped to 1, so it keeps
                    // its size.
                    val scale = minOf(1f, 1_800f / maxOf(decoded.width, decoded.height))
                    val scaled = if (scale < 1f) {
                        Bitmap.createScaledBitmap(
                            decoded,
                            (decoded.width * scale).toInt().coerceAtLeast(1),
                            (decoded.height * scale).toInt().coerceAtLeast(1),
                            true
                        )
                    } else {
                        decoded
                    }
                    val outFile = File(directory, "${observation.id}-${UUID.randomUUID()}.jpg")
                    // The file is recorded before writing, so a half-written file is also deleted
                    // on failure.
                    createdFiles += outFile
                    try {
                        FileOutputStream(outFile).use { out ->
                            val saved = scaled.compress(Bitmap.CompressFormat.JPEG, 88, out)
                            // A false result from compress throws IllegalStateException and leads
                            // to the same cleanup.
                            check(saved)
                        }
                    } finally {
                        // The scaled bitmap is recycled only when it is a separate object. decoded
                        // is always recycled by the outer finally.
                        if (scaled !== decoded) scaled.recycle()
                    }
                    paths += outFile.absolutePath
                } finally {
                    decoded.recycle()
                }
            }
            observation.copy(photoPath = paths.first(), extraPhotoPaths = paths.drop(1))
        } catch (cause: Exception) {
            // Only files created in this call are deleted. Reused local photos stay, and the
            // original exception is rethrown.
            createdFiles.forEach(File::delete)
            throw cause
        }
    }

    suspend fun add(context: Context, sources: List<Uri>, observation: Observation): Observation = withContext(Dispatchers.IO) {
        val prepared = preparePhotos(context, sources, observation)
        // A positive postedAt given by the caller is kept. Otherwise the current time is used.
        val postedAt = observation.postedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
        val localAccount = observation.localAccountId.ifBlank {
            BiodiarySessionStore.load(context)?.accountId.orEmpty()
        }
        val toSave = prepared.copy(
            localAccountId = localAccount,
            postedAt = postedAt
        )
        // The new entry goes at the end of the current list.
        val all = load(context) + toSave
        write(context, all)
        toSave
    }

    suspend fun update(context: Context, observation: Observation) = withContext(Dispatchers.IO) {
        val all = load(context).toMutableList()
        // An index of -1 means no entry has this id, so the observation is appended instead of
        // replaced.
        val index = all.indexOfFirst { it.id == observation.id }
        val previous = all.getOrNull(index)
        val account = observation.localAccountId.ifBlank {
            // Account fallback order is localAccountId, then ownerAccountId, then the signed-in
            // session account, then an empty string.
            observation.ownerAccountId.ifBlank { BiodiarySessionStore.load(context)?.accountId.orEmpty() }
        }
        val updated = observation.copy(localAccountId = account)
        if (index >= 0) all[index] = updated else all += updated
        write(context, all)
        // Photo files that the previous entry listed and the updated one no longer lists are
        // deleted. This happens only after write returns, so a failed write keeps them.
        previous?.photoPaths?.filterNot(updated.photoPaths::contains)?.forEach { File(it).delete() }
    }

    suspend fun replaceAll(context: Context, observations: List<Observation>) = withContext(Dispatchers.IO) {
        // The list is stored exactly as given. Photo files are neither created nor deleted here.
        write(context, observations)
    }

    suspend fun delete(context: Context, id: String) = withContext(Dispatchers.IO) {
        val all = load(context)
        val removed = all.firstOrNull { it.id == id }
        // Every entry with this id is removed, but only the photos of the first one are deleted.
        // An unknown id rewrites the list unchanged.
        write(context, all.filterNot { it.id == id })
        removed?.photoPaths?.forEach { File(it).delete() }
    }

    suspend fun removeTagGroup(context: Context, groupId: String): List<Observation> = withContext(Dispatchers.IO) {
        // Removing the legacy group also empties the old tags list, which load would otherwise
        // turn back into that group. The updated list is returned so callers do not need to reload
        // it.
        val updated = load(context).map {
            it.copy(
                tags = if (groupId == TagGroupStore.LEGACY_GROUP_ID) emptyList() else it.tags,
                tagValues = it.tagValues - groupId
            )
        }
        write(context, updated)
        updated
    }

    suspend fun removeTag(context: Context, groupId: String, tagName: String): List<Observation> = withContext(Dispatchers.IO) {
        val updated = load(context).map {
            val values = it.tagValues[groupId].orEmpty().filterNot { value -> value == tagName }
            it.copy(
                tags = if (groupId == TagGroupStore.LEGACY_GROUP_ID) it.tags.filterNot { value -> value == tagName } else it.tags,
                tagValues = it.tagValues.toMutableMap().apply {
                    // A group left empty is removed as a key. For example, {g: [x, y]} minus x
                    // gives {g: [y]}, and then minus y gives {}.
                    if (values.isEmpty()) remove(groupId) else put(groupId, values)
                }
            )
        }
        write(context, updated)
        updated
    }

    private fun write(context: Context, items: List<Observation>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().apply {
                // Every field that load reads is written here, and category is stored by its enum
                // name.
                put("id", item.id)
                put("name", item.name)
                put("photoPath", item.photoPath)
                put("extraPhotoPaths", JSONArray(item.extraPhotoPaths))
                put("dateMillis", item.dateMillis)
                put("postedAt", item.postedAt)
                put("likeCount", item.likeCount)
                put("likedByMe", item.likedByMe)
                put("latitude", item.latitude)
                put("longitude", item.longitude)
                put("place", item.place)
                put("comment", item.comment)
                put("category", item.category.name)
                put("species", item.species)
                put("speciesScientificName", item.speciesScientificName)
                put("genus", item.genus)
                put("family", item.family)
                put("order", item.order)
                put("tags", JSONArray(item.tags))
                put("tagValues", JSONObject().apply {
                    item.tagValues.forEach { (groupId, values) -> put(groupId, JSONArray(values)) }
                })
                put("isShared", item.isShared)
                put("ownerAccountId", item.ownerAccountId)
                put("ownerLoginName", item.ownerLoginName)
                put("localAccountId", item.localAccountId)
                put("locationPrivate", item.locationPrivate)
                put("prefecture", item.prefecture)
            })
        }
        // Replaces the whole file with the given list. Entries missing here are gone, though their
        // photo files stay. The list is written to a temporary file and renamed over the old one, so
        // a write cut short leaves the previous list whole.
        val temporary = File(context.filesDir, "$DATA_FILE.tmp")
        // sync flushes the bytes to disk before the rename, so the renamed file is complete.
        FileOutputStream(temporary).use { it.write(array.toString().toByteArray()); it.fd.sync() }
        // A failed rename throws IllegalStateException, leaving the temporary file in place and
        // the old list unchanged.
        check(temporary.renameTo(File(context.filesDir, DATA_FILE)))
    }

    /**
     * The result is "BD-" plus the first 12 hex digits of a random UUID in upper case, 15
     * characters in all.
     */
    fun newId(): String = "BD-" + UUID.randomUUID().toString().replace("-", "").take(12).uppercase()
}
