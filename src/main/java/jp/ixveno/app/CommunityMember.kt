package jp.ixveno.app

/**
 * A community account as the member list, profiles and comments show it; every field past
 * accountId has a default.
 */
data class CommunityMember(
    val accountId: String,
    val loginName: String = "",
    val displayName: String = "",
    val message: String? = null,
    val avatarPath: String = "",
    val avatarVersion: Long = 0L,
    val avatarUpdatedAt: Long = 0L,
    val avatarUrl: String? = null,
    val registeredAt: Long = 0L,
    val status: String = "",
    val isAdmin: Boolean = false,
    val isTopManager: Boolean = false,
)
