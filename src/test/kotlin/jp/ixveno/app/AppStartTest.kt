package jp.ixveno.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import jp.ixveno.stubs.BiodiaryStubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J1, and the README's start command: the app starts, each tab shows and is written to target/screen-*.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithFourTabsAndReleaseHistory() = BiodiaryStubServer().use { server ->
        println("server stand-in: ${server.baseUrl} (invite code ${server.inviteCode}); GBIF stand-in: ${gbifStub()}")
        for (tab in MainTab.entries) {
            rule.onNodeWithText(tab.label).performClick()
            rule.waitForIdle()
            val root = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screen-${tab.name.lowercase()}.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: ${file.absolutePath}")
        }
        rule.onNodeWithText("観察を記録").assertDoesNotExist()
        rule.onNodeWithText("サーバーアカウント").assertExists()
        rule.onNodeWithText("更新履歴").performClick()
        rule.onNodeWithText("ver0.1.2（12/1）").assertExists()
        rule.onNodeWithText("ver0.1.0（9/1）").assertExists()
        rule.onNodeWithText("閉じる").performClick()
        rule.onNodeWithText("ver0.1.2（12/1）").assertDoesNotExist()
    }
}
