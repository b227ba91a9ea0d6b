/*
 * Pairs a tag name with its color, stored as a hex string.
 */
package jp.ixveno.app

data class TagDefinition(val name: String, val colorHex: String)
