/*
 * Map marker: coordinates, frame colour, optional photo, owner avatar and initial.
 */
package jp.ixveno.app

internal data class MapPin(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val frameColor: String,
    val photoDataUrl: String?,
    val ownerAvatarDataUrl: String? = null,
    val ownerInitial: String? = null,
)
