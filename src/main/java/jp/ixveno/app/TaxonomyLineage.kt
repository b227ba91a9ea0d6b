/*
 * Holds a species and its scientific name, with genus, family and order.
 */
package jp.ixveno.app

data class TaxonomyLineage(
    val species: String,
    val speciesScientificName: String,
    val genus: String,
    val family: String,
    val order: String
)
