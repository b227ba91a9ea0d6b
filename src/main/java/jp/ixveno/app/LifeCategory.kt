package jp.ixveno.app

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
         * The legacy combined category stays readable from storage but is excluded from this list.
         */
        val selectableEntries: List<LifeCategory>
            get() = entries.filter { it != LEGACY_REPTILE_AMPHIBIAN }

        fun fromStorage(value: String): LifeCategory {
            // Old records stored the combined category under this name.
            if (value == "REPTILE_AMPHIBIAN") {
                return LEGACY_REPTILE_AMPHIBIAN
            }
            // Accepts either the enum name or its label; any unmatched string falls back to OTHER.
            return entries.firstOrNull { category -> category.name == value || category.label == value }
                ?: OTHER
        }
    }
}
