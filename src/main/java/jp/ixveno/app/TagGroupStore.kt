package jp.ixveno.app

import android.content.Context
import java.io.File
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
        // Any read or parse failure discards the whole file and yields an empty list, while
        // entries that are not objects are skipped one by one.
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
        }.getOrDefault(emptyList())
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
        // Overwrites the whole file with every field that load reads back.
        File(context.filesDir, DATA_FILE).writeText(array.toString())
    }

    fun newId(): String = UUID.randomUUID().toString()
}
