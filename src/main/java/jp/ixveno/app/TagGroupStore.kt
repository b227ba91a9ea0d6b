package jp.ixveno.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object TagGroupStore {
    const val LEGACY_GROUP_ID = "legacy-notes"
    const val LEGACY_GROUP_NAME = "メモ"
    private const val DATA_FILE = "tag-groups.json"

    // A missing or unparsable file yields an empty list.
    suspend fun load(context: Context): List<UserTagGroup> = withContext(Dispatchers.IO) {
        val file = File(context.filesDir, DATA_FILE)
        if (!file.exists()) return@withContext emptyList()
        // Any read or parse failure yields an empty list, after the file is copied to
        // tag-groups.json.broken so the next save can't lose it for good, while entries that are
        // not objects are skipped one by one.
        runCatching {
            val array = JSONArray(file.readText())
            (0 until array.length()).mapNotNull { index ->
                val obj = array.optJSONObject(index) ?: return@mapNotNull null
                val tagsArray = obj.optJSONArray("tags") ?: JSONArray()
                // A blank id is replaced by a new random UUID on every load, so that id stays the
                // same only after a save.
                UserTagGroup(
                    id = obj.optString("id").ifBlank { UUID.randomUUID().toString() },
                    name = obj.optString("name").ifBlank { "名称未設定" },
                    tags = (0 until tagsArray.length()).mapNotNull { tagIndex ->
                        val tagObj = tagsArray.optJSONObject(tagIndex) ?: return@mapNotNull null
                        // Tags with a blank name are dropped, and a missing colour falls back to
                        // the default hex.
                        TagDefinition(
                            name = tagObj.optString("name"),
                            colorHex = tagObj.optString("colorHex", "#719B78")
                        )
                    }.filter { it.name.isNotBlank() }
                )
            }
        }.onFailure { file.copyTo(File(context.filesDir, "$DATA_FILE.broken"), overwrite = true) }.getOrDefault(emptyList())
    }

    suspend fun save(context: Context, groups: List<UserTagGroup>) = withContext(Dispatchers.IO) {
        val array = JSONArray()
        groups.forEach { group ->
            array.put(JSONObject().apply {
                put("id", group.id)
                put("name", group.name)
                put("tags", JSONArray().apply {
                    group.tags.forEach { tag ->
                        put(JSONObject().apply {
                            put("name", tag.name)
                            put("colorHex", tag.colorHex)
                        })
                    }
                })
            })
        }
        // Overwrites the whole file with every field that load reads back, through a temporary file
        // renamed over the old one, so a save cut short leaves the previous groups whole.
        val temporary = File(context.filesDir, "$DATA_FILE.tmp")
        FileOutputStream(temporary).use { it.write(array.toString().toByteArray()); it.fd.sync() }
        check(temporary.renameTo(File(context.filesDir, DATA_FILE)))
    }

    fun newId(): String = UUID.randomUUID().toString()
}
