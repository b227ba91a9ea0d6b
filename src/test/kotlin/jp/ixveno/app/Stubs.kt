package jp.ixveno.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ActivityScenario
import java.io.File
import jp.ixveno.stubs.GbifStubServer
import org.robolectric.Shadows.shadowOf

/** One GBIF stand-in for the whole test run: TaxonomyLookup reads gbif.api.root once. */
fun gbifStub(): String = System.getProperty("gbif.api.root") ?: GbifStubServer().apiRoot.also { System.setProperty("gbif.api.root", it) }

/** A JPEG of one colour, with the EXIF tags that exif sets. */
fun jpeg(file: File, width: Int = 400, height: Int = 300, color: Int = Color.rgb(60, 140, 60), exif: (ExifInterface) -> Unit = {}): File {
    file.parentFile?.mkdirs()
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).drawColor(color)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    ExifInterface(file.absolutePath).apply { exif(this); saveAttributes() }
    return file
}

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Clicks the last node with the text (a dialog's button comes after the screen's), scrolled into view. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    shows(text, substring)
    val node = onAllNodesWithText(text, substring = substring).onLast()
    runCatching { node.performScrollTo() }
    node.performClick()
    waitForIdle()
}

fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label))

fun ComposeTestRule.type(label: String, text: String) {
    waitUntil(10_000) { onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
    val node = field(label)
    runCatching { node.performScrollTo() }
    node.performTextReplacement(text)
    waitForIdle()
}

fun ComposeTestRule.shows(text: String, substring: Boolean = false) = try {
    waitUntil(10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
} catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
    throw AssertionError("no \"$text\" on the screen:\n" + onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE), timeout)
}

/** Answers the activity that the app started last (picker or camera), as Android's own activity would. */
fun ActivityScenario<MainActivity>.answer(vararg uris: Uri, ok: Boolean = true) = onActivity { activity ->
    val started = shadowOf(activity).nextStartedActivityForResult
    val data = Intent().apply {
        if (uris.isNotEmpty()) {
            data = uris.first()
            clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
    }
    shadowOf(activity).receiveResult(started.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
}

fun ComposeTestRule.gone(text: String) = waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
