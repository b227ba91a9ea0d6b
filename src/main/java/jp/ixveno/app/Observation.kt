package jp.ixveno.app

/**
 * Every field past longitude has a default, so absent data reads as an empty string, false, zero
 * or an empty collection.
 */
data class Observation(
    val id: String,
    val name: String,
    val photoPath: String,
    val dateMillis: Long,
    val latitude: Double,
    val longitude: Double,
    val place: String = "",
    val comment: String = "",
    val category: LifeCategory = LifeCategory.OTHER,
    val species: String = "",
    val speciesScientificName: String = "",
    val genus: String = "",
    val family: String = "",
    val order: String = "",
    val tags: List<String> = emptyList(),
    // Tag axis → values chosen for that axis.
    val tagValues: Map<String, List<String>> = emptyMap(),
    val isShared: Boolean = false,
    val ownerAccountId: String = "",
    val ownerLoginName: String = "",
    val localAccountId: String = "",
    val locationPrivate: Boolean = false,
    val prefecture: String = "",
    // Additional photos beyond the main `photoPath`.
    val extraPhotoPaths: List<String> = emptyList(),
    // Sharing metadata.
    val postedAt: Long = 0L,
    val likeCount: Int = 0,
    val likedByMe: Boolean = false,
    // Server bookkeeping read by BiodiaryApi.
    val serverRevision: Long = 0L,
    val serverUpdatedAt: Long = 0L,
    val needsStatusUpdate: Boolean = false,
    val visibilityGroups: List<String> = emptyList(),
    // Tags that community managers and the common-name catalogue put on a post.
    val managerTags: List<ObservationTag> = emptyList(),
    val commonNameTags: List<ObservationTag> = emptyList()
) {
    /**
     * Computed on every read rather than stored, so a copy() with a new dateMillis always gets a
     * matching season.
     */
    val season: Season
        get() = Season.fromDate(dateMillis)

    // Main photo first, then the extras, capped at four in total.
    val photoPaths: List<String>
        get() = (listOf(photoPath) + extraPhotoPaths).take(4)
}
