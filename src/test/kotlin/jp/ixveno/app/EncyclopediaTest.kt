/*
 * Drives the encyclopedia (図鑑) and profile (マイページ) screens through Robolectric and Compose, and
 * also checks the filter, tag-store and avatar functions those screens call. Each UI test first
 * writes three records and a tag group into ObservationStore and TagGroupStore. It then launches
 * the app and checks both what the screen shows and what the stores hold afterwards, because
 * deleting tags or groups rewrites stored records as well as the screen. The three records differ
 * in season, hour, category and tag group, so each filter step can be checked by which names
 * disappear. The last test paints a bitmap whose colour bands show where importAvatar crops.
 */
package jp.ixveno.app

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Calendar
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
 * NATIVE graphics mode makes Bitmap encoding, decoding and getPixel produce real pixels, which the
 * icon tests read; the qualifier fixes a 411x891dp screen for every test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class EncyclopediaTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * One user group with id g1 and two coloured tags. Records refer to its tags through that id
     * in tagValues, not through the display name 場所.
     */
    private val group = UserTagGroup("g1", "場所", listOf(TagDefinition("水辺", "#3366CC"), TagDefinition("森", "#228833")))

    /**
     * Gives epoch millis for the 10th of the given month of 2026 at the given hour, in the default
     * time zone. Passing Calendar constants avoids the zero-based month mistake. April 7:00 gives
     * a spring morning, and October 21:00 falls in the night band.
     */
    private fun at(month: Int, hour: Int) = Calendar.getInstance().apply { set(2026, month, 10, hour, 0) }.timeInMillis

    /**
     * All three records share one photo under filesDir/photos. Only ススキ carries the legacy group,
     * both in the flat tags list and in tagValues under LEGACY_GROUP_ID, so removing the legacy
     * group can be checked on both fields.
     */
    private fun records(): List<Observation> {
        val photo = jpeg(File(context.filesDir, "photos/a.jpg")).absolutePath
        return listOf(
            Observation("BD-0000000000E1", "カワセミ", photo, at(Calendar.APRIL, 7), 35.0, 135.0, category = LifeCategory.BIRD, tagValues = mapOf("g1" to listOf("水辺"))),
            Observation("BD-0000000000E2", "ススキ", photo, at(Calendar.OCTOBER, 21), 35.0, 135.0, category = LifeCategory.PLANT, tags = listOf("穂"), tagValues = mapOf(TagGroupStore.LEGACY_GROUP_ID to listOf("穂"))),
            Observation("BD-0000000000E3", "セミ", photo, at(Calendar.JULY, 13), 35.0, 135.0, category = LifeCategory.INSECT, tagValues = mapOf("g1" to listOf("森"))),
        )
    }

    @Test
    fun listsRecordsByCategoryFilteredBySeasonTimeAndTags() {
        // runBlocking waits for both writes to finish before launch, so the first screen already
        // reads the seeded data.
        runBlocking { ObservationStore.replaceAll(context, records()); TagGroupStore.save(context, listOf(group)) }
        launchApp().use {
            rule.tap("図鑑")
            // One heading per category, each with a count of one, shows that records are grouped
            // by LifeCategory.
            for (heading in listOf("鳥類（1件）", "植物（1件）", "昆虫（1件）")) rule.shows(heading)
            // Spring covers March to May, so カワセミ (April) stays and ススキ (October) goes.
            rule.tap("春（3–5月）")
            rule.gone("ススキ")
            rule.shows("カワセミ")
            // Tapping a chip a second time clears it. Otherwise spring and night would combine,
            // and since no record is a spring night, nothing would be left.
            rule.tap("春（3–5月）")
            // The night band keeps ススキ at 21:00 and drops カワセミ at 7:00.
            rule.tap("夜")
            rule.gone("カワセミ")
            rule.shows("ススキ")
            rule.tap("夜")
            // Choosing the legacy group without a tag keeps only records that carry one of its
            // tags, so セミ, which has only g1 tags, disappears. first = true clicks the earliest
            // node with this text instead of tap's default last one.
            rule.tap(TagGroupStore.LEGACY_GROUP_NAME, first = true)
            rule.gone("セミ")
            rule.tap(TagGroupStore.LEGACY_GROUP_NAME, first = true)
            // Choosing g1 and then its tag 森 narrows the list to records tagged 森, so カワセミ, tagged
            // 水辺, goes.
            rule.tap("場所", first = true)
            rule.tap("森", first = true)
            rule.gone("カワセミ")
            // Opening the one remaining record confirms its category label in the detail.
            rule.tap("セミ")
            rule.shows("分類：昆虫")
        }
    }

    @Test
    fun addsAndDeletesTagGroupsAndTags() {
        runBlocking { ObservationStore.replaceAll(context, records()); TagGroupStore.save(context, listOf(group)) }
        launchApp().use {
            rule.tap("図鑑")
            // Adding a group shows the placeholder 名称未設定 first; the second tap on the same label
            // submits the typed name.
            rule.tap("グループを追加")
            rule.shows("名称未設定")
            rule.type("新しいグループ名", "天気")
            rule.tap("グループを追加")
            rule.tap("タグを追加")
            rule.type("タグ名", "晴れ")
            rule.type("色", "#FFAA00")
            rule.tap("タグを保存")
            rule.shows("晴れ")
            // Checks persistence as well as the screen: the new group, found by name, holds
            // exactly one tag with the colour string as typed.
            assertEquals(TagDefinition("晴れ", "#FFAA00"), runBlocking { TagGroupStore.load(context) }.first { it.name == "天気" }.tags.single())
            // Tapping an existing tag asks to delete it and to remove it from records.
            rule.tap("水辺")
            rule.shows("タグ「水辺」を削除し、記録からも外しますか？")
            rule.tap("削除")
            rule.gone("タグ「水辺」を削除し、記録からも外しますか？")
            // 水辺 was カワセミ's only g1 tag, so the g1 key is removed entirely rather than left as an
            // empty list.
            assertEquals(null, runBlocking { ObservationStore.load(context) }.first { it.name == "カワセミ" }.tagValues["g1"])
            // The dialog text shows that tap's last グループを削除 node belongs to the legacy group named
            // メモ. The store is polled for up to ten seconds because the rewrite can finish after
            // the dialog closes.
            rule.tap("グループを削除")
            rule.tap("削除")
            rule.gone("「メモ」と、記録に付いたこのグループのタグを削除しますか？")
            rule.waitUntil(10_000) { runBlocking { ObservationStore.load(context) }.none { it.tagValues.containsKey(TagGroupStore.LEGACY_GROUP_ID) } }
            // Removing the legacy group also empties the flat tags list, not only tagValues.
            assertEquals(emptyList<String>(), runBlocking { ObservationStore.load(context) }.first { it.name == "ススキ" }.tags)
        }
    }

    @Test
    fun editsTheProfileAndItsIcon() {
        // The 600x400 icon has to be squared by the crop step. broken has a .jpg name but text
        // content, so it cannot be decoded.
        val icon = jpeg(File(context.cacheDir, "picked/me.jpg"), 600, 400)
        val broken = File(context.cacheDir, "picked/broken.jpg").apply { writeText("no image") }
        // The profile as stored before launch. The screen must show the same account ID and the
        // registration date formatted by socialDate.
        val profile = UserProfileStore.load(context)
        launchApp().use { app ->
            rule.tap("マイページ")
            rule.shows("アカウントID：${profile.accountId}")
            rule.shows("登録日：${socialDate(profile.registeredAt)}")
            rule.type("名前", "観察 花子")
            rule.type("ひとこと", "鳥が好きです")
            rule.tap("プロフィールを保存")
            rule.shows("プロフィールを保存しました")
            assertEquals("観察 花子" to "鳥が好きです", UserProfileStore.load(context).let { it.name to it.message })
            rule.tap("アイコンを変更")
            // answer returns the broken file as the picker's result, and the app must report that
            // it could not save the icon.
            app.answer(Uri.fromFile(broken))
            rule.shows("アイコンを保存できませんでした。もう一度お試しください。")
            rule.tap("アイコンを変更")
            app.answer(Uri.fromFile(icon))
            rule.tap("切り抜く")
            // The avatar is saved after 切り抜く finishes, so the test waits until avatarPath is set.
            // The saved image must be a 256x256 square.
            rule.waitUntil(10_000) { UserProfileStore.load(context).avatarPath.isNotBlank() }
            val stored = BitmapFactory.decodeFile(UserProfileStore.load(context).avatarPath)
            assertEquals(256 to 256, stored.width to stored.height)
            // The avatar's content description is built from the saved name.
            rule.onNodeWithContentDescription("観察 花子のプロフィール").assertExists()
        }
    }

    @Test
    fun filtersCombineSeasonTimeBandAndChosenTags() {
        val all = records()
        // With no season, band or group chosen, filterObservations returns the input list
        // unchanged.
        assertEquals(all, filterObservations(all, emptySet(), emptySet(), emptySet(), emptyMap()))
        // Seasons chosen together act as alternatives: spring or winter keeps カワセミ, and no record
        // is from winter.
        assertEquals(listOf("カワセミ"), filterObservations(all, setOf(Season.SPRING, Season.WINTER), emptySet(), emptySet(), emptyMap()).map { it.name })
        assertEquals(listOf("ススキ"), filterObservations(all, emptySet(), setOf(TimeBand.NIGHT), emptySet(), emptyMap()).map { it.name })
        // A chosen group without chosen tags keeps every record that has one of its tags.
        assertEquals(listOf("カワセミ", "セミ"), filterObservations(all, emptySet(), emptySet(), setOf("g1"), emptyMap()).map { it.name })
        // Choosing a tag within the group narrows it to records holding that tag.
        assertEquals(listOf("セミ"), filterObservations(all, emptySet(), emptySet(), setOf("g1"), mapOf("g1" to setOf("森"))).map { it.name })
        // Season and tag must both match. セミ is from summer but is tagged 森, and カワセミ is tagged 水辺
        // but is from spring, so nothing remains.
        assertEquals(emptyList<Observation>(), filterObservations(all, setOf(Season.SUMMER), emptySet(), setOf("g1"), mapOf("g1" to setOf("水辺"))))
        // filterGroups lists the user group first, then the legacy group that ススキ uses.
        assertEquals(listOf("g1", TagGroupStore.LEGACY_GROUP_ID), filterGroups(listOf(group), all).map { it.id })
    }

    @Test
    fun removingTagsAndGroupsRewritesTheStoredRecords() = runBlocking {
        ObservationStore.replaceAll(context, records())
        val afterTag = ObservationStore.removeTag(context, "g1", "水辺")
        // カワセミ loses its only g1 tag along with the key, ススキ never had a g1 tag, and セミ keeps 森.
        assertEquals(listOf(null, null, listOf("森")), afterTag.map { it.tagValues["g1"] })
        val afterLegacyTag = ObservationStore.removeTag(context, TagGroupStore.LEGACY_GROUP_ID, "穂")
        // Removing 穂 from the legacy group also clears ススキ's flat tags list.
        assertEquals(emptyList<String>(), afterLegacyTag[1].tags)
        // Resets the store, so group removal starts again from the original three records.
        ObservationStore.replaceAll(context, records())
        val afterGroup = ObservationStore.removeTagGroup(context, TagGroupStore.LEGACY_GROUP_ID)
        assertEquals(listOf(emptyList<String>(), emptyList(), emptyList()), afterGroup.map { it.tags })
        // Removing the legacy group leaves other groups untouched: セミ still has g1 森 on disk.
        assertEquals(mapOf("g1" to listOf("森")), ObservationStore.load(context)[2].tagValues)
    }

    @Test
    fun iconIsTheCentreSquareOfTheImage() = runBlocking {
        // 400x300: green edges, red left of the centre, blue right of it.
        val source = File(context.cacheDir, "wide.png")
        // The centre 300x300 square spans x 50 to 349. Red fills x 50–199 and blue x 200–349, so
        // any green in the icon would mean the crop is off-centre.
        val bitmap = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888)
        for (x in 0 until 400) for (y in 0 until 300) bitmap.setPixel(x, y, if (x < 50 || x >= 350) Color.GREEN else if (x < 200) Color.RED else Color.BLUE)
        source.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        val icon = BitmapFactory.decodeFile(UserProfileStore.importAvatar(context, Uri.fromFile(source)))
        // For a 256-pixel icon, each icon pixel covers about 300/256 ≈ 1.17 source pixels. Icon x
        // 3 maps near source x 53 (red) and x 252 near x 345 (blue), both clear of the green
        // edges. The loose thresholds allow for resampling blur.
        assertTrue(Color.red(icon.getPixel(3, 128)) > 200 && Color.green(icon.getPixel(3, 128)) < 60)
        assertTrue(Color.blue(icon.getPixel(252, 128)) > 200 && Color.green(icon.getPixel(252, 128)) < 60)
    }
}
