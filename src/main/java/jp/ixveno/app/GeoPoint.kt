/*
 * A latitude and longitude pair held as two Double values.
 */
package jp.ixveno.app

data class GeoPoint(val latitude: Double, val longitude: Double)
