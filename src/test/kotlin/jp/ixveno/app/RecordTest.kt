/*
 * Tests recording a new observation, looking up a species, and editing and deleting a record
 * through the UI, checking ObservationStore after each save. The first test answers the photo
 * picker and the camera intent itself through Robolectric shadows, including unreadable input. It
 * also checks that the picked photo's EXIF date and GPS reach the stored record. The lookup test
 * uses the GBIF stub. The last test seeds one record plus an unreadable JSON entry, and by the end
 * that entry must be in a .broken file.
 */
package jp.ixveno.app

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
class RecordTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun recordsAnObservationFromPickerAndCamera() {
        // The tag group is saved before launch so the form offers its tag 水辺.
        runBlocking { TagGroupStore.save(context, listOf(UserTagGroup("g1", "場所の種類", listOf(TagDefinition("水辺", "#3366CC"))))) }
        // The EXIF capture time and GPS position are what the form should take over.
        val picked = jpeg(File(context.cacheDir, "picked/sparrow.jpg")) {
            it.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2026:05:03 07:30:00")
            it.setLatLong(35.0116, 135.7681)
        }
        val unreadable = File(context.cacheDir, "picked/notes.jpg").apply { writeText("not an image") }
        launchApp().use { app ->
        rule.tap("図鑑")
        rule.tap("観察を記録")
        // Saving with no photo is refused, because a record needs one to four photos.
        rule.tap("保存")
        rule.shows("写真を保存できませんでした：写真は1件につき1〜4枚で登録してください")
        rule.tap("写真を選ぶ")
        // A text file with a .jpg name cannot be decoded, so the picker reports a read failure.
        app.answer(Uri.fromFile(unreadable))
        rule.shows("写真を読み込めませんでした")
        rule.tap("戻る")
        rule.tap("写真を選ぶ")
        app.answer(Uri.fromFile(picked))
        rule.tap("切り抜く")
        // For camera capture, the app puts an output Uri in EXTRA_OUTPUT and expects the image
        // there.
        rule.tap("撮影する")
        app.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            @Suppress("DEPRECATION")
            val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // Writes a 300x400 JPEG under cache/camera at the output Uri's last path segment, as a
            // camera app would. The result has no data Intent, so the image is reached only
            // through the output Uri.
            jpeg(File(context.cacheDir, "camera/${output.lastPathSegment}"), 300, 400)
            shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, null)
        }
        rule.tap("切り抜く")
        rule.type("名前", "スズメ")
        rule.tap("鳥類")
        rule.type("場所", "鴨川")
        rule.tap("都道府県を選ぶ")
        rule.tap("京都府")
        rule.tap("水辺")
        rule.type("コメント", "電線に3羽")
        rule.tap("保存")
        // Date and time come from EXIF 2026:05:03 07:30:00, which gives spring and the morning
        // band.
        rule.shows("日時：2026/5/3 07:30（春・朝）")
        val stored = runBlocking { ObservationStore.load(context) }.single()
        // IDs are BD- followed by twelve upper-case hex digits.
        assertTrue(stored.id.matches(Regex("BD-[0-9A-F]{12}")))
        assertEquals(listOf("スズメ", "鴨川", "京都府", "電線に3羽"), listOf(stored.name, stored.place, stored.prefecture, stored.comment))
        assertEquals(LifeCategory.BIRD, stored.category)
        // Checked within 1e-4 because EXIF stores GPS as rationals, which rounds the value written
        // by setLatLong.
        assertEquals(35.0116, stored.latitude, 1e-4)
        assertEquals(mapOf("g1" to listOf("水辺")), stored.tagValues)
        // Both the picked photo and the camera photo are stored as existing files.
        assertEquals(2, stored.photoPaths.count { File(it).isFile })
        }
    }

    @Test
    fun looksUpASpeciesByItsJapaneseName() {
        // Starts the GBIF stub or reuses the running one, so the lookup reaches it.
        gbifStub()
        launchApp().use {
        rule.tap("図鑑")
        rule.tap("観察を記録")
        rule.type("和名で調べる", "カピバラ")
        rule.tap("検索")
        // An unknown name shows a not-found message instead of results.
        rule.shows("「カピバラ」は見つかりませんでした")
        rule.type("和名で調べる", "スズメ")
        rule.tap("検索")
        // Each result row shows the Japanese name with the scientific name.
        rule.tap("スズメ（Passer montanus）")
        rule.shows("種：スズメ　学名：Passer montanus")
        // Choosing a result fills in the genus, family and order as well as the species.
        rule.shows("属：スズメ属　科：スズメ科　目：スズメ目")
        }
    }

    @Test
    fun opensEditsAndDeletesARecord() {
        val photo = jpeg(File(context.filesDir, "photos/seed.jpg"))
        // newId gives a valid BD- ID. The record carries a legacy-group tag and a fixed timestamp.
        val seeded = Observation(
            ObservationStore.newId(), "ナナホシテントウ", photo.absolutePath, 1_785_000_000_000L, 35.0, 135.0,
            place = "裏庭", comment = "葉の上", category = LifeCategory.INSECT, species = "ナナホシテントウ", family = "テントウムシ科",
            tags = listOf("赤"), tagValues = mapOf(TagGroupStore.LEGACY_GROUP_ID to listOf("赤")),
        )
        runBlocking { ObservationStore.replaceAll(context, listOf(seeded)) }
        // An entry without its place and photo stays in the list file beside the readable one.
        val list = File(context.filesDir, "observations.json")
        // Appends an object with only an id to the stored JSON array, so the file holds one
        // readable and one unreadable entry.
        list.writeText(org.json.JSONArray(list.readText()).put(org.json.JSONObject().put("id", "BD-UNREADABLE")).toString())
        launchApp().use {
        rule.tap("図鑑")
        rule.tap("ナナホシテントウ")
        // The expected text is built from socialDate, Season and TimeBand, so it matches whatever
        // time zone the test runs in.
        rule.shows("日時：${socialDate(seeded.dateMillis)}（${seeded.season.label}・${TimeBand.fromDate(seeded.dateMillis).label}）")
        // メモ is the legacy group's name, shown before its tag 赤.
        for (text in listOf("場所：裏庭", "分類：昆虫", "科：テントウムシ科", "メモ：赤", "葉の上")) rule.shows(text)
        rule.tap("編集")
        rule.type("名前", "テントウムシ")
        rule.tap("保存")
        // The edit dialog closing shows that the save has finished.
        rule.gone("記録を編集")
        rule.shows("テントウムシ")
        assertEquals("テントウムシ", runBlocking { ObservationStore.load(context) }.single().name)
        rule.tap("削除")
        rule.shows("「テントウムシ」を削除しますか？")
        rule.tap("削除")
        // With the only record deleted, the list shows its empty-state text.
        rule.shows("条件に合う記録はありません")
        assertEquals(emptyList<Observation>(), runBlocking { ObservationStore.load(context) })
        // Deleting the record also removes its photo file.
        assertTrue(!photo.exists())
        // The unreadable entry is kept in observations.json.broken.
        assertTrue("BD-UNREADABLE" in File(context.filesDir, "observations.json.broken").readText())
        }
    }
}
