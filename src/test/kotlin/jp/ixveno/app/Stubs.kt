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
import androidx.compose.ui.test.onFirst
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

/**
 * Android's HttpURLConnection sends PATCH; the JVM's, which Robolectric hands the app, refuses it unless
 * it is in its list of methods. TRACE, which nothing here uses, gives its place to PATCH.
 */
fun allowPatchOnTheJvm() {
    val methods = java.net.HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
    if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
}

/**
 * Coil decodes on the test's main thread, so no image is still being decoded in the background
 * when a test's JVM exits (Robolectric's native graphics abort the process then).
 */
fun launchApp(): ActivityScenario<MainActivity> {
    val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
    coil3.SingletonImageLoader.setUnsafe(coil3.ImageLoader.Builder(context).coroutineContext(kotlinx.coroutines.Dispatchers.Main.immediate).build())
    allowPatchOnTheJvm()
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Clicks the last node with the text (a dialog's button comes after the screen's), scrolled into view. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false, first: Boolean = false) {
    shows(text, substring)
    val nodes = onAllNodesWithText(text, substring = substring)
    val node = if (first) nodes.onFirst() else nodes.onLast()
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

/** Signs up on the stand-in from マイページ, as a user would. */
fun ComposeTestRule.signUp(baseUrl: String, loginName: String, displayName: String, password: String = "correct-horse") {
    tap("マイページ")
    type("サーバーURL", baseUrl)
    type("ログイン名", loginName)
    type("パスワード", password)
    type("表示名（新規登録）", displayName)
    tap("新規登録")
    shows("アカウントを作成しました")
}

/** Another member's device: an account made and signed in through the app's own API client. */
fun otherMember(baseUrl: String, loginName: String, inviteCode: String? = null): BiodiarySession = kotlinx.coroutines.runBlocking {
    allowPatchOnTheJvm()
    val account = BiodiaryApi.register(baseUrl, loginName, "password-$loginName", loginName.replaceFirstChar(Char::uppercase)).getJSONObject("account")
    val session = BiodiarySession(baseUrl, BiodiaryApi.login(baseUrl, loginName, "password-$loginName").getString("token"), account.getString("accountId"), account.getString("displayName"), false)
    if (inviteCode == null) session else session.copy(communityMember = true).also { BiodiaryApi.joinCommunity(it, inviteCode) }
}

/** Puts a record with one photo on the server for that account, as its other device would. */
fun serverRecord(session: BiodiarySession, id: String, name: String, photo: File, extra: org.json.JSONObject.() -> Unit = {}): Unit = kotlinx.coroutines.runBlocking {
    val body = org.json.JSONObject().put("name", name).put("dateMillis", 1_780_000_000_000L).put("latitude", 35.0).put("longitude", 135.0)
        .put("category", "BIRD").put("photos", org.json.JSONArray(listOf(android.util.Base64.encodeToString(photo.readBytes(), android.util.Base64.NO_WRAP))))
    BiodiaryApi.request(session.baseUrl, "/api/v1/observations/$id", "PUT", body.apply(extra), session.token)
}

/** Signs up, then joins the community from its tab with the stand-in's invite code. */
fun ComposeTestRule.joinCommunity(baseUrl: String, inviteCode: String, loginName: String, displayName: String) {
    signUp(baseUrl, loginName, displayName)
    tap("コミュニティ")
    type("招待コード", inviteCode)
    tap("参加する")
    shows("コミュニティ：", substring = true)
}

/** Shares a record with one photo through the app's API client, as that member's device would. */
fun sharePost(session: BiodiarySession, id: String, name: String, photo: File): Observation = kotlinx.coroutines.runBlocking {
    Observation(id, name, photo.absolutePath, 1_780_000_000_000L, 35.0, 135.0, category = LifeCategory.BIRD, isShared = true, ownerAccountId = session.accountId)
        .also { BiodiaryApi.setObservationShared(session, it, true) }
}

/** A record of mine on this device, shared from its detail after joining the community. */
fun ComposeTestRule.shareMine(server: jp.ixveno.stubs.BiodiaryStubServer, name: String): Observation {
    val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
    val record = Observation(ObservationStore.newId(), name, jpeg(File(context.filesDir, "photos/$name.jpg")).absolutePath, 1_780_000_000_000L, 35.0, 135.0)
    kotlinx.coroutines.runBlocking { ObservationStore.replaceAll(context, listOf(record)) }
    joinCommunity(server.baseUrl, server.inviteCode, "hana", "花")
    tap("図鑑")
    tap(name)
    tap("共有する")
    tap("共有する")
    shows("コミュニティに共有しました")
    return record
}
