/*
 * Checks account flows end to end through the app's screens against a BiodiaryStubServer opened
 * for each test: the server URL check, sign-up, logout and login, joining and renaming a
 * community, and sync of records and tag groups. Some steps act as another device by calling
 * BiodiaryApi inside runBlocking. The stores are then read to confirm that the app took that
 * change in.
 */
package jp.ixveno.app

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import jp.ixveno.stubs.BiodiaryStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric with native graphics draws real pixels, and the qualifier fixes one phone-sized
 * screen for every test in the class.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AccountTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun signsUpLogsOutAndInAndKeepsTheSession() = BiodiaryStubServer().use { server ->
        launchApp().use {
            rule.tap("マイページ")
            rule.type("サーバーURL", server.baseUrl.removePrefix("http://"))
            rule.tap("接続確認")
            rule.shows("接続先URLは https:// から入力してください")
            rule.type("サーバーURL", server.baseUrl)
            rule.tap("接続確認")
            rule.shows("接続できました：使用可能")
            rule.signUp(server.baseUrl, "hanako", "花子")
            rule.shows("ログイン中：花子", substring = true)
            rule.tap("ログアウト")
            rule.shows("ログアウトしました。端末内の観察記録は残っています。")
            // Meanwhile the account gets an icon on another device.
            runBlocking {
                // Logs in as the same account outside the app; the session built here fills in
                // only the base URL and token for the upload.
                val token = BiodiaryApi.login(server.baseUrl, "hanako", "correct-horse").getString("token")
                BiodiaryApi.uploadAvatar(BiodiarySession(server.baseUrl, token, "", "", false), jpeg(File(context.cacheDir, "icon.jpg")).absolutePath)
            }
            rule.type("パスワード", "wrong-horse")
            rule.tap("ログイン")
            rule.shows("ログイン名またはパスワードが違います")
            rule.type("パスワード", "correct-horse")
            rule.tap("ログイン")
            rule.shows("ログインしました")
            // Logging in pulls the account's server avatar into the profile, so a path containing
            // community_avatars shows the upload made while logged out arrived.
            rule.waitUntil(10_000) { UserProfileStore.load(context).avatarPath.contains("community_avatars") }
            assertEquals("花子", UserProfileStore.load(context).name)
        }
        // A second launch still shows the account as logged in, so the stored session outlives the
        // activity.
        launchApp().use {
            rule.tap("マイページ")
            rule.shows("ログイン中：花子", substring = true)
        }
    }

    @Test
    fun joinsAndRenamesTheCommunity() = BiodiaryStubServer().use { server ->
        launchApp().use {
            rule.signUp(server.baseUrl, "taro", "太郎")
            rule.tap("コミュニティ")
            rule.type("招待コード", "WRONG-CODE")
            rule.tap("参加する")
            rule.shows("招待コードが正しくありません")
            rule.type("招待コード", server.inviteCode)
            rule.tap("参加する")
            rule.shows("コミュニティ：いくすべの森")
            // Joining also sets communityMember in the stored session, not only the label on
            // screen.
            assertTrue(BiodiarySessionStore.load(context)!!.communityMember)
            rule.type("新しい名前", "鴨川観察会")
            rule.tap("名前を変更")
            rule.shows("コミュニティ：鴨川観察会")
        }
    }

    @Test
    fun syncBringsRecordsAndTagGroupsFromTheServer() = BiodiaryStubServer().use { server ->
        launchApp().use {
            rule.signUp(server.baseUrl, "jiro", "次郎")
            rule.tap("図鑑")
            rule.type("新しいグループ名", "鳴き声")
            rule.tap("グループを追加")
            rule.tap("タグを追加")
            rule.type("タグ名", "さえずり")
            rule.tap("タグを保存")
            rule.shows("さえずり")
            val session = BiodiarySessionStore.load(context)!!
            // The record is put on the server for this account and the local tag groups are then
            // emptied, so any group seen after sync can only have come from the server.
            serverRecord(session, "BD-0000000000A1", "ヒヨドリ", jpeg(File(context.cacheDir, "bulbul.jpg")))
            runBlocking { TagGroupStore.save(context, emptyList()) }
            rule.tap("コミュニティ")
            rule.tap("同期する")
            rule.shows("サーバーと同期しました")
            rule.tap("図鑑")
            rule.shows("ヒヨドリ")
            // Exactly one group holding one tag must come back, compared as name and tag-name
            // pairs.
            assertEquals(listOf("鳴き声" to listOf("さえずり")), runBlocking { TagGroupStore.load(context) }.map { it.name to it.tags.map(TagDefinition::name) })
            // Deleting the tag sends the groups again.
            rule.tap("さえずり")
            rule.tap("削除")
            // Polls the server's observation list until the first record's first tag group has no
            // tags, so the deleted tag reaches the server inside the record itself.
            rule.waitUntil(10_000) {
                BiodiaryApi.request(server.baseUrl, "/api/v1/observations", token = session.token).getJSONArray("observations")
                    .getJSONObject(0).getJSONArray("tagGroups").getJSONObject(0).getJSONArray("tags").length() == 0
            }
        }
    }
}
