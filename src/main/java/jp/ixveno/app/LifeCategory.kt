/*
 * Lists observation categories with display labels, restores a category from stored text, and
 * gives each a drawing colour; the legacy combined reptile-amphibian entry stays readable but is
 * not offered for selection.
 */
package jp.ixveno.app

import androidx.compose.ui.graphics.Color

enum class LifeCategory(val label: String) {
    PLANT("植物"),
    BIRD("鳥類"),
    INSECT("昆虫"),
    MAMMAL("哺乳類"),
    FISH("魚類"),
    REPTILE("爬虫類"),
    AMPHIBIAN("両生類"),
    FUNGI("菌類"),
    OTHER("その他"),
    LEGACY_REPTILE_AMPHIBIAN("爬虫類・両生類（旧記録）");

    companion object {
        /**
         * Rebuilt on each access from entries minus the legacy entry.
         */
        val selectableEntries: List<LifeCategory>
            get() = entries.filter { it != LEGACY_REPTILE_AMPHIBIAN }

        fun fromStorage(value: String): LifeCategory {
            // Old records stored the combined category under this name.
            if (value == "REPTILE_AMPHIBIAN") {
                return LEGACY_REPTILE_AMPHIBIAN
            }
            // Matches enum name or label: "BIRD" and "鳥類" both give BIRD, while unknown text like
            // "CAT" falls back to OTHER.
            return entries.firstOrNull { category -> category.name == value || category.label == value }
                ?: OTHER
        }
    }
}

/** The colour each category is drawn in: list frames, map pins and post tiles. */
val LifeCategory.color: Color
    get() = when (this) {
        LifeCategory.PLANT -> Color(0xFF4CAF50)
        LifeCategory.BIRD -> Color(0xFF42A5F5)
        LifeCategory.INSECT -> Color(0xFFFFB300)
        LifeCategory.MAMMAL -> Color(0xFF8D6E63)
        LifeCategory.FISH -> Color(0xFF26C6DA)
        LifeCategory.REPTILE -> Color(0xFFAB47BC)
        LifeCategory.AMPHIBIAN -> Color(0xFF26A69A)
        LifeCategory.FUNGI -> Color(0xFFD81B60)
        LifeCategory.OTHER -> Color(0xFF9E9E9E)
        LifeCategory.LEGACY_REPTILE_AMPHIBIAN -> Color(0xFF7E57C2)
    }

/**
 * JvmName avoids a JVM clash with the color property's generated getColor getter.
 */
@JvmName("colorOf")
fun getColor(category: LifeCategory): Color = category.color
