/*
 * A filter option: its key, displayed label and colour as hex.
 */
package jp.ixveno.app

internal data class FilterTag(
    val key: String,
    val label: String,
    val colorHex: String,
)
