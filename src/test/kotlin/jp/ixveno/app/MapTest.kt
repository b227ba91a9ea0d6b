/*
 * Checks map pins in two ways: through the WebView bridge, and through the buildMapPins function
 * directly. The UI test finds the activity's WebView in the decor view and reads the JavaScript
 * interface registered as IxvenoMap. It parses that interface's pins JSON, then calls open the way
 * the page would, expecting the record's detail to appear. The second test gives buildMapPins
 * members and records directly to check where private records are placed and which pins get an
 * owner initial.
 */
package jp.ixveno.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MapTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Depth-first search of the view tree for the first WebView; returns null when there is none.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    @Test
    fun showsEachRecordAsAPinAndOpensTheTappedOne() {
        val photo = jpeg(File(context.filesDir, "photos/m.jpg")).absolutePath
        runBlocking {
            ObservationStore.replaceAll(context, listOf(
                Observation("BD-0000000000D1", "アオサギ", photo, 1L, 34.70, 135.50, category = LifeCategory.BIRD),
                Observation("BD-0000000000D2", "オオサンショウウオ", photo, 1L, 35.30, 135.90, locationPrivate = true, prefecture = "京都府", category = LifeCategory.AMPHIBIAN),
            ))
        }
        // Waiting for 観察を記録 ensures the start screen, and with it the WebView, exists before the
        // search.
        launchApp().use { app ->
            rule.shows("観察を記録")
            lateinit var pins: JSONArray
            lateinit var bridge: MapBridge
            // onActivity runs on the main thread, so the bridge and pins are stored in lateinit
            // locals and checked outside it.
            app.onActivity { activity ->
                val web = shadowOf(webView(activity.window.decorView)!!)
                assertEquals("file:///android_asset/map.html", web.lastLoadedUrl)
                bridge = web.getJavascriptInterface("IxvenoMap") as MapBridge
                // pins returns JSON array text with one object per record, in stored order.
                pins = JSONArray(bridge.pins())
            }
            assertEquals(2, pins.length())
            val private = pins.getJSONObject(1)
            // The private record is pinned at its prefecture's fixed point instead of its stored
            // 35.30, 135.90.
            assertEquals(listOf(35.0212, 135.7556), listOf(private.getDouble("latitude"), private.getDouble("longitude")))
            assertEquals(LifeCategory.AMPHIBIAN.color.toMapHex(), private.getString("frameColor"))
            // The photo travels inside the JSON as a base64 data URL.
            assertTrue(pins.getJSONObject(0).getString("photoDataUrl").startsWith("data:image/jpeg;base64,"))
            // Calling open with an ID, as the page would, shows that record's detail, which names
            // only the prefecture.
            bridge.open("BD-0000000000D2")
            rule.shows("場所：京都府（詳しい場所は非公開）")
        }
    }

    @Test
    fun pinsPlacePrivateRecordsAtTheCapitalAndMarkOnlySharedOnesWithTheirOwner() {
        // sato has only a login name, and 鈴木 has an avatar path to a file that does not exist.
        val members = listOf(CommunityMember("BD-00000000AAAA", loginName = "sato"), CommunityMember("BD-00000000BBBB", displayName = "鈴木", avatarPath = "/missing.jpg"))
        val pins = buildMapPins(members, listOf(
            Observation("o1", "", "/none.jpg", 1L, 33.0, 130.0, locationPrivate = true, prefecture = "沖縄県", isShared = true, ownerAccountId = "BD-00000000AAAA"),
            Observation("o2", "", "/none.jpg", 1L, 33.0, 130.0, locationPrivate = true, prefecture = "不明"),
            Observation("o3", "", "/none.jpg", 1L, 33.0, 130.0, ownerAccountId = "BD-00000000AAAA"),
            Observation("o4", "", "/none.jpg", 1L, 33.0, 130.0, isShared = true, ownerAccountId = "BD-0000000000FF"),
        ))
        // o1 is private in 沖縄県, so its pin moves to that prefecture's fixed point.
        assertEquals(26.2124 to 127.6809, pins[0].latitude to pins[0].longitude)
        // o2 is private, but its prefecture 不明 has no fixed point, so it keeps its own
        // coordinates.
        assertEquals(33.0 to 130.0, pins[1].latitude to pins[1].longitude)
        // Only shared records get an initial. sato's shared o1 gives S, the upper-cased first
        // letter of the login name. o2 and o3 are not shared. o4's owner is not among the members,
        // so it gets ?.
        assertEquals(listOf("S", null, null, "?"), pins.map { it.ownerInitial })
        // /none.jpg does not exist, so the pin has no photo data URL.
        assertNull(pins[0].photoDataUrl)
    }
}
