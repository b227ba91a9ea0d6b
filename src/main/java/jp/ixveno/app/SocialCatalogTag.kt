package jp.ixveno.app

/** A tag offered for a shared post, shown as "category: name". */
data class SocialCatalogTag(val category: String, val name: String)
