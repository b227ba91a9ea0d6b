/*
 * Holds a millisecond date and a nullable GeoPoint location, compared by value as a data class.
 */
package jp.ixveno.app

internal data class PhotoMetadata(val dateMillis: Long, val location: GeoPoint?)
