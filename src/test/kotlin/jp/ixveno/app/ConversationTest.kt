/*
 * Checks comments, replies, post tags and notifications, partly through the screens and partly by
 * calling the app's functions directly with plain state holders. Another account writes comments
 * through BiodiaryApi before launch, and the app's account then reads, answers and deletes them.
 * Three tests run without launching the app: one drives editObservationComment over local
 * variables, one pages and marks notifications, and one checks that malformed ids are refused
 * before any request.
 */
package jp.ixveno.app

import android.content.Context
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import jp.ixveno.stubs.BiodiaryStubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ConversationTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val photo by lazy { jpeg(File(context.cacheDir, "post.jpg")) }

    @Test
    fun commentsRepliesEditsAndDeletes() = BiodiaryStubServer().use { server ->
        val other = otherMember(server.baseUrl, "kumi", server.inviteCode)
        sharePost(other, "BD-0000000000F1", "ツバメ", photo)
        runBlocking {
            // The first comment's id is kept so the last comment can reply to it; with 19 comments
            // in between, the oldest is shown only after さらに読み込む.
            val first = BiodiaryApi.postComment(other, "BD-0000000000F1", "一番古いコメント", null).getJSONObject("comment").getString("id")
            repeat(19) { BiodiaryApi.postComment(other, "BD-0000000000F1", "コメント${it + 2}", null) }
            BiodiaryApi.postComment(other, "BD-0000000000F1", "最初への返信", first)
        }
        launchApp().use {
            rule.joinCommunity(server.baseUrl, server.inviteCode, "hana", "花")
            rule.tap("Kumi")
            rule.tap("ツバメ")
            rule.shows("最初への返信")
            // While its parent is not loaded yet, the reply names an earlier comment instead of
            // the parent's author.
            rule.shows("返信先：以前のコメント")
            rule.tap("さらに読み込む")
            rule.shows("一番古いコメント")
            // Once more comments are loaded, the same reply names the parent's author.
            rule.shows("返信先：Kumi")
            // Send stays disabled while the comment field is empty.
            rule.onAllNodesWithText("送信").onLast().assertIsNotEnabled()
            rule.type("コメントを書く", "きれいですね")
            rule.tap("送信")
            rule.shows("きれいですね")
            // A reply to my own comment is shown as addressed to my display name.
            rule.tap("返信")
            rule.shows("花への返信")
            rule.type("返信を書く", "自分で補足")
            rule.tap("送信")
            rule.shows("返信先：花")
            // The edit dialog holds a text field, which Robolectric's dialog windows never let settle:
            // editing is checked below through the call its Save button makes.
            rule.tap("削除")
            // Deleting asks first, and the deleted comment leaves a placeholder line in the
            // thread.
            rule.shows("このコメントを削除しますか？")
            rule.tap("削除")
            rule.shows("このコメントは削除されました")
        }
    }

    @Test
    fun addsAPostTagFromMyTagGroups() = BiodiaryStubServer().use { server ->
        val other = otherMember(server.baseUrl, "kumi", server.inviteCode)
        // A tag group saved before launch is offered as a post tag labelled group name, colon, tag
        // name.
        runBlocking { TagGroupStore.save(context, listOf(UserTagGroup("g1", "場所", listOf(TagDefinition("水辺", "#3366CC"))))) }
        launchApp().use {
            rule.shareMine(server, "モズ")
            rule.shows("投稿タグ")
            rule.tap("場所: 水辺")
            // Tapping the tag adds it to the local record, polled until the single record's tags
            // match, and to the copy the other member reads from the server.
            rule.waitUntil(10_000) { runBlocking { ObservationStore.load(context) }.singleOrNull()?.tags == listOf("水辺") }
            val id = runBlocking { ObservationStore.load(context) }.single().id
            assertEquals(listOf("水辺"), runBlocking { BiodiaryApi.sharedObservation(context, other, id) }.tags)
            rule.shows("水辺")
        }
    }

    @Test
    fun onlyTheAuthorEditsACommentAndTheEditReplacesItInPlace() = BiodiaryStubServer().use { server ->
        val other = otherMember(server.baseUrl, "kumi", server.inviteCode)
        val me = otherMember(server.baseUrl, "hana", server.inviteCode)
        val post = sharePost(other, "BD-0000000000F4", "ツバメ", photo)
        val comments = runBlocking {
            listOf("前", "直す", "後").map { readComment(BiodiaryApi.postComment(me, post.id, it, null).getJSONObject("comment")) }
        }
        var shown = comments
        var error = ""
        var target: PostComment? = comments[1]
        // Calls the edit function directly: the error, the shown list and the edit target are
        // plain variables that the lambdas read and set.
        suspend fun edit(session: BiodiarySession, text: String) = editObservationComment(session, post, comments[1], {}, { error = it }, { text },
            { shown }, { shown = it }, { target = it }, {})
        runBlocking { edit(other, "横から") }
        // Another account's edit sets the error and leaves the list unchanged.
        assertEquals("自分のコメントだけを変更できます" to comments, error to shown)
        runBlocking { edit(me, "  直した  ") }
        // The author's edit is trimmed, replaces the middle comment in place, clears the target
        // and sets editedAt.
        assertEquals(listOf("前", "直した", "後"), shown.map { it.body })
        assertEquals(null, target)
        assertEquals(true, shown[1].editedAt > 0)
    }

    @Test
    fun notificationPagesAppendAndReadMarksRows() = BiodiaryStubServer().use { server ->
        val other = otherMember(server.baseUrl, "kumi", server.inviteCode)
        val me = otherMember(server.baseUrl, "hana", server.inviteCode)
        sharePost(me, "BD-0000000000F3", "モズ", photo)
        runBlocking { repeat(25) { BiodiaryApi.postComment(other, "BD-0000000000F3", "c$it", null) } }
        val busy = mutableStateOf(false)
        val error = mutableStateOf("")
        val rows = mutableStateOf(emptyList<JSONObject>())
        val unread = mutableStateOf(0)
        val newest = mutableLongStateOf(0L)
        val before = mutableStateOf(0L)
        val loaded = mutableStateOf(false)
        runBlocking { notificationBellLoad(me, busy, error, rows, unread, newest, before, loaded) }
        // 25 comments on my post give a first page of 20 rows, with 25 unread and 25 as the newest
        // value.
        assertEquals(listOf(20, 25, 25), listOf(rows.value.size, unread.value, newest.longValue.toInt()))
        runBlocking { notificationBellContentLoad(me, busy, error, rows, unread, newest, before, loaded, before.value) }
        // Loading from the before cursor appends the last 5 rows, and before becomes 0 once no
        // older page is left.
        assertEquals(25 to 0L, rows.value.size to before.value)
        rows.value = rows.value.take(3)
        // With three rows kept and the newest lowered to 24, marking read leaves one unread, and
        // only the first row stays unread.
        newest.longValue = 24
        runBlocking { notificationBellMarkRead(me, busy, error, newest, unread, rows) }
        assertEquals(1, unread.value)
        assertEquals(listOf(false, true, true), rows.value.map { it.optBoolean("read") })
        // These states live outside any composition: hand their changes on, or later screens never settle.
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
    }

    @Test
    fun idsThatTheServerWouldNotAcceptAreRefusedBeforeAnyRequest() {
        // The session's URL is never contacted: each call has to throw IllegalArgumentException
        // with the same message first.
        val session = BiodiarySession("http://localhost:9", "t", "BD-000000000001", "", true)
        val uuid = Observation("3f1c2a9e-8d3b-4c55-9a77-0d2c3b4a5e6f", "", "", 1L, 0.0, 0.0)
        // A path containing .. and a UUID-style id are each refused by read, delete and share
        // alike.
        for (call in listOf<suspend () -> Any>(
            { BiodiaryApi.sharedObservation(context, session, "../accounts") },
            { BiodiaryApi.deleteObservation(session, uuid.id) },
            { BiodiaryApi.setObservationShared(session, uuid, true) },
        )) assertEquals("観察IDが不正です", assertThrows(IllegalArgumentException::class.java) { runBlocking { call() } }.message)
    }
}
