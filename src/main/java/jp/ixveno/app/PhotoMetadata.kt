package jp.ixveno.app

private data class PhotoMetadata(val dateMillis: Long, val location: GeoPoint?)
