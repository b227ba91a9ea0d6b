/*
 * Saves the community member list as a JSON array in the app's files directory and reads it back,
 * both on the IO dispatcher. save writes one object per member and load turns each object back
 * into a CommunityMember. avatarVersion, status, isAdmin and isTopManager are never written, so
 * after a reload they are back at their defaults.
 */
package jp.ixveno.app

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** コミュニティのメンバー一覧（アバターの保存先を含む）を `filesDir/community-members.json` に保存する。 */
object CommunityMemberStore {
    private const val DATA_FILE = "community-members.json"

    // A missing or unparsable file yields an empty list.
    suspend fun load(context: Context): List<CommunityMember> = withContext(Dispatchers.IO) {
        val file = File(context.filesDir, DATA_FILE)
        if (!file.exists()) return@withContext emptyList()
        // Any exception, such as a malformed file or an entry without accountId (getString
        // throws), drops the whole list. Array items that are not objects are only skipped.
        runCatching {
            val array = JSONArray(file.readText())
            (0 until array.length()).mapNotNull { index ->
                val obj = array.optJSONObject(index) ?: return@mapNotNull null
                CommunityMember(
                    accountId = obj.getString("accountId"),
                    loginName = obj.optString("loginName"),
                    displayName = obj.optString("displayName"),
                    message = obj.optString("message"),
                    avatarPath = obj.optString("avatarPath"),
                    avatarUpdatedAt = obj.optLong("avatarUpdatedAt"),
                    avatarUrl = obj.optString("avatarUrl"),
                    registeredAt = obj.optLong("registeredAt"),
                )
            }
        }.getOrDefault(emptyList())
    }

    suspend fun save(context: Context, members: List<CommunityMember>) = withContext(Dispatchers.IO) {
        val array = JSONArray()
        members.forEach { member ->
            array.put(JSONObject().apply {
                put("accountId", member.accountId)
                put("loginName", member.loginName)
                put("displayName", member.displayName)
                // A null message or avatarUrl is saved as an empty string, and optString reads a
                // missing key as an empty string, so after a round trip these are "" rather than
                // null.
                put("message", member.message.orEmpty())
                put("avatarPath", member.avatarPath)
                put("avatarUpdatedAt", member.avatarUpdatedAt)
                put("avatarUrl", member.avatarUrl.orEmpty())
                put("registeredAt", member.registeredAt)
            })
        }
        // The whole file is overwritten on each save.
        File(context.filesDir, DATA_FILE).writeText(array.toString())
    }
}
