/*
 * Walks through the notification panel against BiodiaryStubServer, starting with the signed-out
 * prompt. A second member then likes and comments on a record through the API client, and the test
 * covers paging, opening a notification and marking all as read. The app's user shares one record
 * through shareMine, which signs up as hana and joins the community. kumi then acts on that
 * record's ID through the API client. Unread counts are read from the bell's content description
 * and from the panel header.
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
class NotificationTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun notificationsPageOpenAndMarkRead() = BiodiaryStubServer().use { server ->
        val other = otherMember(server.baseUrl, "kumi", server.inviteCode)
        launchApp().use {
            // A substring match is used because the content description continues with the unread
            // count.
            rule.onNode(hasContentDescription("通知を開く", substring = true)).performClick()
            rule.shows("ログインすると通知を確認できます。")
            rule.tap("閉じる")
            rule.shareMine(server, "モズ")
            val id = runBlocking { ObservationStore.load(context) }.single().id
            runBlocking {
                BiodiaryApi.like(other, id)
                // One like and 21 comments give 22 unread notifications. The like only appears
                // after さらに表示 is tapped.
                repeat(21) { BiodiaryApi.postComment(other, id, "コメント$it", null) }
            }
            rule.tap("地図")
            rule.onNode(hasContentDescription("通知を開く", substring = true)).performClick()
            rule.shows("未読22件")
            // The panel is a scrollable list, and performScrollToNode brings the paging button
            // into view before it is tapped.
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("さらに表示"))
            rule.tap("さらに表示")
            rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Kumiさんがいいねしました"))
            rule.shows("Kumiさんがいいねしました")
            rule.tap("Kumiさんがいいねしました")
            // Opening the notification shows its record. shareMine's record has no category, so
            // the detail shows その他.
            rule.shows("分類：その他")
            // Reading one notification drops the count from 22 to 21, which is polled on the
            // bell's content description.
            rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("通知を開く・未読21件")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasContentDescription("通知を開く", substring = true)).performClick()
            rule.tap("すべて既読")
            rule.shows("未読0件")
        }
    }
}
