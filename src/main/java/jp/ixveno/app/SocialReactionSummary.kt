package jp.ixveno.app

/** One kind of reaction on a post: how many there are and whether the signed-in account gave one. */
data class SocialReactionSummary(val count: Int, val reactedByMe: Boolean)
