/*
 * A named group of tag definitions, empty by default.
 */
package jp.ixveno.app

data class UserTagGroup(val id: String, val name: String, val tags: List<TagDefinition> = emptyList())
