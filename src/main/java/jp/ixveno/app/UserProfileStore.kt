/*
 * Stores the user profile in private shared preferences and turns a picked image into a square
 * avatar file. load fills in defaults and writes back the account id and registration time, so
 * they stay the same on later loads. importAvatar runs on the IO dispatcher and returns the new
 * JPEG's absolute path, or null on failure.
 */
package jp.ixveno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** アカウント画像は端末内のファイル領域に 256px 四方の JPEG として保存する。 */
object UserProfileStore {
    private const val PREFS = "user_profile"
    fun load(context: Context): UserProfile {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing id becomes "BD-" plus the first eight characters of a random UUID in upper
        // case.
        val accountId = prefs.getString("account_id", null) ?: "BD-${UUID.randomUUID().toString().take(8).uppercase()}"
        // A stored value of zero or less counts as absent and becomes the current time.
        val registeredAt = prefs.getLong("registered_at", 0L).takeIf { it > 0 } ?: System.currentTimeMillis()
        prefs.edit().putString("account_id", accountId).putLong("registered_at", registeredAt).apply()
        return UserProfile(
            name = prefs.getString("name", null) ?: "自然観察者",
            avatarPath = prefs.getString("avatar_path", "") ?: "",
            accountId = accountId,
            message = prefs.getString("message", "") ?: "",
            registeredAt = registeredAt,
        )
    }

    fun save(context: Context, profile: UserProfile) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("name", profile.name)
            .putString("avatar_path", profile.avatarPath)
            .putString("account_id", profile.accountId)
            .putString("message", profile.message)
            .putLong("registered_at", profile.registeredAt)
            .apply()
    }

    /**
     * Any exception, including a failed decode or compression, is caught by runCatching and gives
     * null.
     */
    suspend fun importAvatar(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
        runCatching {
            val dir = File(context.filesDir, "profile").apply { mkdirs() }
            val output = File(dir, "avatar-${UUID.randomUUID()}.jpg")
            val source = requireNotNull(decodeOrientedBitmap(context, uri)) { "画像を読み込めませんでした" }
            val target = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
            try {
                val size = minOf(source.width, source.height)
                // This crops the center square: a 400x300 source gives size 300, left 50, top 0.
                val left = (source.width - size) / 2; val top = (source.height - size) / 2
                Canvas(target).apply { drawColor(Color.rgb(59, 102, 59)); drawBitmap(source, Rect(left, top, left + size, top + size), Rect(0, 0, 256, 256), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)) }
                output.outputStream().use { check(target.compress(Bitmap.CompressFormat.JPEG, 90, it)) }
            } finally { target.recycle(); source.recycle() }
            output.absolutePath
        }.getOrNull()
    }

}
