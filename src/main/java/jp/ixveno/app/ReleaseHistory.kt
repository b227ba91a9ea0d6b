/*
 * One release entry: version label, date text and its list of change descriptions.
 */
package jp.ixveno.app

data class ReleaseHistory(
    val version: String,
    val date: String,
    val changes: List<String>
)
