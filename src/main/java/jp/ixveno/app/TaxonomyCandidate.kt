/*
 * Holds one taxonomy match: numeric key, its names, rank and Japanese name.
 */
package jp.ixveno.app

data class TaxonomyCandidate(
    val key: Int,
    val scientificName: String,
    val canonicalName: String,
    val rank: String,
    val japaneseName: String
)
