/*
 * Starts the app from stores seeded before launch and checks that each of the four tabs shows what
 * those stores hold, writing a PNG of each tab under target/. It then opens and closes the release
 * history. Two accounts are made on a BiodiaryStubServer: one becomes the stored session and the
 * other a stored community member.
 */
package jp.ixveno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import jp.ixveno.stubs.BiodiaryStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * J1, and the README's start command: with the stand-ins running, the app starts from what the
 * stores hold, each tab shows and is written to target/screen-*.png, and the release history opens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun startsFromTheStoresWithFourTabsAndReleaseHistory() = BiodiaryStubServer().use { server ->
        println("server stand-in: ${server.baseUrl} (invite code ${server.inviteCode}); GBIF stand-in: ${gbifStub()}")
        val me = otherMember(server.baseUrl, "hana", server.inviteCode)
        val kumi = otherMember(server.baseUrl, "kumi", server.inviteCode)
        // The last argument stores the session as a community member, as for an account that has
        // joined.
        BiodiarySessionStore.save(context, me.baseUrl, me.token, me.accountId, "花", true)
        UserProfileStore.save(context, UserProfileStore.load(context).copy(name = "観察 花子"))
        runBlocking {
            // One bird record whose tag value is keyed by group id g1, which matches the group
            // saved next.
            ObservationStore.replaceAll(context, listOf(Observation(ObservationStore.newId(), "カワセミ", jpeg(File(context.filesDir, "photos/k.jpg")).absolutePath,
                System.currentTimeMillis(), 35.03, 135.77, category = LifeCategory.BIRD, tagValues = mapOf("g1" to listOf("水辺")))))
            TagGroupStore.save(context, listOf(UserTagGroup("g1", "場所", listOf(TagDefinition("水辺", "#3366CC")))))
            CommunityMemberStore.save(context, listOf(CommunityMember(kumi.accountId, "kumi", "Kumi")))
        }
        launchApp().use { app ->
            val expected = mapOf(MainTab.MAP to "観察を記録", MainTab.ENCYCLOPEDIA to "カワセミ", MainTab.COMMUNITY to "Kumi", MainTab.PERSONAL to "ログイン中：花（${me.accountId}）")
            for ((tab, text) in expected) {
                rule.tap(tab.label)
                rule.shows(text)
                // The decor view is drawn on the activity's thread into a bitmap the size of the
                // window; the PNG path is relative to the working directory.
                app.onActivity { activity ->
                    val root = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    val file = File("target/screen-${tab.name.lowercase()}.png")
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screen: ${file.absolutePath}")
                }
            }
            rule.shows("観察 花子")
            // gone waits until the dialog's first entry leaves the screen, which confirms that the
            // close button dismissed it.
            rule.tap("更新履歴")
            rule.shows("ver0.1.2（12/1）")
            rule.shows("ver0.1.0（9/1）")
            rule.tap("閉じる")
            rule.gone("ver0.1.2（12/1）")
        }
    }
}
