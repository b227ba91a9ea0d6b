package jp.ixveno.app

/**
 * A signed-in server account: where it lives, its token and whether it has joined the community.
 */
data class BiodiarySession(
    val baseUrl: String,
    val token: String,
    val accountId: String,
    val displayName: String,
    val communityMember: Boolean,
)
