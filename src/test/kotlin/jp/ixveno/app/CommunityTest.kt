/*
 * Checks community features through the app's screens and BiodiaryApi: sharing and unsharing a
 * record, member profiles and their posts, likes and reactions, and the like button's retry state.
 * Other members are accounts made with otherMember that act through BiodiaryApi, while the app's
 * own user joins through joinCommunity or shareMine. Checks wait on text, or on content
 * descriptions, which carry the like state and count.
 */
package jp.ixveno.app

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import jp.ixveno.stubs.BiodiaryStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class CommunityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * One JPEG in the cache, written on first use and reused by every post in a test.
     */
    private val photo by lazy { jpeg(File(context.cacheDir, "post.jpg")) }

    /**
     * Replaces all local records with one bird record whose location is private, so the shared
     * copy's place and coordinates can be compared with it.
     */
    private fun seedRecord(name: String): Observation {
        val record = Observation(ObservationStore.newId(), name, jpeg(File(context.filesDir, "photos/$name.jpg")).absolutePath, 1_780_000_000_000L, 35.03, 135.77,
            locationPrivate = true, prefecture = "京都府", place = "下鴨", category = LifeCategory.BIRD)
        runBlocking { ObservationStore.replaceAll(context, listOf(record)) }
        return record
    }

    @Test
    fun sharesAndStopsSharingARecord() = BiodiaryStubServer().use { server ->
        val record = seedRecord("カワセミ")
        val other = otherMember(server.baseUrl, "kumi", server.inviteCode)
        launchApp().use {
            rule.joinCommunity(server.baseUrl, server.inviteCode, "hana", "花")
            rule.tap("図鑑")
            rule.tap("カワセミ")
            // The first tap opens a confirmation, and the second hits its button, which tap finds
            // as the last node with that text.
            rule.tap("共有する")
            rule.tap("共有する")
            rule.shows("コミュニティに共有しました")
            val seen = runBlocking { BiodiaryApi.sharedObservation(context, other, record.id) }
            // Seen by another member, the place comes back empty while the prefecture stays, and
            // the latitude is 35.0212 rather than the stored 35.03.
            assertEquals(listOf("カワセミ", "", "京都府"), listOf(seen.name, seen.place, seen.prefecture))
            assertEquals(35.0212, seen.latitude, 1e-6)
            assertTrue(File(seen.photoPath).length() > 0)
            rule.tap("共有を停止")
            rule.tap("共有を停止")
            rule.shows("共有を停止しました")
            // Once sharing stops, the other member's read fails with IllegalStateException.
            assertThrows(IllegalStateException::class.java) { runBlocking { BiodiaryApi.sharedObservation(context, other, record.id) } }
            // Sharing again and then logging out leaves a shared record that the app has to refuse
            // to edit or delete.
            rule.tap("共有する")
            rule.tap("共有する")
            rule.shows("コミュニティに共有しました")
            rule.tap("マイページ")
            rule.tap("ログアウト")
            rule.tap("図鑑")
            rule.tap("カワセミ")
            rule.tap("編集")
            rule.tap("保存")
            rule.shows("変更を保存できませんでした：共有中の記録を編集するには、コミュニティへ再ログインしてください。")
            rule.tap("キャンセル")
            rule.tap("削除")
            rule.tap("削除")
            rule.shows("共有中の記録を削除するには、コミュニティへ再ログインしてください。")
        }
    }

    @Test
    fun showsMembersTheirProfilesAndPostsAndCollectsMyOwn() = BiodiaryStubServer().use { server ->
        val other = otherMember(server.baseUrl, "kumi", server.inviteCode)
        runBlocking { BiodiaryApi.uploadAvatar(other, jpeg(File(context.cacheDir, "kumi.jpg")).absolutePath) }
        sharePost(other, "BD-0000000000F1", "ツバメ", photo)
        launchApp().use {
            rule.joinCommunity(server.baseUrl, server.inviteCode, "hana", "花")
            val me = BiodiarySessionStore.load(context)!!
            // This post is made through the API as the app's own account, so only sync brings it
            // into the app.
            sharePost(me, "BD-0000000000F2", "モズ", photo)
            rule.tap("同期する")
            rule.tap("地図")
            rule.tap("コミュニティ")
            describedAs("Kumiのプロフィール")
            // The other member's avatar has been copied into local storage under
            // community_avatars.
            assertTrue(runBlocking { CommunityMemberStore.load(context) }.first { it.loginName == "kumi" }.avatarPath.contains("community_avatars"))
            rule.tap("Kumi")
            rule.shows("メンバープロフィール")
            rule.shows("投稿 1件")
            rule.tap("ツバメ")
            rule.shows("@kumi")
            rule.shows("コメント")
            assertEquals(0, rule.onAllNodesWithText("投稿を削除").fetchSemanticsNodes().size)
            rule.tap("戻る")
            rule.tap("花")
            rule.tap("モズ")
            rule.tap("写真をすべて集める")
            rule.shows("写真をすべて保存しました")
            // Collecting from my own post stores it locally as a shared record with a non-empty
            // photo file.
            val stored = runBlocking { ObservationStore.load(context) }.single { it.id == "BD-0000000000F2" }
            assertTrue(stored.isShared && File(stored.photoPath).length() > 0)
        }
    }

    /**
     * Waits up to ten seconds for any node with the content description; waitUntil throws
     * ComposeTimeoutException when none appears.
     */
    private fun describedAs(description: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()
    }

    // Waits until the button is enabled again (no request running), then taps it.
    private fun tapDescribed(description: String) {
        // Matching only enabled nodes skips a button that is disabled while its request runs;
        // onNode then needs exactly one such node.
        val button = androidx.compose.ui.test.hasContentDescription(description) and androidx.compose.ui.test.isEnabled()
        try {
            rule.waitUntil(10_000) { rule.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
            // Dumps the whole semantics tree, so the failure shows what was on screen.
            throw AssertionError("no enabled \"$description\" on the screen:\n" + rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE), timeout)
        }
        rule.onNode(button).performScrollTo().performClick()
    }

    @Test
    fun likesOthersPostsAndShowsReactionsOnMine() = BiodiaryStubServer().use { server ->
        val other = otherMember(server.baseUrl, "kumi", server.inviteCode)
        sharePost(other, "BD-0000000000F1", "ツバメ", photo)
        launchApp().use {
            val mine = rule.shareMine(server, "モズ")
            // The like button on my own post is present but disabled, as its description says.
            describedAs("自分の投稿には変更できません")
            rule.onNodeWithContentDescription("自分の投稿には変更できません").assertIsNotEnabled()
            runBlocking {
                // One like and two comments from the other member, which show up only after the
                // reactions are refreshed.
                BiodiaryApi.like(other, mine.id)
                BiodiaryApi.postComment(other, mine.id, "いい写真", null)
                BiodiaryApi.postComment(other, mine.id, "どこですか", null)
            }
            rule.tap("コミュニティ")
            rule.tap("反応を更新")
            rule.shows("♥ 1　コメント 2")
            rule.tap("Kumi")
            rule.tap("ツバメ")
            // Each tap toggles the description between count 0 and count 1, and tapDescribed waits
            // for the button to be enabled before each tap.
            tapDescribed("いいね、現在0件")
            tapDescribed("いいねを取り消す、現在1件")
            describedAs("いいね、現在0件")
        }
    }

    @Test
    fun likeButtonTurnsIntoRetryWhenLikesCannotBeRead(): Unit = BiodiaryStubServer().use { server ->
        val other = otherMember(server.baseUrl, "kumi", server.inviteCode)
        // A shared record owned by another account that was never put on the server, opened as the
        // second member.
        val gone = Observation("BD-0000000000F9", "消えた投稿", photo.absolutePath, 1L, 35.0, 135.0, isShared = true, ownerAccountId = "BD-0000000000AA")
        runBlocking { ObservationStore.replaceAll(context, listOf(gone)) }
        BiodiarySessionStore.save(context, other.baseUrl, other.token, other.accountId, other.displayName, true)
        launchApp().use {
            rule.tap("図鑑")
            rule.tap("消えた投稿")
            // Its likes can't be read, so the button turns into an enabled retry showing count 0.
            describedAs("いいねを再取得、現在0件")
            rule.shows("再取得")
            rule.onNodeWithContentDescription("いいねを再取得、現在0件").assertIsEnabled()
        }
    }
}
