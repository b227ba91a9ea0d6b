/*
 * Keeps the signed-in server session in one private SharedPreferences file and rebuilds it on the
 * next start. save writes every field, clear removes every key, and load returns null unless a
 * non-blank token is stored.
 */
package jp.ixveno.app

import android.content.Context

/** サーバーのログイン状態を端末に保存し、次回起動時に復元する。 */
object BiodiarySessionStore {
    private const val PREFS = "biodiary_session"

    // Without a stored token there is no session.
    fun load(context: Context): BiodiarySession? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only the token decides whether a session exists. The other keys fall back to an empty
        // string or false, so a stored token with no URL still yields a session.
        val token = prefs.getString("token", null)?.takeIf { it.isNotBlank() } ?: return null
        return BiodiarySession(
            baseUrl = prefs.getString("base_url", "") ?: "",
            token = token,
            accountId = prefs.getString("account_id", "") ?: "",
            displayName = prefs.getString("display_name", "") ?: "",
            communityMember = prefs.getBoolean("community_member", false),
        )
    }

    fun save(context: Context, baseUrl: String, token: String, accountId: String, displayName: String, communityMember: Boolean) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a following load in this process already sees the new values.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("base_url", baseUrl)
            .putString("token", token)
            .putString("account_id", accountId)
            .putString("display_name", displayName)
            .putBoolean("community_member", communityMember)
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
