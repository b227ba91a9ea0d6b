/*
 * Value record that pairs a prefecture name with a latitude and longitude in degrees.
 */
package jp.ixveno.app

data class PrefectureCapital(val prefecture: String, val latitude: Double, val longitude: Double)
